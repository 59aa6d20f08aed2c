/*
 * Draws a water-height chart with a shaded line through the readings, a dashed threshold line,
 * half-step grid lines labelled on the left and six-hour time ticks below. donnees stores the list
 * and threshold and schedules a redraw; onDraw maps time to x and height to y inside padded
 * margins.
 */
package fr.pelnonix.gapeau

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

class CourbeView(ctx: Context, private val ink: Int, private val mut: Int) : View(ctx) {
    private var mesures: List<Mesure> = emptyList()
    private var seuil = 2.3
    private val dens = resources.displayMetrics.density

    private val pLigne = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B6F86.toInt(); strokeWidth = 2.5f*dens; style = Paint.Style.STROKE }
    private val pFond = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x331AA3B8; style = Paint.Style.FILL }
    private val pSeuil = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD7263D.toInt(); strokeWidth = 2f*dens; style = Paint.Style.STROKE; pathEffect = DashPathEffect(floatArrayOf(8f*dens,5f*dens),0f) }
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mut; textSize = 12*dens }
    private val pGrille = Paint().apply { color = mut; alpha = 50; strokeWidth = dens }

    /**
     * The list must be in ascending time order, since onDraw takes its first and last items as the
     * time range.
     */
    fun donnees(l: List<Mesure>, s: Double) { this.mesures = l; this.seuil = s; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // Fewer than two readings draws nothing, which also keeps min and max off an empty list.
        if (mesures.size < 2) return
        val padL = 36*dens; val padR = 8*dens; val padT = 8*dens; val padB = 20*dens
        val w = width.toFloat(); val h = height.toFloat()
        val hs = mesures.map { it.h }
        // Half-metre step below the lower of the data minimum and the threshold, minus 0.5,
        // floored at 0; e.g. 1.73 gives 1.5, then 1.0.
        val bas = max(0.0, floor(minOf(hs.min(), seuil)*2)/2 - 0.5)
        // E.g. a 2.3 threshold above the data gives ceil(4.6)/2 = 2.5, plus 0.25 = 2.75.
        val haut = ceil(maxOf(hs.max(), seuil)*2)/2 + 0.25
        val tMin = mesures.first().t.epochSecond; val tMax = mesures.last().t.epochSecond
        // max(1, …) avoids dividing by zero when the first and last readings share a second.
        fun x(t: Long) = padL + (t - tMin).toFloat() / max(1L, tMax - tMin) * (w - padL - padR)
        fun y(v: Double) = (padT + (haut - v) / (haut - bas) * (h - padT - padB)).toFloat()

        // grille horizontale tous les 0,5 m
        var g = ceil(bas*2)/2
        while (g <= haut) { canvas.drawLine(padL, y(g), w, y(g), pGrille); canvas.drawText("%.1f".format(g), 2*dens, y(g)+4*dens, pTxt); g += 0.5 }

        val path = Path()
        mesures.forEachIndexed { i, m -> if (i == 0) path.moveTo(x(m.t.epochSecond), y(m.h)) else path.lineTo(x(m.t.epochSecond), y(m.h)) }
        val fill = Path(path); fill.lineTo(x(tMax), h - padB); fill.lineTo(x(tMin), h - padB); fill.close()
        canvas.drawPath(fill, pFond)
        canvas.drawPath(path, pLigne)
        canvas.drawLine(padL, y(seuil), w, y(seuil), pSeuil)

        // repères horaires toutes les 6 h
        val fmt = DateTimeFormatter.ofPattern("HH'h'").withZone(PARIS)
        val pas = 6L * 3600L
        // Ticks land on multiples of six hours in epoch time but are labelled in Paris time.
        var t = (tMin / pas + 1) * pas
        while (t < tMax) {
            val lbl = fmt.format(Instant.ofEpochSecond(t))
            canvas.drawText(lbl, x(t) - 10*dens, h - 4*dens, pTxt)
            t += pas
        }
    }
}
