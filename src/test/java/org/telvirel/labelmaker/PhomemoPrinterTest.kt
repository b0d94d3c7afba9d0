/*
 * Checks looksLikePrinter against a prefixed model name, an advertised service UUID and an
 * upper-case serial-style name, each accepted on its own. An ordinary phone name and a lower-case
 * serial are rejected.
 */
package org.telvirel.labelmaker

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class PhomemoPrinterTest {

    @Test
    fun looksLikePrinterByPrefixServiceOrSerialName() {
        assertTrue(PhomemoPrinter.looksLikePrinter("M220-A1B2", emptyList()))
        assertTrue(PhomemoPrinter.looksLikePrinter("Kitchen", listOf(UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb"))))
        assertTrue(PhomemoPrinter.looksLikePrinter("Q199E3A4B5C6", emptyList()))
        assertFalse(PhomemoPrinter.looksLikePrinter("Galaxy S21", emptyList()))
        assertFalse(PhomemoPrinter.looksLikePrinter("q199e3a4b5c6", emptyList()))
    }
}
