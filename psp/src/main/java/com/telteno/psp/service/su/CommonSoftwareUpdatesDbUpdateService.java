package com.telteno.psp.service.su;

import org.jetbrains.annotations.Nullable;

/**
 * Methods to update common software update databases.
 */
public interface CommonSoftwareUpdatesDbUpdateService extends FileVersionStore {

    /**
     * Gets latest database release date.
     *
     * @return Returns recorded release date of database.
     */
    @Nullable
    Long getDatabaseReleaseDate();

    /**
     * Updates database release date
     */
    void updateDatabaseReleaseDate(Long releaseDate);

}
