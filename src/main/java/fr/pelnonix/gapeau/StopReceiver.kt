/*
 * Dismisses the notification whose id comes in the intent extra "id", or the flood alert's id,
 * ID_CRUE, when the extra is absent.
 */
package fr.pelnonix.gapeau

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StopReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        ctx.getSystemService(NotificationManager::class.java)
            .cancel(i.getIntExtra("id", Notif.ID_CRUE))
    }
}
