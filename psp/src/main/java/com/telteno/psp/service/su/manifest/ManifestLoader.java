/*
 * Downloads, verifies and caches the signed partner manifest. load passes the version last
 * recorded for the SDK version to the downloader, which either hands back new content or none. New
 * bytes are signature-checked, parsed, cached and their version recorded; no content means the
 * cached file is read and checked again through the same parse and validation.
 */
package com.telteno.psp.service.su.manifest;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.psp.service.su.FileVersionStore;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.SoftwareUpdaterVersion;
import com.telteno.psp.service.su.downloading.FileDownloader;
import com.telteno.psp.service.su.downloading.FileEntry;
import com.telteno.psp.service.su.downloading.VersionedContent;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ManifestLoader<T extends BaseManifest> {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final LocalFileCache localFileCache;
    private final FileEntry manifestFileEntry;
    private final FileVersionStore fileVersionStore;
    private final SoftwareUpdaterVersion sdkVersion;

    /**
     * The default selector takes the first certificate of the signature's KeyInfo as is;
     * setCertificateSelector replaces it.
     */
    private CertificateSelector certificateSelector = list -> list.get(0);

    public ManifestLoader(LocalFileCache localFileCache, String manifestUrl, FileVersionStore fileVersionStore,
                   SoftwareUpdaterVersion sdkVersion) {
        this.localFileCache = Objects.requireNonNull(localFileCache);
        this.manifestFileEntry = new FileEntry(manifestUrl);
        this.fileVersionStore = Objects.requireNonNull(fileVersionStore);
        this.sdkVersion = Objects.requireNonNull(sdkVersion);
    }

    public void setCertificateSelector(CertificateSelector certificateSelector) {
        // Read again each time validate runs, so a new selector applies from the next load on.
        this.certificateSelector = certificateSelector;
    }

    public T load(FileDownloader downloader) throws Exception {
        FileEntry manifestEntry = currentVersionManifestEntry();
        // Fresh content is parsed and cached; otherwise the cached manifest is used
        return downloader.transform(
                manifestEntry,
                optionalContent -> optionalContent
                        .map(this::parseAndStoreManifest)
                        .orElseGet(this::getCachedManifest));
    }

    private T parseAndStoreManifest(VersionedContent content) {
        try {
            ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
            // The stream is buffered in memory because its bytes are needed twice: once to parse
            // and validate, once to write the cache.
            IOUtils.copy(content.getInputStream(), bytesBuffer);
            T manifest = readAndValidateManifest(new ByteArrayInputStream(bytesBuffer.toByteArray()));

            // Caching and the version record happen only after validation has passed, so a
            // manifest that fails its signature check leaves the cached copy and stored version
            // untouched.
            localFileCache.updateFile(bytesBuffer.toByteArray(), manifestFileEntry.basename());

            fileVersionStore.setFileVersion(FileVersionStore.SoftwareUpdaterFile.PARTNER_MANIFEST,
                    manifest.getManifestVersion(), content.getVersion());

            logger.info("Manifest has been updated to version '{}'", content.getVersion());
            return manifest;
        } catch (Exception e) {
            // Checked exceptions are wrapped because this runs inside the Optional mapping in
            // load, which cannot throw them.
            throw new RuntimeException(e);
        }
    }

    private T getCachedManifest() {
        try {
            InputStream inputStream = localFileCache.getFileStream(manifestFileEntry.basename());
            // The cached copy goes through the same signature check on every read.
            T manifest = readAndValidateManifest(inputStream);
            logger.info("Manifest is up-to-date, loaded from local cache");

            return manifest;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private T readAndValidateManifest(InputStream inputStream) throws Exception {
        Document doc = createXmlDocument(inputStream);
        validate(doc);
        return (T) new ManifestV93(doc);
    }

    @VisibleForTesting
    protected void validate(Document doc) throws Exception {
        XmlSignatureValidator validator = new XmlSignatureValidator(certificateSelector);
        // A false result becomes an exception, so callers see one failure path for bad signatures
        // and parse errors.
        if (!validator.isValid(doc)) {
            throw new Exception("Manifest validation failed");
        }
    }

    private FileEntry currentVersionManifestEntry() {
        return new FileEntry(manifestFileEntry.url, null,
                fileVersionStore.getFileVersion(FileVersionStore.SoftwareUpdaterFile.PARTNER_MANIFEST, sdkVersion));
    }

    private static Document createXmlDocument(InputStream in) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the signature lookup by namespace and for XML-DSig
        // unmarshalling.
        documentBuilderFactory.setNamespaceAware(true);
        // External general and parameter entities and external DTD loading are switched off, so
        // parsing does not resolve or fetch outside resources.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        return builder.parse(in);
    }
}
