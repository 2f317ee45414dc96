package com.telteno.common.status;

/**
 * A managed computer that reports its status.
 */
public class Device {
    /**
     * The database id; Backend builds it from the round file's key.
     */
    private final long id;

    public Device(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
