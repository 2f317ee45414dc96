/*
 * Wraps Spring's ClassPathResource: classPathResource gives the resource for a class path, and
 * getResourceStream opens it for reading. The caller closes the stream.
 */
package com.telteno.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static Resource classPathResource(String path) {
        return new ClassPathResource(path);
    }

    /**
     * Opens a class path resource; throws FileNotFoundException when there is none.
     */
    public static InputStream getResourceStream(String path) throws IOException {
        return classPathResource(path).getInputStream();
    }
}
