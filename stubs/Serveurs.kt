/*
 * Stand-in for the two outside servers that the app reads, for its tests and its start command:
 * Hub'Eau's water heights (/api/v2/hydrometrie/observations_tr) and Open-Meteo's hourly rain
 * forecast (/v1/meteofrance). One JDK HTTP server on 127.0.0.1, on a port chosen at start, answers
 * both from the readings and forecasts handed to it.
 */
package bouchons

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Serveurs : AutoCloseable {
    private class Lecture(val station: String, val t: Instant, val mm: Double)
    private val lectures = CopyOnWriteArrayList<Lecture>()
    // (latitude, longitude) -> first hour held and mm for each hour from it on
    private val pluies = ConcurrentHashMap<Pair<Double, Double>, Pair<Instant, List<Double>>>()
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${serveur.address.port}"

    init {
        serveur.createContext("/api/v2/hydrometrie/observations_tr") { repondre(it, ::observations) }
        serveur.createContext("/v1/meteofrance") { repondre(it, ::meteo) }
        serveur.start()
    }

    fun hauteur(station: String, t: Instant, mm: Double) { lectures += Lecture(station, t.truncatedTo(ChronoUnit.SECONDS), mm) }

    /** Hourly rain at a site, in mm, from the current hour on. */
    fun pluie(lat: Double, lon: Double, mm: List<Double>) { pluies[lat to lon] = Instant.now().truncatedTo(ChronoUnit.HOURS) to mm }

    fun vider() { lectures.clear(); pluies.clear() }

    /** hauteurs.csv: minutes before now;mm. pluie.csv: latitude;longitude;mm for each hour from now. */
    fun charger(dossier: File, station: String) {
        fun lignes(nom: String) = File(dossier, nom).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(";") }
        lignes("hauteurs.csv").forEach { hauteur(station, Instant.now().minus(it[0].toLong(), ChronoUnit.MINUTES), it[1].toDouble()) }
        lignes("pluie.csv").forEach { pluie(it[0].toDouble(), it[1].toDouble(), it.drop(2).map(String::toDouble)) }
    }

    override fun close() = serveur.stop(0)

    private fun observations(q: Map<String, String>): String {
        val champs = q["fields"]?.split(",")
        // Filters only on code_entite and grandeur_hydro, so other filters such as date_debut_obs
        // are ignored here, whereas Hub'Eau applies them.
        val l = lectures.filter { it.station == q["code_entite"] && q["grandeur_hydro"] == "H" }.sortedBy { it.t }
        val data = JSONArray()
        (if (q["sort"] == "asc") l else l.reversed()).take(q["size"]?.toInt() ?: 1000).forEach { m ->
            val o = JSONObject().put("code_station", m.station).put("grandeur_hydro", "H")
                .put("date_obs", m.t.toString()).put("resultat_obs", m.mm)
            if (champs != null) o.keys().asSequence().toList().filter { it !in champs }.forEach { o.remove(it) }
            data.put(o)
        }
        return JSONObject().put("data", data).toString()
    }

    private fun meteo(q: Map<String, String>): String {
        val zone = ZoneId.of(q["timezone"] ?: "GMT")
        val debut = LocalDate.now(zone).atStartOfDay(zone)
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        val lons = q.getValue("longitude").split(",").map(String::toDouble)
        val sites = q.getValue("latitude").split(",").map(String::toDouble).zip(lons).map { (lat, lon) ->
            val (h0, mm) = pluies[lat to lon] ?: (Instant.EPOCH to emptyList())
            val temps = JSONArray(); val pr = JSONArray()
            // Precipitation is always returned, whatever the hourly parameter asks, while
            // Open-Meteo returns only the variables requested.
            for (i in 0L until (q["forecast_days"]?.toLong() ?: 7) * 24) {
                val t = debut.plusHours(i)
                temps.put(fmt.format(t))
                pr.put(mm.getOrNull(ChronoUnit.HOURS.between(h0, t.toInstant()).toInt()) ?: JSONObject.NULL)
            }
            // Echoes the requested coordinates; Open-Meteo returns those of its grid point.
            JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone.id)
                .put("hourly", JSONObject().put("time", temps).put("precipitation", pr))
        }
        return if (sites.size == 1) sites[0].toString() else JSONArray(sites).toString()
    }

    private fun repondre(ex: HttpExchange, corps: (Map<String, String>) -> String) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (code, s) = runCatching { 200 to corps(q) }.getOrElse { 400 to JSONObject().put("reason", it.toString()).toString() }
        val b = s.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
