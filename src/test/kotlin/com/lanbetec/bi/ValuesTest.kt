/*
 * Checks boolValue on four strings, and that BlitzConverters.MapToEntity turns text that is not
 * JSON into an empty map rather than throwing.
 */
package com.lanbetec.bi

import com.lanbetec.bi.common.boolValue
import com.lanbetec.bi.db.converters.BlitzConverters
import org.junit.Assert.assertEquals
import org.junit.Test

class ValuesTest {

    @Test
    fun boolValueIsTrueForYesOrTrueOrANonZeroDigit() {
        assertEquals(listOf(true, false, false, true), listOf("YES", "no", "0", "10").map { it.boolValue })
    }

    @Test
    fun unparseableStoredTextBecomesAnEmptyMap() {
        assertEquals(emptyMap<String, Any>(), BlitzConverters().MapToEntity("not json"))
    }
}
