package com.telteno.common.http

/**
 * Event: the HTTP proxy setting changed; a null proxySetting means no proxy.
 */
data class HttpProxyUpdated(val proxySetting: ProxySetting?)
