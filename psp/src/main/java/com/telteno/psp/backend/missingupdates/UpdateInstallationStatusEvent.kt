/*
 * Groups installation statuses added and updated per Long key, plus update IDs removed.
 */
package com.telteno.psp.backend.missingupdates

data class UpdateInstallationStatusEvent(
        val added: Map<Long, List<UpdateInstallationStatus>>,
        val updated: Map<Long, List<UpdateInstallationStatus>>,
        val removed: Map<Long, List<Int>>
)
