/*
 * Drives Backend.processRound with JSON round files and checks two things: the rows left in the
 * missing-update, installation-log and operation tables, and the events the configuration
 * publishes. The catalog is loaded before the tested context is created, because the update
 * dictionaries are read at startup. Every test starts with emptied status tables and an empty
 * event list. A round maps device ids to status objects. status, rows, missing and log build those
 * objects from digests and second-based times, and table and event read the outcome back.
 */
package com.telteno.psp.backend;

import com.telteno.psp.backend.missingupdates.MissingUpdateChangedEvent;
import com.telteno.psp.backend.missingupdates.UpdateInstallationStatus;
import com.telteno.psp.backend.missingupdates.UpdateInstallationStatusEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import kotlin.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import static com.telteno.psp.service.su.InstallationResult.INSTALLATION_ERROR;
import static com.telteno.psp.service.su.InstallationResult.INSTALLATION_SUCCESSFUL;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Status rounds through the back end's configuration, on the PostgreSQL test database with the
 * catalog of stubs/.
 */
class StatusRoundsTest {
    // Digests of the software updates 1 to 4 of stubs/catalog.sql, and of one it lacks.
    static final String D1 = "PBSUWTZA0ZA9+PHGNG0TDA==";
    static final String D2 = "J+IOPOSDV3INRSHT/LZKQA==";
    static final String D3 = "PS71FADJTRPCZQ3NRDOLZQ==";
    static final String D4 = "SED7GHJATFFABNBDT2ORDW==";
    static final String UNKNOWN = "1IZUITAX+LXI66G9JNRW4Q==";

    /**
     * Shared by all tests and closed only after the last one.
     */
    static AnnotationConfigApplicationContext context;
    static JdbcTemplate jdbc;
    /**
     * Filled by the listener registered in startWithCatalog, and cleared before each test and
     * within tests that run several rounds.
     */
    static final List<Object> events = new ArrayList<>();

    @BeforeAll
    static void startWithCatalog() {
        // The dictionaries are loaded when the configuration starts, so the catalog goes in first.
        try (AnnotationConfigApplicationContext setup = new AnnotationConfigApplicationContext(BackendConfiguration.class)) {
            // A separate context resets and loads the catalog. It is closed before the tested
            // context starts, so that context's dictionaries see the new rows.
            setup.getBean(JdbcTemplate.class).execute("TRUNCATE software_updates, vendors");
            new ResourceDatabasePopulator(new FileSystemResource("../stubs/catalog.sql")).execute(setup.getBean(DataSource.class));
        }
        context = new AnnotationConfigApplicationContext(BackendConfiguration.class);
        // Events published as plain objects arrive wrapped in PayloadApplicationEvent, so only
        // those payloads are collected.
        context.addApplicationListener(event -> {
            if (event instanceof PayloadApplicationEvent<?> payloadEvent) {
                events.add(payloadEvent.getPayload());
            }
        });
        jdbc = context.getBean(JdbcTemplate.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void clear() {
        // The catalog tables are not truncated here, because the running context's dictionaries
        // must keep matching them.
        jdbc.execute("TRUNCATE missing_software_updates, software_update_installation_log, software_update_operations");
        events.clear();
    }

    @Test
    void keepsMissingUpdatesOverRounds() throws IOException {
        // Seconds become milliseconds: 1700000100 is stored as 1700000100000. D2's empty time
        // falls back to the scan time 1700000000, giving 1700000000000.
        round("42", status("1700000000", rows(missing(D1, "1700000100"), missing(D2, "")), null));
        assertEquals(List.of("42,1,1700000100000", "42,2,1700000000000"), table("missing_software_updates"));
        MissingUpdateChangedEvent first = event(MissingUpdateChangedEvent.class);
        // Each pair is an update id and its timestamp in milliseconds.
        assertEquals(Set.of(new Pair<>(1, 1700000100000L), new Pair<>(2, 1700000000000L)), new HashSet<>(first.getAdded().get(42L)));
        assertEquals(Map.of(), first.getRemoved());

        // Update 1 is no longer missing, 3 is new, and 2 keeps its stored time.
        events.clear();
        // D2 keeps 1700000000000 even though the scan time is now 1700086400, because its row
        // already exists.
        round("42", status("1700086400", rows(missing(D2, ""), missing(D3, "1700000500")), null));
        assertEquals(List.of("42,2,1700000000000", "42,3,1700000500000"), table("missing_software_updates"));
        // Only update 3 is reported as added and only 1 as removed; 2 is unchanged and appears in
        // neither.
        assertEquals(new MissingUpdateChangedEvent(Map.of(42L, List.of(new Pair<>(3, 1700000500000L))), Map.of(42L, List.of(1))),
                event(MissingUpdateChangedEvent.class));
    }

    @Test
    void keepsInstallationLogOverRounds() throws IOException {
        // 43's log row is stored already and matches its report.
        jdbc.update("INSERT INTO software_update_installation_log VALUES (43, 2, 1699980000000, 3, 'curl error 6')");
        // As the expected rows show, "installation_success" becomes code 4, "7" becomes 5 and "3"
        // stays 3. An empty extended status is stored as NULL, while seconds become milliseconds.
        round("42", status("", null, rows(log(D4, "1699990000", "installation_success", ""), log(D3, "1699990100", "7", "code 5"))),
                "43", status("", null, rows(log(D2, "1699980000", "3", "curl error 6"))));
        assertEquals(List.of("42,3,1699990100000,5,code 5", "42,4,1699990000000,4,null", "43,2,1699980000000,3,curl error 6"),
                table("software_update_installation_log"));
        UpdateInstallationStatusEvent first = event(UpdateInstallationStatusEvent.class);
        assertEquals(Set.of(new UpdateInstallationStatus(4, 1699990000000L, INSTALLATION_SUCCESSFUL),
                new UpdateInstallationStatus(3, 1699990100000L, INSTALLATION_ERROR)), new HashSet<>(first.getAdded().get(42L)));
        // 43's report equals its stored row, so 43 appears with an empty added list and nothing
        // updated.
        assertEquals(List.of(), first.getAdded().get(43L));
        assertEquals(Map.of(), first.getUpdated());

        // 43 does not report again and keeps its log; 42 installed 1, whose started operation
        // ends, retried 4 and no longer reports 3.
        jdbc.update("INSERT INTO software_update_operations VALUES (42, 1, 1700070000000), (42, 2, 1700070000000)");
        events.clear();
        // Here "installation_error" becomes code 5 and "6" becomes code 4.
        round("42", status("", null, rows(log(D4, "1700050000", "installation_error", "again"),
                log(D1, "1700080000", "6", ""))));
        // Update 1 is new, 4's row is replaced, 3 is gone, and 43's row is untouched because 43
        // sent no status this round.
        assertEquals(List.of("42,1,1700080000000,4,null", "42,4,1700050000000,5,again", "43,2,1699980000000,3,curl error 6"),
                table("software_update_installation_log"));
        // Only the operation for update 1, which now has a log entry, is removed.
        assertEquals(List.of("42,2,1700070000000"), table("software_update_operations"));
        assertEquals(new UpdateInstallationStatusEvent(
                        Map.of(42L, List.of(new UpdateInstallationStatus(1, 1700080000000L, INSTALLATION_SUCCESSFUL))),
                        Map.of(42L, List.of(new UpdateInstallationStatus(4, 1700050000000L, INSTALLATION_ERROR))),
                        Map.of(42L, List.of(3))),
                event(UpdateInstallationStatusEvent.class));
    }

    @Test
    void reinsertsStoredZeroTimestamp() throws IOException {
        // A stored timestamp of 0 is replaced by the reported time and announced as an addition.
        jdbc.update("INSERT INTO missing_software_updates VALUES (42, 1, 0)");
        round("42", status("", rows(missing(D1, "1700000100")), null));
        assertEquals(List.of("42,1,1700000100000"), table("missing_software_updates"));
        assertEquals(new MissingUpdateChangedEvent(Map.of(42L, List.of(new Pair<>(1, 1700000100000L))), Map.of()),
                event(MissingUpdateChangedEvent.class));
    }

    @Test
    void leavesUnknownUpdateOutOfTablesAndEvents() throws IOException {
        // UNKNOWN appears in both tables but is not in the catalog, so it is dropped from both.
        round("42", status("", rows(missing(UNKNOWN, "1700000100"), missing(D1, "1700000100")),
                rows(log(UNKNOWN, "1700000100", "6", ""))));
        assertEquals(List.of("42,1,1700000100000"), table("missing_software_updates"));
        assertEquals(List.of(), table("software_update_installation_log"));
        assertEquals(new MissingUpdateChangedEvent(Map.of(42L, List.of(new Pair<>(1, 1700000100000L))), Map.of()),
                event(MissingUpdateChangedEvent.class));
        // The log event is still published for 42, with an empty added list.
        assertEquals(new UpdateInstallationStatusEvent(Map.of(42L, List.of()), Map.of(), Map.of()),
                event(UpdateInstallationStatusEvent.class));
    }

    @Test
    void dropsRowsOfUpdatesNoLongerInCatalog() throws IOException {
        // Update 99 is not in the catalog, so every row that references it is an orphan.
        jdbc.update("INSERT INTO missing_software_updates VALUES (42, 99, 1700000000000), (42, 1, 1700000000000)");
        jdbc.update("INSERT INTO software_update_installation_log VALUES (43, 99, 1700000000000, 4, NULL)");
        jdbc.update("INSERT INTO software_update_operations VALUES (44, 99, 1700000000000)");
        // A round with no devices still runs the orphan cleanup on all three tables.
        round();
        assertEquals(List.of("42,1,1700000000000"), table("missing_software_updates"));
        assertEquals(List.of(), table("software_update_installation_log"));
        assertEquals(List.of(), table("software_update_operations"));
        // Exactly two events, in this order: the missing-update removal first, then the log
        // removal.
        assertEquals(List.of(new MissingUpdateChangedEvent(Map.of(), Map.of(42L, List.of(99))),
                new UpdateInstallationStatusEvent(Map.of(), Map.of(), Map.of(43L, List.of(99)))), events);
    }

    @Test
    void statusWithoutTableLeavesRowsAndEmptyTableClearsThem() throws IOException {
        round("42", status("", rows(missing(D1, "1700000100")), rows(log(D4, "1699990000", "6", ""))));
        events.clear();
        // A status with neither table leaves the stored rows untouched and publishes nothing.
        round("42", status("1700000000", null, null));
        assertEquals(List.of("42,1,1700000100000"), table("missing_software_updates"));
        assertEquals(List.of("42,4,1699990000000,4,null"), table("software_update_installation_log"));
        assertEquals(List.of(), events);

        // Empty tables mean nothing is missing or logged, so all of 42's rows go and are reported
        // as removed.
        round("42", status("1700000000", rows(), rows()));
        assertEquals(List.of(), table("missing_software_updates"));
        assertEquals(List.of(), table("software_update_installation_log"));
        assertEquals(new MissingUpdateChangedEvent(Map.of(), Map.of(42L, List.of(1))), event(MissingUpdateChangedEvent.class));
        assertEquals(Map.of(42L, List.of(4)), event(UpdateInstallationStatusEvent.class).getRemoved());
    }

    /** Processes a round file of the devices' statuses, given as device id and status pairs. */
    static void round(String... deviceIdsAndStatuses) throws IOException {
        // Pairs up the varargs, so ("42", s) becomes {"42": s}. An odd trailing argument is
        // ignored, and no arguments give {}.
        String json = IntStream.range(0, deviceIdsAndStatuses.length / 2)
                .mapToObj(i -> "\"" + deviceIdsAndStatuses[2 * i] + "\": " + deviceIdsAndStatuses[2 * i + 1])
                .collect(Collectors.joining(", ", "{", "}"));
        File roundFile = Files.createTempFile("round", ".json").toFile();
        // Each round writes a new temporary file, which is deleted when the JVM exits.
        roundFile.deleteOnExit();
        Files.writeString(roundFile.toPath(), json);
        Backend.processRound(context, roundFile);
    }

    /** A status with the last scan time and the two tables, each left out where null. */
    static String status(String lastScanSeconds, String missingUpdates, String installationLog) {
        // The scan time is always written under the oidToValueMap key. Each table key is added
        // only when its argument is non-null, with a separating comma only when both are present.
        return "{\"oidToValueMap\": {\"1.3.6.1.4.1.2213.59.2.20.10\": \"" + lastScanSeconds + "\"}, \"tables\": {"
                + (missingUpdates != null ? "\"1.3.6.1.4.1.2213.59.2.20.20\": " + missingUpdates : "")
                + (missingUpdates != null && installationLog != null ? ", " : "")
                + (installationLog != null ? "\"1.3.6.1.4.1.2213.59.2.30.20\": " + installationLog : "") + "}}";
    }

    static String rows(String... rows) {
        return "[" + String.join(", ", rows) + "]";
    }

    static String missing(String digest, String seconds) {
        // The digest is the first cell and the seconds the sixth. The other cells are fixed
        // values.
        return "[\"" + digest + "\", \"B\", \"P\", \"\", \"X\", \"" + seconds + "\", \"1\", \"1\", \"\"]";
    }

    static String log(String digest, String seconds, String status, String extendedStatus) {
        // Unlike missing rows, the seconds come first and the digest last. The status and extended
        // status are the seventh and eighth cells.
        return "[\"" + seconds + "\", \"B\", \"P\", \"\", \"X\", \"\", \"" + status + "\", \"" + extendedStatus + "\", \"" + digest + "\"]";
    }

    /** The table's rows as comma-separated values, ordered by computer and update. */
    static List<String> table(String name) {
        // SELECT * keeps the table's own column order. A SQL NULL comes back as a null String, and
        // joining writes it as the text null, as in "42,4,1699990000000,4,null".
        return jdbc.query("SELECT * FROM " + name + " ORDER BY computer_id, software_update_id", (rs, i) ->
                IntStream.rangeClosed(1, rs.getMetaData().getColumnCount()).mapToObj(c -> {
                    try {
                        return rs.getString(c);
                    } catch (java.sql.SQLException e) {
                        // The lambda cannot throw the checked SQLException, so it is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.joining(",")));
    }

    /** The one event of the type that was published. */
    static <T> T event(Class<T> type) {
        List<T> published = events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        // Fails when the type was published zero times or more than once.
        assertEquals(1, published.size(), "events of " + type.getSimpleName());
        return published.get(0);
    }
}
