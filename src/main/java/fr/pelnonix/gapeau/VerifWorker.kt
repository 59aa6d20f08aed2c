/*
 * Runs one check per WorkManager invocation; any exception, including the one thrown for missing
 * data, returns retry so the linear backoff applies.
 */
package fr.pelnonix.gapeau

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class VerifWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result = try {
        Verif.executer(applicationContext)
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }
}
