package fr.pelnonix.gapeau

/** Cumuls de pluie prévus sur le bassin. */
data class Pluie(
    val c6: Double,
    val c24: Double,
    val c48: Double,
    val maxH: Double,
    val points: List<PluiePoint>,    // détail par point
)
