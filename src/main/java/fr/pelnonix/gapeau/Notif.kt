/*
 * Builds and posts flood notifications on two channels: a loud alarm channel with alarm sound,
 * vibration and public lock-screen content, and a default information channel. envoyer recreates
 * the channels before each post and makes a tap open MainActivity. Alarm posts also add a stop
 * action sent to StopReceiver and ring repeatedly.
 */
package fr.pelnonix.gapeau

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

object Notif {
    const val CANAL_ALARME = "alarme_crue"
    const val CANAL_INFO = "info_crue"
    /**
     * Fixed ids: posting again with the same id replaces the earlier notification of that kind.
     */
    const val ID_CRUE = 1
    const val ID_PLUIE = 2
    const val ID_INFO = 3

    /**
     * Android keeps a channel's sound and importance once it is created, so changes here reach
     * only channels not yet created.
     */
    fun creerCanaux(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Canal "alarme" : son d'alarme, priorité haute, vibration
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val canalAlarme = NotificationChannel(CANAL_ALARME, "Alarme crue", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Sonnerie forte quand le seuil est dépassé"
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), attrs)
            // No delay, then three 800 ms pulses with 400 ms gaps.
            enableVibration(true); vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val canalInfo = NotificationChannel(CANAL_INFO, "Informations", NotificationManager.IMPORTANCE_DEFAULT)
        nm.createNotificationChannels(listOf(canalAlarme, canalInfo))
    }

    fun envoyer(ctx: Context, id: Int, titre: String, texte: String, avecSon: Boolean) {
        creerCanaux(ctx)
        val ouvrir = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = Notification.Builder(ctx, if (avecSon) CANAL_ALARME else CANAL_INFO)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titre)
            .setContentText(texte.lineSequence().first())
            .setStyle(Notification.BigTextStyle().bigText(texte))
            .setContentIntent(ouvrir).setAutoCancel(true)
        if (avecSon) {
            // Using id as the request code keeps each alarm's stop intent separate instead of
            // overwriting one another.
            val stop = PendingIntent.getBroadcast(ctx, id, Intent(ctx, StopReceiver::class.java).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.setCategory(Notification.CATEGORY_ALARM)
             .setColor(0xFFD7263D.toInt())
             .addAction(Notification.Action.Builder(null, "Arrêter la sonnerie", stop).build())
        }
        val n = b.build()
        if (avecSon) n.flags = n.flags or Notification.FLAG_INSISTENT  // sonnerie répétée jusqu'à l'arrêt
        try { ctx.getSystemService(NotificationManager::class.java).notify(id, n) } catch (_: SecurityException) {}
    }
}
