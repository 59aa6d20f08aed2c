/*
 * Holds one named point's three rain totals, matching Pluie's c6, c24 and c48.
 */
package fr.pelnonix.gapeau

data class PluiePoint(val nom: String, val c6: Double, val c24: Double, val c48: Double)
