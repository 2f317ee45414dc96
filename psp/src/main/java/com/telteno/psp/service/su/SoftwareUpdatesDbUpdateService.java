/*
 * Persists string settings for the software updater in the software_update_settings name/value
 * table: the database release date as millisecond text, and a version string per updater file and
 * SDK version. Reads go through getValue, which yields null when the name has no row. Writes go
 * through setValue, which inserts or overwrites in one upsert.
 */
package com.telteno.psp.service.su;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Keeps the database release date and the file versions per file and SDK version in the
 * key/value table software_update_settings.
 */
public class SoftwareUpdatesDbUpdateService extends SoftwareUpdatesDbUpdateServiceBase {

    private static final String DATABASE_RELEASE_DATE = "database_release_date";

    private final NamedParameterJdbcOperations jdbcOperations;

    public SoftwareUpdatesDbUpdateService(NamedParameterJdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    @Override
    protected NamedParameterJdbcOperations getJdbcOperations() {
        return jdbcOperations;
    }

    @Override
    public Long getDatabaseReleaseDate() {
        String releaseDate = getValue(DATABASE_RELEASE_DATE);
        // A missing row reads as null, not as zero. Long.valueOf throws on a stored value that is
        // not a number.
        return releaseDate != null ? Long.valueOf(releaseDate) : null;
    }

    @Override
    public void updateDatabaseReleaseDate(Long releaseDate) {
        // A null date is stored as a NULL value, not as a deleted row; a later read returns null
        // in both cases.
        setValue(DATABASE_RELEASE_DATE, releaseDate != null ? releaseDate.toString() : null);
    }

    @Override
    public String getFileVersion(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion) {
        return getValue(fileVersionName(file, sdkVersion));
    }

    @Override
    public void setFileVersion(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion,
                               String version) {
        setValue(fileVersionName(file, sdkVersion), version);
    }

    private static String fileVersionName(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion) {
        return "file_version." + sdkVersion.getPrefix() + "." + file.getFileName();
    }

    private String getValue(String name) {
        List<String> values = getJdbcOperations().queryForList(
                "SELECT value FROM software_update_settings WHERE name = :name", Map.of("name", name), String.class);
        // The upsert's conflict target is name, so at most one row is expected. An empty list
        // means the setting was never written.
        return values.isEmpty() ? null : values.get(0);
    }

    private void setValue(String name, String value) {
        // ON CONFLICT (name) needs a unique constraint on name. EXCLUDED.value is the value this
        // insert tried to write, so a second call replaces the first.
        getJdbcOperations().update("INSERT INTO software_update_settings (name, value) VALUES (:name, :value)" +
                        " ON CONFLICT (name) DO UPDATE SET value = EXCLUDED.value",
                new MapSqlParameterSource("name", name).addValue("value", value));
    }
}
