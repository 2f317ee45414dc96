/*
 * Defines how a file entry's GET request is built and how its response's version is read.
 */
package com.telteno.psp.service.su.downloading

import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet

interface VersionCheckingStrategy {
    fun getVersion(httpResponse: HttpResponse): String?
    fun createGetRequest(fileEntry: FileEntry): HttpGet
}
