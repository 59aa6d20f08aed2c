/*
 * One water-height reading: the instant it was observed and its height.
 */
package fr.pelnonix.gapeau

import java.time.Instant

data class Mesure(val t: Instant, val h: Double)
