/*
 * Wraps a ManifestV93 in a data class with value equality.
 */
package com.telteno.psp.service.su.manifest

data class ManifestUpdated(val manifest: ManifestV93)
