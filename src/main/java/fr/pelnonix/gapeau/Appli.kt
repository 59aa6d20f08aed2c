/*
 * The application: it hands WorkManager its configuration, so that WorkManager.getInstance
 * initialises itself on first use, with no content provider needed to start it.
 */
package fr.pelnonix.gapeau

import android.app.Application
import androidx.work.Configuration

class Appli : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
