/*
 * Holds a bookcase and shelf pair; data-class equality compares both strings.
 */
package org.telvirel.labelmaker

data class ShelfLabel(val bookcase: String, val shelf: String)
