/*
 * Runs MultiSdkDbUpdater from the back end's configuration against a local HttpServer that serves
 * a signed partner manifest. It then checks the ManifestUpdated events, the cached manifest file,
 * and the stored file version and release date. A test CA and a signer certificate are created
 * once with BouncyCastle. Each test gets a fresh context, cache folder and manifest URL through
 * system properties, plus a ManifestLoaderFactory whose loaders validate against a trust store
 * that holds only that CA. The handler answers 304 when If-Modified-Since equals the current
 * Last-Modified, so repeating an update exercises the not-modified path.
 */
package com.telteno.psp.service.su;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telteno.common.http.HttpProxyUpdated;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.util.time.SystemTime;
import com.telteno.psp.backend.BackendConfiguration;
import com.telteno.psp.service.su.manifest.BaseManifest;
import com.telteno.psp.service.su.manifest.ManifestLoader;
import com.telteno.psp.service.su.manifest.ManifestUpdated;
import com.telteno.psp.service.su.manifest.ValidatingCertSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;

import static com.telteno.psp.service.su.FileVersionStore.SoftwareUpdaterFile.PARTNER_MANIFEST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Manifest refreshes through the back end's configuration, from an HTTP server on this machine,
 * with manifests signed by a test CA that only the test trust store holds.
 */
class ManifestRefreshTest {
    static final String FEBRUARY = "Thu, 01 Feb 2024 00:00:00 GMT";
    /**
     * Epoch milliseconds of the day named in FEBRUARY: the day count since the epoch times
     * 86,400,000 ms per day. This is the release date expected from a manifest whose files carry
     * that day.
     */
    static final long FEBRUARY_RELEASE = LocalDate.of(2024, 2, 1).toEpochDay() * 86_400_000L;

    static KeyPair caKeys;
    static X509Certificate caCert;
    static KeyPair signerKeys;
    static X509Certificate signerCert;
    static KeyStore trustStore;
    static HttpServer server;
    /**
     * Runs the same handler as server. Requests sent through it record an absolute URI, which is
     * how the proxy test tells the two apart.
     */
    static HttpServer proxy;
    // Each request as its URI and If-Modified-Since header.
    static final List<String> requests = new ArrayList<>();
    /**
     * volatile because the test thread writes these while the server threads read them.
     */
    static volatile byte[] manifest;
    static volatile String lastModified;

    @TempDir
    File cacheFolder;
    AnnotationConfigApplicationContext context;
    final List<Object> events = new ArrayList<>();
    XmlDbUpdaterSdk93 xmlDbUpdater;
    SoftwareUpdatesDbUpdateService updateService;

    @BeforeAll
    static void startServers() throws Exception {
        caKeys = keyPair();
        caCert = certificate("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
        signerKeys = keyPair();
        signerCert = certificate("CN=Test manifest signer", signerKeys.getPublic(), "CN=Test CA", caKeys.getPrivate());
        trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("test-ca", caCert);

        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer s : List.of(server, proxy)) {
            s.createContext("/", ManifestRefreshTest::serve);
            s.start();
        }
    }

    @AfterAll
    static void stopServers() {
        server.stop(0);
        proxy.stop(0);
    }

    /** Sends the manifest, or 304 to a request whose If-Modified-Since is its Last-Modified. */
    static void serve(HttpExchange exchange) throws java.io.IOException {
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        requests.add(exchange.getRequestURI() + " " + ifModifiedSince);
        // Requires serve(byte[], String) to have set lastModified before any request arrives.
        if (lastModified.equals(ifModifiedSince)) {
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.getResponseHeaders().add("Last-Modified", lastModified);
            exchange.sendResponseHeaders(200, manifest.length);
            exchange.getResponseBody().write(manifest);
        }
        exchange.close();
    }

    @BeforeEach
    void startBackend() {
        requests.clear();
        // Set before the context is created and cleared after it closes, so each test's context
        // points at this test's server and cache folder.
        System.setProperty("swup.partnerManifest.url.v93", "http://127.0.0.1:" + server.getAddress().getPort() + "/partner.manifest.xml");
        System.setProperty("cache.folder", cacheFolder.getPath());
        context = new AnnotationConfigApplicationContext(BackendConfiguration.class);
        // Emptying the settings makes the stored release date and file version start out null.
        context.getBean(JdbcTemplate.class).execute("TRUNCATE software_update_settings");
        context.addApplicationListener(event -> {
            // Only ManifestUpdated payloads are kept, so the other events of a refresh do not
            // affect the assertions.
            if (event instanceof PayloadApplicationEvent<?> payloadEvent && payloadEvent.getPayload() instanceof ManifestUpdated) {
                events.add(payloadEvent.getPayload());
            }
        });
        updateService = context.getBean(SoftwareUpdatesDbUpdateService.class);
        xmlDbUpdater = context.getBean(XmlDbUpdaterSdk93.class);
        // Replaces the loader factory, so every manifest the updater loads is checked against the
        // test trust store.
        xmlDbUpdater.setManifestLoaderFactory(new AbstractXmlDbUpdater.ManifestLoaderFactory() {
            @Override
            public <U extends BaseManifest> ManifestLoader<U> create(LocalFileCache fileCache, String manifestUrl,
                    FileVersionStore versionStore, SoftwareUpdaterVersion softwareUpdaterVersion) {
                return new ManifestLoader<>(fileCache, manifestUrl, versionStore, softwareUpdaterVersion) {
                    @Override
                    protected void validate(Document doc) throws Exception {
                        // The selector is installed before the inherited validation runs, for
                        // every document this loader validates.
                        setCertificateSelector(new ValidatingCertSelector(SystemTime.systemTime(), trustStore));
                        super.validate(doc);
                    }
                };
            }
        });
    }

    @AfterEach
    void stopBackend() {
        context.close();
        System.clearProperty("swup.partnerManifest.url.v93");
        System.clearProperty("cache.folder");
    }

    @Test
    void refreshesManifestThenLoadsItFromCacheWhenNotModified() throws Exception {
        serve(signedManifest("2024-2-1", signerKeys.getPrivate(), signerCert), FEBRUARY);
        // No version is stored yet, so the first request carries no If-Modified-Since; it is
        // recorded as null.
        update();
        assertEquals(List.of(FEBRUARY_RELEASE), events.stream()
                .map(event -> ((ManifestUpdated) event).getManifest().getUpdatesReleaseDate()).collect(Collectors.toList()));
        // The cached copy must be byte-for-byte what the server sent.
        assertArrayEquals(manifest, Files.readAllBytes(cacheFolder.toPath().resolve("partner.manifest.xml")));
        // The stored file version is the Last-Modified header value.
        assertEquals(FEBRUARY, updateService.getFileVersion(PARTNER_MANIFEST, SoftwareUpdaterVersion.IVANTI_9_3));
        assertEquals(FEBRUARY_RELEASE, updateService.getDatabaseReleaseDate());

        events.clear();
        // This request sends FEBRUARY back, so the server answers 304: no event is published and
        // the release date is unchanged.
        update();
        assertEquals(List.of("/partner.manifest.xml null", "/partner.manifest.xml " + FEBRUARY), requests);
        assertEquals(List.of(), events);
        assertEquals(FEBRUARY_RELEASE, updateService.getDatabaseReleaseDate());
    }

    @Test
    void tamperedOrUntrustedManifestChangesNothing() throws Exception {
        byte[] signed = signedManifest("2024-2-1", signerKeys.getPrivate(), signerCert);
        // Changing the date text after signing breaks the digest of the signed reference.
        byte[] tampered = new String(signed, StandardCharsets.UTF_8).replace("2024-2-1", "2024-3-1").getBytes(StandardCharsets.UTF_8);
        KeyPair otherCaKeys = keyPair();
        KeyPair untrustedKeys = keyPair();
        // Chains to a CA that is absent from the trust store, so the signature is valid but
        // untrusted.
        X509Certificate untrustedCert = certificate("CN=Untrusted signer", untrustedKeys.getPublic(), "CN=Other CA", otherCaKeys.getPrivate());

        // Each rejected variant must leave no event, no stored release date or version, and no
        // cache file.
        for (byte[] rejected : List.of(tampered, signedManifest("2024-2-1", untrustedKeys.getPrivate(), untrustedCert))) {
            serve(rejected, FEBRUARY);
            update();
            assertEquals(List.of(), events);
            assertNull(updateService.getDatabaseReleaseDate());
            assertNull(updateService.getFileVersion(PARTNER_MANIFEST, SoftwareUpdaterVersion.IVANTI_9_3));
            assertFalse(new File(cacheFolder, "partner.manifest.xml").exists());
        }
    }

    @Test
    void olderManifestLeavesStoredReleaseDate() throws Exception {
        serve(signedManifest("2024-2-1", signerKeys.getPrivate(), signerCert), FEBRUARY);
        update();
        events.clear();
        // A newer Last-Modified forces a full download. The manifest's older date still leaves the
        // stored release date alone and publishes nothing.
        serve(signedManifest("2024-1-1", signerKeys.getPrivate(), signerCert), "Fri, 02 Feb 2024 00:00:00 GMT");
        update();
        assertEquals(List.of(), events);
        assertEquals(FEBRUARY_RELEASE, updateService.getDatabaseReleaseDate());
    }

    @Test
    void proxyUpdateSendsNextDownloadThroughProxy() throws Exception {
        serve(signedManifest("2024-2-1", signerKeys.getPrivate(), signerCert), FEBRUARY);
        // Only the proxy serves this host name.
        xmlDbUpdater.setManifestUrl("http://manifest.invalid/partner.manifest.xml");
        update();
        assertEquals(List.of(), events);

        // After the proxy event, the next download goes through proxy. The one recorded request is
        // the absolute URI with no If-Modified-Since, because the failed attempt stored no
        // version.
        context.publishEvent(new HttpProxyUpdated(new ProxySetting("127.0.0.1", proxy.getAddress().getPort())));
        update();
        assertEquals(List.of("http://manifest.invalid/partner.manifest.xml null"), requests);
        assertEquals(1, events.size());
    }

    void update() {
        context.getBean(MultiSdkDbUpdater.class).update();
    }

    static void serve(byte[] manifest, String lastModified) {
        ManifestRefreshTest.manifest = manifest;
        ManifestRefreshTest.lastModified = lastModified;
    }

    /** A manifest whose files have the date, with an enveloped signature and the signer's certificate. */
    static byte[] signedManifest(String date, PrivateKey signerKey, X509Certificate signerCert) throws Exception {
        // Both files carry the given date. Only the first has a digest element.
        String xml = "<partnerManifest><files>"
                + "<file name=\"OemCatalogWpd.zip\" downloadUri=\"http://127.0.0.1/OemCatalogWpd.zip\" date=\"" + date + "\">"
                + "<digest algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" value=\"AAAA\"/></file>"
                + "<file name=\"WindowsPatchData.zip\" downloadUri=\"http://127.0.0.1/WindowsPatchData.zip\" date=\"" + date + "\"/>"
                + "</files></partnerManifest>";
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // XML signature processing works on namespace-aware DOM trees.
        documentBuilderFactory.setNamespaceAware(true);
        Document doc = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        // A reference URI of "" with the enveloped transform signs the whole document except the
        // Signature element. sign appends that element under the root. KeyInfo carries the
        // signer's certificate, so a verifier can take the key from it.
        signatureFactory.newXMLSignature(
                signatureFactory.newSignedInfo(
                        signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        List.of(signatureFactory.newReference("", signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
                                List.of(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
                keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(signerCert)))))
                .sign(new DOMSignContext(signerKey, doc.getDocumentElement()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes the signed DOM. Whitespace is not changed, so the signature still matches the
        // bytes served.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new 2048-bit RSA key pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate valid from yesterday for a year; a CA's where subject and issuer are one. */
    static X509Certificate certificate(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is a random non-negative int. Validity starts a day back and runs for 365
        // days from now.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(new Random().nextInt(Integer.MAX_VALUE)), new Date(now - 86_400_000L),
                new Date(now + 365 * 86_400_000L), new X500Name(subject), publicKey)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
