/*
 * Schedules one named periodic check every 15 minutes, only while a network connection is
 * available, and cancels it by that same name. demarrer and arreter must both use NOM for the
 * cancel to reach the scheduled job.
 */
package fr.pelnonix.gapeau

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Planif {

    private const val NOM = "verif_gapeau"

    fun demarrer(ctx: Context) {
        val requete = PeriodicWorkRequestBuilder<VerifWorker>(
            15, TimeUnit.MINUTES,     // fréquence
        )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps an already scheduled job under NOM and applies the new settings, so calling
        // demarrer again does not add a second job.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NOM, ExistingPeriodicWorkPolicy.UPDATE, requete,
        )
    }

    fun arreter(ctx: Context): Operation {
        return WorkManager.getInstance(ctx).cancelUniqueWork(NOM)
    }
}
