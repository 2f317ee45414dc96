/*
 * Pairs a content stream with an optional version string.
 */
package com.telteno.psp.service.su.downloading

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

class VersionedContent(val inputStream: InputStream, val version: String?) {

    /**
     * Reads the whole stream into memory and closes it, then decodes the bytes as UTF-8.
     */
    fun readToString(): String =
        ByteArrayOutputStream()
            .also { outputStream -> inputStream.use { it.copyTo(outputStream) } }
            .toString(StandardCharsets.UTF_8.name())

}
