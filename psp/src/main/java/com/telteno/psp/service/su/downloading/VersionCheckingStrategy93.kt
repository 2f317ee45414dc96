/*
 * Treats the Last-Modified header as the version and sends a stored version back in
 * If-Modified-Since.
 */
package com.telteno.psp.service.su.downloading

import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet

object VersionCheckingStrategy93 : VersionCheckingStrategy {

    override fun getVersion(httpResponse: HttpResponse
    ): String? = httpResponse.getFirstHeader("Last-Modified")?.value


    override fun createGetRequest(fileEntry: FileEntry
    ): HttpGet = HttpGet(fileEntry.url)
        .also {
            when (val version = fileEntry.version) {
                // No stored version means no conditional request, so caches are told to revalidate
                // and return fresh content.
                null -> it.addHeader("Cache-Control", "no-cache, must-revalidate")
                else -> it.addHeader("If-Modified-Since", version)
            }

        }


}
