package fr.pelnonix.gapeau

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DonneesTest {
    @Before fun avant() { Banc.pret() }

    @Test fun hauteursCroissantesEnMetresEtTendanceSurLHeure() {
        // Readings are fed out of order to show that chargerHauteurs sorts them by time.
        Banc.hauteurs(30 to 2.1, 70 to 1.9, 0 to 2.2, 50 to 2.0)
        val m = chargerHauteurs()
        assertEquals(listOf(1.9, 2.0, 2.1, 2.2), m.map { it.h })
        assertEquals(24.0, tendance(m)!!, 0.1)
        assertNull(tendance(m.takeLast(1)))
    }

    @Test fun pluieDepuisLHeureCouranteParSiteEtMoyenne() {
        // Site k (1 to 7): k mm an hour for 6 h, then 2k for 18 h, then 3k for 6 h; nothing after.
        BASSIN.forEachIndexed { i, s -> val k = i + 1.0; Banc.serveurs.pluie(s.second, s.third, List(6) { k } + List(18) { 2*k } + List(6) { 3*k }) }
        val p = chargerPluie()
        assertEquals(PluiePoint("Signes", 6.0, 42.0, 60.0), p.points.first())
        // The average of k over 1..7 is 4, which gives 24, 168 and 240. The value 14 is site 7's
        // hourly 2×7 mm, the highest at any single site, not the average 8.
        assertEquals(listOf(24.0, 168.0, 240.0, 14.0), listOf(p.c6, p.c24, p.c48, p.maxH))
    }
}
