/*
 * Exposes the private "gapeau" SharedPreferences as typed properties: thresholds, the on/off
 * switch, latched alert flags and timestamps kept between periodic runs. Each getter reads the
 * stored value, and each setter writes it in the background with apply().
 */
package fr.pelnonix.gapeau

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val sharedPrefs = ctx.getSharedPreferences("gapeau", Context.MODE_PRIVATE)
    /**
     * Flood height threshold in metres, default 2.3, which Verif compares with the latest water
     * height.
     */
    var seuil: Float
        get() = sharedPrefs.getFloat("seuil", 2.3f)
        set(value) { sharedPrefs.edit().putFloat("seuil", value).apply() }
    /**
     * 24-hour rain threshold in mm, default 50; Verif clears its rain alert below 70% of it, which
     * is 35 mm by default.
     */
    var seuilPluie: Float
        get() = sharedPrefs.getFloat("seuilPluie", 50f)
        set(value) { sharedPrefs.edit().putFloat("seuilPluie", value).apply() }
    var actif: Boolean
        get() = sharedPrefs.getBoolean("actif", false)
        set(value) { sharedPrefs.edit().putBoolean("actif", value).apply() }

    var alerteCrue: Boolean
        get() = sharedPrefs.getBoolean("alerteCrue", false)
        set(value) { sharedPrefs.edit().putBoolean("alerteCrue", value).apply() }
    var alertePluie: Boolean
        get() = sharedPrefs.getBoolean("alertePluie", false)
        set(value) { sharedPrefs.edit().putBoolean("alertePluie", value).apply() }
    var alertePanne: Boolean
        get() = sharedPrefs.getBoolean("alertePanne", false)
        set(value) { sharedPrefs.edit().putBoolean("alertePanne", value).apply() }
    var dernierRappel: Long
        get() = sharedPrefs.getLong("dernierRappel", 0L)
        set(value) { sharedPrefs.edit().putLong("dernierRappel", value).apply() }
    var derniereVerif: Long
        get() = sharedPrefs.getLong("derniereVerif", 0L)
        set(value) { sharedPrefs.edit().putLong("derniereVerif", value).apply() }
    /**
     * Zero means no failure is in progress; otherwise it holds the millisecond time of the first
     * failed height fetch.
     */
    var echecDepuis: Long
        get() = sharedPrefs.getLong("echecDepuis", 0L)
        set(value) { sharedPrefs.edit().putLong("echecDepuis", value).apply() }
}
