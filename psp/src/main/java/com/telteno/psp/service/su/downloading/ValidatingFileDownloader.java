/*
 * Wraps another downloader so that content reaches the caller's transformer only after its digest
 * matches the one on the file entry. Present content is first copied to a temporary file while a
 * SHA-1 digest is computed and Base64-encoded; on a match the transformer reads the copy, on a
 * mismatch an IOException is thrown inside the delegate's callback and the transformer is never
 * called. Empty content skips checking and goes straight to the transformer. The temporary file is
 * deleted whether or not validation succeeds.
 */
package com.telteno.psp.service.su.downloading;

import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatingFileDownloader implements FileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private FileDownloader downloader;

    public ValidatingFileDownloader(FileDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public <R> R transform(FileEntry fe, ContentTransformer<R> transformer) throws IOException {
        return downloader.transform(fe, opt -> {
            if (opt.isPresent()) {
                return validateContent(fe, opt.get(), transformer);
            } else {
                return transformer.transform(Optional.empty());
            }
        });
    }

    /**
     * The whole stream must be read before the digest is known, which is why the bytes are
     * buffered on disk instead of being handed to the transformer directly.
     */
    private <R> R validateContent(FileEntry fe, VersionedContent content, ContentTransformer<R> transformer) throws Exception {

        final File tempFile = createTempFile();

        try {
            final String digest = copyCalculatingDigest(content.getInputStream(), tempFile);
            checkDigest(fe, digest);
            // The transformer gets a fresh stream over the checked bytes, with the version
            // reported by the delegate, because the original stream is exhausted by the copy.
            return transformContentFrom(tempFile, content.getVersion(), transformer);
        } finally {
            // Runs after the transformer returns or on any failure, so a transformer must finish
            // reading within its call.
            tempFile.delete();
        }
    }

    private <R> R transformContentFrom(File tempFile, String version, ContentTransformer<R> transformer) throws Exception {

        try (InputStream in = new FileInputStream(tempFile)) {
            Optional<VersionedContent> validated = Optional.of(new VersionedContent(in, version));
            return transformer.transform(validated);
        }
    }

    /**
     * Overridable, which lets subclasses place the copy elsewhere.
     */
    protected File createTempFile() throws IOException {
        return IOUtils.createDeletableTempFile("su-file");
    }

    private void checkDigest(FileEntry fileEntry,
                             String digest) throws IOException {

        // Also fails when the entry carries no digest, since isDigestEqual is false then; the
        // mismatch is logged before the exception.
        if (!fileEntry.isDigestEqual(digest)) {
            logDigestMismatch(fileEntry, digest);
            throwException(fileEntry);
            return;
        }

        logDigestMatch(fileEntry, digest);
    }

    private void logDigestMatch(FileEntry entry, String digest) {
        logger.info("Digest validation passed. Url = '{}'; Digest = '{}'", entry.url, digest);
    }

    private void logDigestMismatch(FileEntry entry,
                                   String actualDigest) {

        logger.info("Digest validation failed. Url = '{}'; ExpectedDigest = '{}'; ActualDigest = '{}'",
                entry.url,
                entry.digest,
                actualDigest);
    }

    private void throwException(FileEntry fileEntry) throws IOException {
        final String errorMessage = String.format(
                "Digest verification failed for the content downloaded from %s",
                fileEntry.url);
        throw new IOException(errorMessage);
    }

    /**
     * Each chunk updates the digest and the file in the same step, so the hash covers exactly the
     * bytes written; the loop ends at end of stream, and an empty stream still yields the digest
     * of zero bytes.
     */
    private String copyCalculatingDigest(InputStream stream, File tempFile) throws IOException {
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            final MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA1);
            final byte[] buffer = new byte[8192];
            int bytesRead;
            while((bytesRead = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
                out.write(buffer, 0, bytesRead);
            }

            // Encoded as standard Base64, so an entry's digest must use the same encoding to
            // compare equal.
            return Base64.getEncoder().encodeToString(digest.digest());
        }
    }
}
