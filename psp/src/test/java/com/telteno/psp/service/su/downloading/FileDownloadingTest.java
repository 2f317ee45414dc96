/*
 * Runs the downloader chain against an HttpServer on the loopback address that answers every path
 * with the same bytes. A redirect, set either by full URL or by file name, sends the unreachable
 * catalog URL to that server. The validating layer then compares the download with the base64
 * SHA-1 digest in the FileEntry. In the first test the consumer stores the content in a
 * LocalFileCache, and the second test expects a digest mismatch to fail.
 */
package com.telteno.psp.service.su.downloading;

import com.sun.net.httpserver.HttpServer;
import com.telteno.psp.service.su.LocalFileCache;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Downloads through RedirectingFileDownloader over ValidatingFileDownloader over
 * VersionCheckingFileDownloader, from an HTTP server on this machine.
 */
class FileDownloadingTest {
    static final byte[] CONTENT = "update catalog".getBytes(StandardCharsets.UTF_8);
    /**
     * The .invalid top-level domain is reserved and never resolves, so a passing download proves
     * the redirect was used.
     */
    static final String NOWHERE = "http://files.invalid/catalog/catalog.zip";

    static HttpServer server;
    static CloseableHttpClient httpClient;
    static String serverUrl;

    @TempDir
    File cacheFolder;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default;
        // the chosen port is read back for serverUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so both /mirror/catalog.zip and /catalog.zip get
        // CONTENT with its exact length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // One client is shared by all tests and closed in stopServer, together with the server,
        // which stops without delay.
        httpClient = HttpClients.createDefault();
    }

    @AfterAll
    static void stopServer() throws IOException {
        httpClient.close();
        server.stop(0);
    }

    @Test
    void downloadsRedirectedFileWithMatchingDigestIntoCache() throws Exception {
        RedirectingFileDownloader byUrl = downloader();
        byUrl.redirectUrl(NOWHERE, serverUrl + "/mirror/catalog.zip");
        RedirectingFileDownloader byFileName = downloader();
        byFileName.redirectFile("catalog.zip", serverUrl + "/mirror/catalog.zip");

        LocalFileCache cache = new LocalFileCache(cacheFolder);
        // Its digest is the base64 SHA-1 of CONTENT, which is exactly what the server returns, so
        // validation passes.
        FileEntry entry = new FileEntry(NOWHERE, sha1(CONTENT));
        for (RedirectingFileDownloader downloader : new RedirectingFileDownloader[]{byUrl, byFileName}) {
            downloader.consume(entry, content -> cache.updateFile(content.get().getInputStream(), entry.basename()));
            assertEquals(new String(CONTENT, StandardCharsets.UTF_8), Files.readString(cache.cachedFile("catalog.zip").toPath()));
            // The cached file is removed after each pass, so the second downloader has to write it
            // again rather than leave the first result to be read.
            assertTrue(cache.cachedFile("catalog.zip").delete());
        }
    }

    @Test
    void rejectsContentWhoseDigestDiffers() {
        RedirectingFileDownloader downloader = downloader();
        downloader.redirectUrl(NOWHERE, serverUrl + "/catalog.zip");
        // The digest of "other" cannot match the served bytes; the verification message sits two
        // causes deep, beneath the exception that consume throws.
        RuntimeException e = assertThrows(RuntimeException.class, () -> downloader.consume(
                new FileEntry(NOWHERE, sha1("other".getBytes(StandardCharsets.UTF_8))), content -> { }));
        assertEquals("Digest verification failed for the content downloaded from " + serverUrl + "/catalog.zip",
                e.getCause().getCause().getMessage());
    }

    static RedirectingFileDownloader downloader() {
        // Each layer wraps the next: redirecting outermost, then validating, then version checking
        // innermost, which gets the shared httpClient.
        return new RedirectingFileDownloader(new ValidatingFileDownloader(new VersionCheckingFileDownloader(
                httpClient, Optional.empty(), null, VersionCheckingStrategy93.INSTANCE)));
    }

    static String sha1(byte[] content) throws Exception {
        // Base64 of a 20-byte SHA-1 gives 28 characters, the same form the FileEntry digests use.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
    }
}
