@file:JvmName("StringExtensionsKt")

package com.telteno.common.util

import java.util.Base64

/**
 * Decodes this Base64 text; line breaks inside it are allowed.
 */
fun String.fromBase64(): ByteArray = Base64.getMimeDecoder().decode(this)
