/*
 * Lets callers process a downloaded file as an optional versioned stream handed to a callback,
 * whose result is returned; an empty Optional reaches the callback when no content is delivered.
 */
package com.telteno.psp.service.su.downloading;

import java.io.IOException;
import java.util.Optional;

public interface FileDownloader {

    interface ContentTransformer<R> {
        R transform(Optional<VersionedContent> contentOptional) throws Exception;
    }

    interface ContentConsumer {
        void consume(Optional<VersionedContent> contentOptional) throws Exception;
    }

    <R> R transform(FileEntry fileEntry, ContentTransformer<R> transformer) throws IOException;

    /**
     * Adapts a result-less consumer to transform by returning null from the wrapping transformer,
     * so implementations only need to provide transform.
     */
    default void consume(FileEntry fileEntry, ContentConsumer consumer) throws IOException {
        transform(fileEntry,
                (Optional<VersionedContent> contentOptional) -> {
                    consumer.consume(contentOptional);
                    return null;
                });
    }
}
