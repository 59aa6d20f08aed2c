package fr.pelnonix.gapeau

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EcranTest {
    @Test fun ecranAfficheLesDonneesEtRegleLaSurveillance() {
        // A rise of 0.10 m over 30 min gives +20 cm/h. At 2 mm every hour, every site and the
        // average get 12, 48 and 96 mm.
        Banc.pret(); Banc.hauteurs(30 to 1.90, 0 to 2.00); Banc.pluie(List(60) { 2.0 })
        // The synchronous executor makes the enqueue and the cancel take effect before the switch
        // assignments return.
        WorkManagerTestInitHelper.initializeTestWorkManager(Banc.ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val racine = a.window.decorView
        fun textes() = Banc.vues(racine).filterIsInstance<TextView>().joinToString("\n") { it.text }
        Banc.attendre { "Pluie prévue" in textes() }
        assertTrue(textes(), "Hauteur 2,00 m à" in textes() && "Tendance : +20 cm/h" in textes())
        assertTrue(textes(), "Pluie prévue bassin : 6 h 12 mm · 24 h 48 mm · 48 h 96 mm" in textes() && "Hyères : 6 h 12 mm" in textes())

        // The flood threshold field is added before the rain one, so it is the first EditText.
        val seuil = Banc.vues(racine).filterIsInstance<EditText>().first()
        seuil.setText("2,5"); seuil.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(2.5f, Prefs(a).seuil)
        seuil.setText(""); seuil.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(2.5f, Prefs(a).seuil)

        val inter = Banc.vues(racine).filterIsInstance<Switch>().single()
        fun etat() = WorkManager.getInstance(a).getWorkInfosForUniqueWork("verif_gapeau").get().single().state
        inter.isChecked = true
        assertEquals(WorkInfo.State.ENQUEUED, etat())
        inter.isChecked = false
        assertEquals(WorkInfo.State.CANCELLED, etat())
    }

    @Test fun echecDesHauteursAfficheUnMessage() {
        // No context of the stub server matches a path under /absent, so the height request gets a
        // 404.
        Banc.pret(); System.setProperty("gapeau.hubeau", Banc.serveurs.url + "/absent")
        val racine = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        Banc.attendre { Banc.vues(racine).any { it is TextView && it.text == "Données Vigicrues indisponibles" } }
    }
}
