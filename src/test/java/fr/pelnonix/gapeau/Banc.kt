/*
 * What the tests share: the stand-in servers with the app pointed at them, readings and rain to
 * feed them, and a wait that runs the main looper while background work ends.
 */
package fr.pelnonix.gapeau

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import bouchons.Serveurs
import java.time.Instant
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Banc {
    val serveurs = Serveurs()
    val ctx get() = RuntimeEnvironment.getApplication()
    val notifs get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** Empties the servers and points the app at them; returns them. */
    fun pret(): Serveurs {
        System.setProperty("gapeau.hubeau", serveurs.url); System.setProperty("gapeau.openmeteo", serveurs.url)
        serveurs.vider(); return serveurs
    }

    /** Readings of the station, each as minutes before now and metres. */
    fun hauteurs(vararg l: Pair<Int, Double>) = l.forEach { (min, m) -> serveurs.hauteur(STATION, Instant.now().minusSeconds(min*60L), m*1000) }

    /** The same hourly rain, from the current hour on, at every site of the basin. */
    fun pluie(mm: List<Double>) = BASSIN.forEach { serveurs.pluie(it.second, it.third, mm) }

    /** Every view under v, depth first. */
    fun vues(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList()

    fun attendre(fait: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20000
        while (!fait()) { check(System.currentTimeMillis() < fin) { "délai dépassé" }; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }
}
