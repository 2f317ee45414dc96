package com.telteno.common.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One status report of a device: single values by OID, and tables by table OID, each a list of
 * rows. A table that is absent was not reported; an empty one was reported without rows.
 */
public class StatusData {
    private final Map<String, String> oidToValueMap;
    private final Map<String, List<String[]>> tables;

    @JsonCreator
    public StatusData(@JsonProperty("oidToValueMap") Map<String, String> oidToValueMap,
                      @JsonProperty("tables") Map<String, List<String[]>> tables) {
        // Null maps from the JSON become empty maps, so the getters never return null.
        this.oidToValueMap = oidToValueMap != null ? oidToValueMap : Collections.emptyMap();
        this.tables = tables != null ? tables : Collections.emptyMap();
    }

    /**
     * The maps are kept as given, not copied.
     */
    public Map<String, String> getOidToValueMap() {
        return oidToValueMap;
    }

    public Map<String, List<String[]>> getTables() {
        return tables;
    }
}
