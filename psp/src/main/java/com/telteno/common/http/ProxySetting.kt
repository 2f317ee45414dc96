package com.telteno.common.http

/**
 * An HTTP proxy's host and port.
 */
data class ProxySetting(val host: String, val port: Int)
