/*
 * Holds one update's installation result together with its timestamp in milliseconds.
 */
package com.telteno.psp.backend.missingupdates

import com.telteno.psp.service.su.InstallationResult

data class UpdateInstallationStatus(
        val updateId: Int,
        val timestampMillis: Long,
        val installationResult: InstallationResult
)
