/*
 * Carries, per Long key, update ID/timestamp pairs added and update IDs removed.
 */
package com.telteno.psp.backend.missingupdates

data class MissingUpdateChangedEvent(
    val added: Map<Long, List<Pair<Int, Long>>>,
    val removed: Map<Long, List<Int>>
)
