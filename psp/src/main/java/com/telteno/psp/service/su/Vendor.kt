/*
 * Serializable vendor value holding a numeric id and a display name.
 */
package com.telteno.psp.service.su

import java.io.Serializable

data class Vendor(val id: Int, val name: String) : Comparable<Vendor>, Serializable {
    override fun compareTo(other: Vendor): Int {
        // Orders by name alone, ignoring case and id, so abc and ABC compare equal.
        return String.CASE_INSENSITIVE_ORDER.compare(this.name, other.name)
    }

    override fun toString(): String {
        return name
    }
}
