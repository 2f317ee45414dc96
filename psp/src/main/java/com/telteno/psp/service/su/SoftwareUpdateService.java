/*
 * Reads the software update catalog and the vendor list once, in the constructor, and then serves
 * them as in-memory dictionaries. Nothing reloads them, so rows added to the tables later are not
 * seen by an existing instance.
 */
package com.telteno.psp.service.su;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * Loads the software update, digest and vendor dictionaries from the database once, when created.
 */
public class SoftwareUpdateService implements CommonSoftwareUpdateService {

    /**
     * Bidirectional, so lookups work from id to update and from update to id. A put whose value
     * equals an existing entry's value replaces that entry's key.
     */
    private final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary = new DualHashBidiMap<>();
    /**
     * The reverse lookup turns a reported digest into its update id.
     */
    private final BidiMap<Integer, String> softwareUpdateDigestDictionary = new DualHashBidiMap<>();
    /**
     * Keyed by vendor name; a repeated name keeps the last row read.
     */
    private final Map<String, Vendor> vendorDictionary = new HashMap<>();

    public SoftwareUpdateService(JdbcOperations jdbcOperations) {
        String sql = "SELECT id, digest, bulletin_id, product_name, sp_name, patch_name, category, severity," +
                " vendor_name, update_name, cve_id, kb, description_url FROM software_updates";
        for (SoftwareUpdate softwareUpdate : jdbcOperations.query(sql, new SoftwareUpdateRowMapper())) {
            softwareUpdateDictionary.put(softwareUpdate.getId(), softwareUpdate);
            softwareUpdateDigestDictionary.put(softwareUpdate.getId(), softwareUpdate.getDigest());
        }
        jdbcOperations.query("SELECT id, name FROM vendors", rs -> {
            vendorDictionary.put(rs.getString("name"), new Vendor(rs.getInt("id"), rs.getString("name")));
        });
    }

    @Override
    public BidiMap<Integer, SoftwareUpdate> getSoftwareUpdateDictionary() {
        // Returns the field itself, so every caller shares the one loaded map.
        return softwareUpdateDictionary;
    }

    @Override
    public BidiMap<Integer, String> getSoftwareUpdateDigestDictionary() {
        return softwareUpdateDigestDictionary;
    }

    @Override
    public Map<String, Vendor> getVendorDictionary() {
        return vendorDictionary;
    }
}
