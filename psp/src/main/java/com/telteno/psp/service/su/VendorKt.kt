/*
 * Shared Vendor constant with id 0 and a one-space name, which toString returns.
 */
@file:JvmName("VendorKt")

package com.telteno.psp.service.su

val UNDEFINED_VENDOR = Vendor(0, " ")
