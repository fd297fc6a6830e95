@file:JvmName("BlitzExtensionsKt")

package com.lanbetec.bi.common

// Get the string boolean value
val String.boolValue: Boolean
    get() {
        // True if any character is Y, y, T, t or 1-9: "yes" and "10" are true, "0" and "no" false.
        return this.matches(
            Regex(
                ".*[YyTt1-9].*"
            )
        )
    }
