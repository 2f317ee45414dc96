@file:JvmName("ClassExtensionsKt")

package com.telteno.common.lang

/**
 * The class whose code calls this function, for example to name a logger in a static field.
 */
fun thisClass(): Class<*> =
    StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass
