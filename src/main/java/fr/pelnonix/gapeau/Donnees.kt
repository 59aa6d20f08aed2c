/*
 * Fetches river-level readings and an hourly rain forecast for the basin sites and turns them into
 * Mesure and Pluie values. Both loaders block on network I/O through get, so they belong off the
 * main thread; tendance expects the ascending list that chargerHauteurs returns.
 */
package fr.pelnonix.gapeau

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

const val STATION = "Y462401001"
val PARIS: ZoneId = ZoneId.of("Europe/Paris")

// Les 7 sites du bassin surveillés pour la pluie.
val BASSIN = listOf(
    Triple("Signes", 43.275, 5.923),
    Triple("Méounes", 43.281, 5.968),
    Triple("Belgentier", 43.245, 6.000),
    Triple("Solliès-Pont", 43.193, 6.038),
    Triple("Pierrefeu", 43.226, 6.146),
    Triple("La Crau", 43.155, 6.079),
    Triple("Hyères", 43.147, 6.150)
)

/**
 * Throws on connection errors, on 20 s timeouts or on a non-2xx status; the connection is closed
 * in every case.
 */
private fun get(url: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 20000; c.readTimeout = 20000
    c.setRequestProperty("User-Agent", "AlerteGapeau/1.0")
    try {
        if (c.responseCode !in 200..299) throw RuntimeException("HTTP ${c.responseCode}")
        return c.inputStream.bufferedReader().use { it.readText() }
    } finally { c.disconnect() }
}

/**
 * Takes the 300 newest readings, divides each by 1000, and re-sorts them ascending, oldest first.
 */
fun chargerHauteurs(): List<Mesure> {
    val url = System.getProperty("gapeau.hubeau", "https://hubeau.eaufrance.fr") + "/api/v2/hydrometrie/observations_tr?code_entite=$STATION&grandeur_hydro=H&size=300&sort=desc&fields=date_obs,resultat_obs"
    val data = JSONObject(get(url)).getJSONArray("data")
    return (0 until data.length()).map {
        val o = data.getJSONObject(it)
        Mesure(Instant.parse(o.getString("date_obs")), o.getDouble("resultat_obs")/1000.0)
    }.sortedBy { it.t }
}

// Tendance cm/h sur la dernière heure glissante
fun tendance(m: List<Mesure>): Double? {
    if (m.size < 2) return null
    val dernier = m.last()
    // Because the list is ascending, this is the oldest reading within an hour of the newest; e.g.
    // a 10 cm rise over 55 min gives about 10.9 cm/h.
    val ref = m.firstOrNull { dernier.t.epochSecond - it.t.epochSecond <= 3600 } ?: return null
    val dt = (dernier.t.epochSecond - ref.t.epochSecond)/3600.0
    if (dt <= 0) return null
    return (dernier.h - ref.h)*100/dt
}

fun chargerPluie(): Pluie {
    val lats = BASSIN.joinToString(",") { it.second.toString() }
    val lons = BASSIN.joinToString(",") { it.third.toString() }
    val url = System.getProperty("gapeau.openmeteo", "https://api.open-meteo.com") + "/v1/meteofrance?latitude=$lats&longitude=$lons" +
        "&hourly=precipitation&forecast_days=3&timezone=Europe%2FParis"
    val s = get(url)
    // Several coordinates return a JSON array and one returns a single object; wrapping the object
    // lets both follow the same path.
    val arr = (if (s.trim().startsWith("[")) JSONArray(s) else JSONArray().put(JSONObject(s)))
    val now = LocalDateTime.now(PARIS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:00"))
    var maxHeure = 0.0
    val parSite = (0 until arr.length()).map { i ->
        val h = arr.getJSONObject(i).getJSONObject("hourly")
        val times = h.getJSONArray("time"); val pr = h.getJSONArray("precipitation")
        var debut = 0
        // If the current local hour isn't in the series, the window starts at its first hour.
        for (j in 0 until times.length()) if (times.getString(j) == now) { debut = j; break }
        val fin = minOf(debut + 48, pr.length())
        (debut until fin).map { k -> val v = pr.optDouble(k, 0.0); if (v.isNaN()) 0.0 else v }
            .also { s -> maxHeure = maxOf(maxHeure, s.take(24).maxOrNull() ?: 0.0) }
    }
    val sites = parSite.mapIndexed { i, s ->
        PluiePoint(BASSIN[i].first, s.take(6).sum(), s.take(24).sum(), s.sum())
    }
    val n = sites.size.toDouble()
    return Pluie(sites.sumOf { it.c6 }/n, sites.sumOf { it.c24 }/n, sites.sumOf { it.c48 }/n, maxHeure, sites)
}
