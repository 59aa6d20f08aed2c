/*
 * The main screen, built in code: the latest height and its trend, the chart, the basin's rain
 * forecast, the time of the last periodic check, both thresholds and the monitoring switch. Heights
 * and rain load on a background thread and show on the UI thread.
 */
package fr.pelnonix.gapeau

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Views are stacked in col in the order they are created, and the thresholds and the switch read
 * and write the same Prefs. One background thread per creation fetches both datasets, and afficher
 * then keeps the heights in mesures. The flood threshold field redraws the chart from mesures, so
 * the chart's threshold line follows the field even before any data arrives.
 */
class MainActivity : Activity() {
    private val ink = 0xFF1B2A33.toInt()
    private val mut = 0xFF5F6F78.toInt()
    private lateinit var prefs: Prefs
    private lateinit var col: LinearLayout
    private lateinit var courbe: CourbeView
    private lateinit var texteHauteur: TextView
    private lateinit var textePluie: TextView
    /**
     * Stays empty until afficher succeeds, so a threshold change made earlier redraws the chart
     * with no points.
     */
    private var mesures: List<Mesure> = emptyList()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        prefs = Prefs(this)
        val dens = resources.displayMetrics.density
        // col must exist before texte and champ run, since both add their views to it.
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val p = (16*dens).toInt(); setPadding(p, p, p, p) }
        col.addView(ImageView(this).apply { setImageResource(R.drawable.logo_pelnonix) }, LinearLayout.LayoutParams((56*dens).toInt(), (56*dens).toInt()))
        texteHauteur = texte("Chargement…")
        courbe = CourbeView(this, ink, mut)
        col.addView(courbe, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (200*dens).toInt()))
        textePluie = texte("")
        // A stored value of 0 means no check has run yet, so the line is left out; the time shown
        // is read once, at creation.
        if (prefs.derniereVerif > 0) texte("Dernière vérification : " + heure(Instant.ofEpochMilli(prefs.derniereVerif), "dd/MM HH:mm"))
        champ("Seuil de crue (m)", prefs.seuil) { prefs.seuil = it; courbe.donnees(mesures, it.toDouble()) }
        champ("Seuil de pluie sur 24 h (mm)", prefs.seuilPluie) { prefs.seuilPluie = it }
        col.addView(Switch(this).apply {
            text = "Surveillance active"; setTextColor(ink); isChecked = prefs.actif
            setOnCheckedChangeListener { _, on ->
                prefs.actif = on
                // Scheduling comes before the permission request, so the check is queued even if
                // notifications are then refused.
                if (!on) Planif.arreter(this@MainActivity) else {
                    Planif.demarrer(this@MainActivity)
                    if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                }
            }
        })
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFFFFFFFF.toInt()); addView(col) })
        // Scheduling is requested again on every creation while monitoring is on.
        if (prefs.actif) Planif.demarrer(this)
        Thread {
            // Each load is caught on its own, so a height failure still lets the rain show, and
            // the reverse; a failure becomes null.
            val h = runCatching { chargerHauteurs() }.getOrNull()
            val p = runCatching { chargerPluie() }.getOrNull()
            runOnUiThread { afficher(h, p) }
        }.start()
    }

    private fun afficher(h: List<Mesure>?, p: Pluie?) {
        val last = h?.lastOrNull()
        // A failed load and an empty list both give this message, and mesures then keeps what it
        // held.
        if (h == null || last == null) texteHauteur.text = "Données Vigicrues indisponibles"
        else {
            mesures = h
            // Readings of 1.90 m then 2.00 m half an hour later give "+20 cm/h"; a plus is added
            // only above zero, and a null trend drops the line.
            texteHauteur.text = "Hauteur ${Verif.f(last.h)} m à ${heure(last.t, "HH:mm")}" +
                (tendance(h)?.let { "\nTendance : ${if (it > 0) "+" else ""}${Verif.f(it, 0)} cm/h" } ?: "")
            courbe.donnees(h, prefs.seuil.toDouble())
        }
        textePluie.text = if (p == null) "Prévision de pluie indisponible" else
            "Pluie prévue bassin : ${cumuls(p.c6, p.c24, p.c48)}\nMax horaire sur 24 h : ${Verif.f(p.maxH, 1)} mm" +
                p.points.joinToString("") { "\n${it.nom} : ${cumuls(it.c6, it.c24, it.c48)}" }
    }

    private fun cumuls(c6: Double, c24: Double, c48: Double) =
        "6 h ${Verif.f(c6, 0)} mm · 24 h ${Verif.f(c24, 0)} mm · 48 h ${Verif.f(c48, 0)} mm"

    private fun heure(t: Instant, motif: String) = DateTimeFormatter.ofPattern(motif).withZone(PARIS).format(t)

    /**
     * Adds the view to col as it is made, so call order is screen order, and returns it for later
     * updates.
     */
    private fun texte(s: String) = TextView(this).apply { text = s; setTextColor(ink); col.addView(this) }

    /** A number field: "2,5" reads as 2.5, and an empty or unreadable entry changes nothing. */
    private fun champ(titre: String, v: Float, ecrire: (Float) -> Unit) {
        texte(titre).setTextColor(mut)
        col.addView(EditText(this).apply {
            setText(v.toString().replace('.', ',')); setTextColor(ink)
            keyListener = DigitsKeyListener.getInstance("0123456789.,"); imeOptions = EditorInfo.IME_ACTION_DONE
            // "2,5,1" becomes "2.5.1", which does not parse, so nothing is written; returning
            // false leaves the action unconsumed.
            setOnEditorActionListener { t, _, _ -> t.text.toString().replace(',', '.').toFloatOrNull()?.let(ecrire); false }
        })
    }
}
