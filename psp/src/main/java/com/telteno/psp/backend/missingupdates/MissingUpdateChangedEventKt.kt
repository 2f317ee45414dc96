/*
 * Builds the (update ID, timestamp) pair held in MissingUpdateChangedEvent added lists.
 */
@file:JvmName("MissingUpdateChangedEventKt")

package com.telteno.psp.backend.missingupdates

fun getUpdateIdWithTimestamp(
    updateId: Int,
    timestamp: Long
): Pair<Int, Long> =
    Pair(updateId, timestamp)
