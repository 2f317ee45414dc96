/*
 * Runs one software-update database refresh: `run()` builds a `ManifestLoader` through
 * `manifestLoaderFactory` from the local cache, `manifestUrl`, a version store and the SDK
 * version, then hands the loaded manifest to the subclass's `processManifest`. Before loading, the
 * loader gets a certificate selector that checks against the JRE's default trust store at the
 * current system time. The version store writes versions through `updateService`, but it reads
 * them only for files that exist in `fileCache`. `run()` is synchronized, so two refreshes on one
 * instance never overlap.
 */
package com.telteno.psp.service.su;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThrowableRunnable;
import com.telteno.common.util.time.SystemTime;
import com.telteno.psp.service.su.downloading.FileDownloader;
import com.telteno.psp.service.su.manifest.BaseManifest;
import com.telteno.psp.service.su.manifest.ManifestLoader;
import com.telteno.psp.service.su.manifest.ValidatingCertSelector;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base updater that loads a manifest and hands it to the subclass for processing.
 */
public abstract class AbstractXmlDbUpdater<T extends BaseManifest> implements ThrowableRunnable<Exception> {

    protected static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    protected final FileDownloader downloader;
    protected final FileVersionStore versionStore;
    protected final TempFolder metadataFolder;
    protected final LocalFileCache fileCache;
    protected final CommonSoftwareUpdatesDbUpdateService updateService;
    private final SoftwareUpdaterVersion softwareUpdaterVersion;

    protected String manifestUrl;
    protected ManifestLoaderFactory manifestLoaderFactory;

    public AbstractXmlDbUpdater(
        FileDownloader downloader,
        CommonSoftwareUpdatesDbUpdateService updateService,
        LocalFileCache fileCache,
        SoftwareUpdaterVersion softwareUpdaterVersion
    ) {
        this.downloader = downloader;
        this.updateService = updateService;
        this.fileCache = fileCache;
        this.softwareUpdaterVersion = softwareUpdaterVersion;
        // The temp folder name carries the version's prefix, so each SDK version gets its own
        // metadata folder name.
        metadataFolder = new TempFolder("su-metadata-" + softwareUpdaterVersion.getPrefix());
        // An adapter that goes to `updateService` for writes, with reads gated on the local cache.
        this.versionStore = new FileVersionStore() {
            @Override
            public void setFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion, String version) {
                updateService.setFileVersion(file, sdkVersion, version);
            }

            @Override
            public String getFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion) {
                // A file missing from the local cache reads as having no version (`null`), even if
                // `updateService` still holds one for it. Deleting a cached file therefore makes
                // it look never stored.
                return fileCache.exists(file.getFileName())
                    ? updateService.getFileVersion(file, sdkVersion)
                    : null;
            }
        };
        // `manifestUrl` and `manifestLoaderFactory` are non-final defaults, so the package-private
        // setters below can replace them before `run()`.
        this.manifestUrl = softwareUpdaterVersion.getDefaultManifestUrl();
        // The constructor reference fits the generic `create` method, so the default factory
        // builds a plain `ManifestLoader` for whatever manifest type `T` is.
        this.manifestLoaderFactory = ManifestLoader::new;
    }

    @Override
    public synchronized void run() throws Exception {
        T manifest = loadManifest();
        processManifest(manifest);
    }

    /**
     * Processes the loaded manifest.
     */
    protected abstract void processManifest(T manifest);

    /**
     * Loads manifest using this.downloader and this.manifestUrl
     */
    private T loadManifest() throws Exception {
        ManifestLoader<T> loader = this.manifestLoaderFactory.create(this.fileCache, this.manifestUrl, this.versionStore, this.softwareUpdaterVersion);
        // A new selector and trust store are built on every load, so each run validates against
        // the current time and the trust store file as it is now.
        loader.setCertificateSelector(new ValidatingCertSelector(SystemTime.systemTime(), systemKeyStore()));
        return loader.load(this.downloader);
    }

    /**
     * Loads the JRE's default CA trust store.
     */
    private KeyStore systemKeyStore() {
        // Only the literal `/lib/security/cacerts` has its slashes replaced, because the method
        // binds to the literal before concatenation. On Windows the result is `java.home` followed
        // by `\lib\security\cacerts`.
        String keyStorePath = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        char[] keyStorePassword = "changeit".toCharArray();

        try (FileInputStream is = new FileInputStream(keyStorePath)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, keyStorePassword);
            return keystore;
        } catch (Exception ex) {
            // Any failure to open or read the trust store is rethrown unchecked, and it ends
            // `run()` before the manifest is loaded.
            throw new RuntimeException(ex);
        }
    }

    /**
     * For unit-tests only!!
     * Allows to override default URL.
     */
    @VisibleForTesting
    void setManifestUrl(String value) {
        manifestUrl = value;
    }

    /**
     * For unit-tests only!!.
     * Helps to inject custom manifest loader.
     */
    @VisibleForTesting
    void setManifestLoaderFactory(ManifestLoaderFactory manifestLoaderFactory) {
        this.manifestLoaderFactory = manifestLoaderFactory;
    }

    /**
     * The factory method is generic, not the interface, so one factory instance serves any
     * `BaseManifest` subtype chosen at the call site.
     */
    @VisibleForTesting
    interface ManifestLoaderFactory {
        <U extends BaseManifest> ManifestLoader<U> create(
                LocalFileCache fileCache,
                String manifestUrl,
                FileVersionStore versionStore,
                SoftwareUpdaterVersion softwareUpdaterVersion);
    }

}
