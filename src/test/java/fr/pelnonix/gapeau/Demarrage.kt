/*
 * The app's start here, where Robolectric is its host: `mvn test -Dtest=Demarrage` runs the
 * stand-in servers fed from stubs/, launches MainActivity, waits for its loads, prints the texts
 * that the screen shows and writes a picture of the whole screen to target/ecran.png.
 */
package fr.pelnonix.gapeau

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class Demarrage {
    @Test fun demarrer() {
        Banc.pret().charger(File("stubs"), STATION)
        val racine = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        fun textes() = Banc.vues(racine).filterIsInstance<TextView>().map { it.text.toString() }
        Banc.attendre { "Chargement…" !in textes() }
        textes().forEach(::println)
        val image = Bitmap.createBitmap(racine.width, racine.height, Bitmap.Config.ARGB_8888)
        racine.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran : target/ecran.png")
    }
}
