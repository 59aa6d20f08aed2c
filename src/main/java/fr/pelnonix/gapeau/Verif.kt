/*
 * Performs one monitoring pass: fetches river heights and, when available, a rain forecast, then
 * decides which notifications to post. Each alert is latched in a Prefs flag so it fires once, and
 * clears only past a hysteresis margin. Only the flood alert repeats, at most hourly. A failed
 * height fetch records when the failures began and then throws, so the worker retries.
 */
package fr.pelnonix.gapeau

import android.content.Context
import java.time.format.DateTimeFormatter

object Verif {

    private const val RAPPEL_MS = 60L * 60 * 1000   // 1 h

    /**
     * Formats with d decimals and swaps '.' for ','; for example, f(2.3) gives "2,30" and f(12.6,
     * 0) gives "13".
     */
    fun f(v: Double, d: Int = 2): String =
        String.format("%." + d + "f", v).replace('.', ',')

    fun executer(ctx: Context) {
        val prefs = Prefs(ctx)
        val maintenant = System.currentTimeMillis()

        // === PANNE : aucune mesure Vigicrues obtenue ===
        val hauteurs = runCatching { chargerHauteurs() }.getOrNull()
        val last = hauteurs?.lastOrNull()
        if (last == null) {
            // Only the first failure sets the start time, so minPanne keeps growing across
            // retries; 95 minutes is shown as "1 h 35 min".
            if (prefs.echecDepuis == 0L) prefs.echecDepuis = maintenant
            val minPanne = (maintenant - prefs.echecDepuis) / 60000
            if (minPanne >= 60 && !prefs.alertePanne) {
                Notif.envoyer(
                    ctx, Notif.ID_INFO, "Gapeau : données Vigicrues indisponibles",
                    "Aucune mesure n'a pu être obtenue depuis ${minPanne / 60} h ${minPanne % 60} min " +
                        "(site ou réseau indisponible).\nL'alerte ne peut pas fonctionner : consultez vigicrues.gouv.fr.",
                    avecSon = true,
                )
                prefs.alertePanne = true
            }
            throw RuntimeException("Données Vigicrues indisponibles")
        }
        // A successful fetch restarts the failure clock, but alertePanne stays set until the check
        // below finds a measurement less than an hour old.
        prefs.echecDepuis = 0
        val pluie = runCatching { chargerPluie() }.getOrNull()   // pluie non critique
        val tendCm = tendance(hauteurs)
        val h = last.h; val seuil = prefs.seuil.toDouble(); val instantVerif = System.currentTimeMillis(); prefs.derniereVerif = instantVerif

        val heure = DateTimeFormatter.ofPattern("HH:mm").withZone(PARIS).format(last.t)

        // === Message standard ===
        val msg = buildString {
            append("Hauteur ${f(h)} m à $heure (seuil ${f(seuil)} m)")
            tendCm?.let { append("\nTendance : ${if (it > 0) "+" else ""}${f(it, 0)} cm/h") }
            pluie?.let { append("\nPluie prévue bassin : 6 h ${f(it.c6, 0)} mm · 24 h ${f(it.c24, 0)} mm · 48 h ${f(it.c48, 0)} mm") }
        }

        // === Suivi de panne : dernière MESURE passée dans le temps ===
        val ageMesure = instantVerif / 1000 - last.t.epochSecond   // !! temps écoulé, pas l'heure/date de saisie
        val minSansMesure = ageMesure / 60
        // When the latest measurement is between 60 and 119 minutes old, neither branch runs, so
        // the panne flag keeps its current value.
        if (minSansMesure >= 120 && !prefs.alertePanne) {
            Notif.envoyer(
                ctx, Notif.ID_INFO, "Gapeau : données absentes sur Vigicrues",
                "Aucune nouvelle mesure publiée pour Sainte-Eulalie depuis ${minSansMesure / 60} h ${minSansMesure % 60} min.\n" +
                    "L'alerte ne peut pas fonctionner : consultez vigicrues.gouv.fr.",
                avecSon = true,
            )
            prefs.alertePanne = true
        } else if (minSansMesure < 60 && prefs.alertePanne) {
            Notif.envoyer(ctx, Notif.ID_INFO, "Gapeau : données Vigicrues rétablies", msg, avecSon = false)
            prefs.alertePanne = false
        }

        // Crue : alerte + rappel 1×/h tant que ça dépasse (et le son à chaque fois).
        if (h >= seuil) {
            // Notifies on the first crossing, then again each time RAPPEL_MS (3,600,000 ms) has
            // passed since dernierRappel.
            val faireRappel = !prefs.alerteCrue || (instantVerif - prefs.dernierRappel) >= RAPPEL_MS
            if (faireRappel) {
                val titre = if (prefs.alerteCrue) "Gapeau toujours au-dessus du seuil"
                            else "CRUE Gapeau Sainte-Eulalie"
                Notif.envoyer(ctx, Notif.ID_CRUE, titre, msg, avecSon = true)
            }
            if (!prefs.alerteCrue || faireRappel) {
                prefs.alerteCrue = true
                prefs.dernierRappel = instantVerif
            }
        } else if (prefs.alerteCrue && h < seuil - 0.05) {
            // hystérésis de 0,05 m
            Notif.envoyer(ctx, Notif.ID_INFO, "Gapeau repassé sous le seuil", msg, avecSon = false)
            // With seuil 2.3, the alert clears only once the height drops below 2.25, so readings
            // hovering at the threshold do not toggle it.
            prefs.alerteCrue = false
        }

        // Pluie forte prévue — INDICATIF, message distinct
        if (pluie != null) {
            when {
                // Fires once when the 24-hour total reaches seuilPluie; between 70% and 100% of
                // the threshold the flag stays unchanged.
                pluie.c24 >= prefs.seuilPluie && !prefs.alertePluie -> {
                    Notif.envoyer(
                        ctx, Notif.ID_PLUIE, "Fortes pluies prévues sur le Gapeau",
                        msg, avecSon = true,
                    )
                    prefs.alertePluie = true
                }
                pluie.c24 < prefs.seuilPluie * 0.7 -> prefs.alertePluie = false  // hystérésis 70%
            }
        }
    }
}
