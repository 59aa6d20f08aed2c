/*
 * Runs the checks directly through Verif.executer, once through the periodic worker and once
 * through VerifWorker alone, reading back the posted notifications by id. Flood alerts and
 * reminders use id 1, rain alerts id 2, and return-below-threshold and data notices id 3. Prefs
 * fields such as dernierRappel and echecDepuis are moved back an hour to stand for elapsed time.
 * Notifications are cleared between steps, so a null title proves that nothing new was posted.
 */
package fr.pelnonix.gapeau

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import bouchons.Serveurs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveillanceTest {
    private val ctx = Banc.ctx
    private val prefs = Prefs(ctx)
    /**
     * Gives null when no notification with that id is showing.
     */
    private fun titre(id: Int) = Banc.notifs.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun effacer() = ctx.getSystemService(NotificationManager::class.java).cancelAll()

    @Before fun avant() { Banc.pret() }

    @Test fun verificationPeriodiqueSonneEtSArrete() {
        Banc.hauteurs(0 to 2.6)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Planif.demarrer(ctx)
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork("verif_gapeau").get().single().id
        // Marking the constraints and the period delay as met lets the periodic work run once; the
        // wait then sees it back in ENQUEUED.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        Banc.attendre { titre(1) != null && wm.getWorkInfoById(id).get()!!.state == WorkInfo.State.ENQUEUED }
        val n = Banc.notifs.getNotification(1)
        assertEquals("CRUE Gapeau Sainte-Eulalie", titre(1))
        assertEquals(Notif.CANAL_ALARME, n.channelId)
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // Sending the only action's intent and idling the main looper removes notification 1.
        n.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Banc.notifs.getNotification(1))
    }

    @Test fun crueAlerteRappelleEtRetombeSousLeSeuil() {
        Banc.hauteurs(5 to 2.4); Verif.executer(ctx)
        assertEquals("CRUE Gapeau Sainte-Eulalie", titre(1))
        // A second check straight after posts no reminder while the alert stands.
        effacer(); Verif.executer(ctx)
        assertNull(titre(1))
        // Once the last reminder is an hour old, the next check posts one.
        prefs.dernierRappel -= 3600_000; Verif.executer(ctx)
        assertEquals("Gapeau toujours au-dessus du seuil", titre(1))
        // At 2.27 m the alert holds and nothing goes out on id 3; 2.2 m ends it with an
        // info-channel notice.
        Banc.hauteurs(4 to 2.27); Verif.executer(ctx)
        assertTrue(prefs.alerteCrue); assertNull(titre(3))
        Banc.hauteurs(3 to 2.2); Verif.executer(ctx)
        assertEquals("Gapeau repassé sous le seuil", titre(3))
        assertEquals(Notif.CANAL_INFO, Banc.notifs.getNotification(3).channelId)
        assertFalse(prefs.alerteCrue)
    }

    @Test fun pluieAlerteUneFoisAvecHysteresis() {
        // Thirty hours of 2.1 mm give 50.4 mm over 24 h, which raises the alert. At 1.7 mm the
        // total is 40.8 mm and the alert holds; at 1.2 mm it is 28.8 mm and the alert clears.
        Banc.hauteurs(5 to 1.0); Banc.pluie(List(30) { 2.1 }); Verif.executer(ctx)
        assertEquals("Fortes pluies prévues sur le Gapeau", titre(2))
        effacer(); Verif.executer(ctx)
        assertNull(titre(2))
        Banc.pluie(List(30) { 1.7 }); Verif.executer(ctx)
        assertTrue(prefs.alertePluie)
        Banc.pluie(List(30) { 1.2 }); Verif.executer(ctx)
        assertFalse(prefs.alertePluie)
    }

    @Test fun panneDeDonnees() {
        // A newest reading 125 minutes old is reported as missing data; a 5-minute-old one
        // restores it.
        Banc.hauteurs(125 to 1.0); Verif.executer(ctx)
        assertEquals("Gapeau : données absentes sur Vigicrues", titre(3))
        Banc.hauteurs(5 to 1.0); Verif.executer(ctx)
        assertEquals("Gapeau : données Vigicrues rétablies", titre(3))
        assertFalse(prefs.alertePanne)

        effacer()
        // A server closed at once refuses the connection, so the worker asks for a retry and
        // records when failures began, with no notification yet.
        System.setProperty("gapeau.hubeau", Serveurs().apply { close() }.url)
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder.from(ctx, VerifWorker::class.java).build().startWork().get())
        assertTrue(prefs.echecDepuis > 0); assertNull(titre(3))
        System.setProperty("gapeau.hubeau", Banc.serveurs.url + "/absent")
        // With failures an hour old, the next failing check posts the unavailable notice; after
        // clearing, a further failure does not post it again.
        prefs.echecDepuis -= 3600_000
        assertThrows(RuntimeException::class.java) { Verif.executer(ctx) }
        assertEquals("Gapeau : données Vigicrues indisponibles", titre(3))
        effacer()
        assertThrows(RuntimeException::class.java) { Verif.executer(ctx) }
        assertNull(titre(3))
    }
}
