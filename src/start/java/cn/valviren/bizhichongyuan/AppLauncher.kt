/*
 * run first saves the -Dprefs values, starts UpdateServer and publishes its address as a system
 * property. It then launches MainActivity with the Compose clock under manual control. Each step
 * pairs one tap with advance(), which alternates Compose time, the main looper and short real
 * sleeps. It then calls dump(), which reads the semantics tree, classic views, started intents,
 * new toasts and the app's log lines, and writes a screenshot. logsShown and lastToast carry over
 * between dumps, so each step prints only what is new.
 */
package cn.valviren.bizhichongyuan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.core.prefs.AppSettings
import cn.valviren.bizhichongyuan.stubs.UpdateServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine: launches MainActivity under Robolectric (the host), taps the
 * texts given in -Dtaps in turn and, for the first screen and after each tap, prints the texts on
 * screen, the activity intents started, the latest toast and the app's log lines, and saves a PNG
 * of the screen under target/screens. -Dprefs=key=value,… is saved through AppSettings first.
 * The update-server stand-in serves -Dupdate.files (default stubs/update-server/files) and the
 * setting bizhichongyuan.update.base points the app at it.
 *
 *   mvn -q test -Dtest=AppLauncher -Dtaps=同意并继续,设置,返回
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class AppLauncher {
    /**
     * An empty rule creates no activity of its own; it reaches the composition of the activity
     * that ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Number of log entries already printed; each dump prints only entries after this index and
     * then moves it to the end.
     */
    private var logsShown = 0
    /**
     * getTextOfLatestToast keeps returning the same toast, so the last printed text is remembered
     * and each toast is printed once.
     */
    private var lastToast: CharSequence? = null

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Parts without '=' are dropped, and both sides are trimmed. For example "fontScale=1.3,
        // powerSave=true" gives fontScale→1.3 and powerSave→true, and a value that itself contains
        // '=' keeps everything after the first one.
        val pairs = System.getProperty("prefs").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        // Prefs must be saved before launch because MainActivity loads them once in onCreate.
        if (pairs.isNotEmpty()) AppSettings.save(app, applyPrefs(AppSettings.load(app), pairs))
        val server = UpdateServer.start(File(System.getProperty("update.files", "stubs/update-server/files")))
        // Set before the activity starts, so its startup update check reaches this server.
        System.setProperty("bizhichongyuan.update.base", server.baseUrl())
        println("update server: ${server.baseUrl()}")
        // With autoAdvance off, the start's endless animations cannot keep the rule waiting; app
        // time moves only inside advance().
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            // onActivity hands over the live instance on the main thread; it is kept for every
            // later dump.
            scenario.onActivity { activity = it }
            advance()
            dump(activity, 0, "start")
            // Blank entries are dropped, and each tap targets the first node whose text equals the
            // entry exactly.
            System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { i, text ->
                    val node = rule.onAllNodesWithText(text).onFirst()
                    // Scrolling first lets nodes below the fold of the scrolling home column be
                    // clicked. A node with no scrollable parent throws, and that failure is
                    // ignored.
                    runCatching { node.performScrollTo() }
                    node.performClick()
                    advance()
                    dump(activity, i + 1, text)
                }
        }
        server.stop()
    }

    /**
     * Each entry is folded onto the loaded prefs with copy. An unknown key fails the run, and so
     * does a bad number: darkMode=x throws NumberFormatException. Booleans never fail, so
     * powerSave=yes simply becomes false.
     */
    private fun applyPrefs(p: cn.valviren.bizhichongyuan.core.prefs.AppPrefs, kv: Map<String, String>) =
        kv.entries.fold(p) { acc, (k, v) ->
            when (k) {
                "fontScale" -> acc.copy(fontScale = v.toFloat())
                "darkMode" -> acc.copy(darkMode = v.toInt())
                "themeModeId" -> acc.copy(themeModeId = v)
                "selectedThemeId" -> acc.copy(selectedThemeId = v)
                "powerSave" -> acc.copy(powerSave = v.toBoolean())
                "bgmEnabled" -> acc.copy(bgmEnabled = v.toBoolean())
                "sfxEnabled" -> acc.copy(sfxEnabled = v.toBoolean())
                "hintSoundEnabled" -> acc.copy(hintSoundEnabled = v.toBoolean())
                else -> error("unknown pref $k")
            }
        }

    /** App time moves on a few seconds; background work (update check, downloads) gets real time. */
    private fun advance() {
        // 30 rounds of 100 ms give three seconds of app time. The 20 ms real sleep in each round
        // lets background threads finish network or file work between looper idles.
        repeat(30) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun dump(activity: Activity, step: Int, label: String) {
        println("==== [$step] $label")
        // atLeastOneRootRequired=false lets a dump succeed when no Compose root is left, for
        // example after exit finished the activity.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .flatMap { collectTexts(it) }
        println("screen texts: " + texts.joinToString(" | "))
        if (activity.isFinishing) println("activity: finishing")
        val views = mutableListOf<String>()
        // Classic views are scanned too, because some text on screen, such as ad views, sits
        // outside Compose.
        collectViewTexts(activity.window.decorView, views)
        if (views.isNotEmpty()) println("view texts: " + views.joinToString(" | "))
        val shadowApp = shadowOf(activity.application)
        val shadowActivity = shadowOf(activity)
        // Both queues are drained until each returns null; taking an intent removes it, so each
        // one is printed once.
        generateSequence { shadowActivity.nextStartedActivity ?: shadowApp.nextStartedActivity }.forEach {
            println("intent: action=${it.action} data=${it.data} type=${it.type} component=${it.component?.flattenToShortString()} extras=${it.extras?.let { b -> b.keySet().associateWith { k -> b.get(k) } }}")
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
        val logs = ShadowLog.getLogs()
        // Only the app's own tags are printed: any tag starting with BZCY, plus BzcyUpdate and
        // SoundCore.
        logs.drop(logsShown).filter { it.tag.startsWith("BZCY") || it.tag == "BzcyUpdate" || it.tag == "SoundCore" }
            .forEach { println("log ${it.tag}: ${it.msg}") }
        logsShown = logs.size
        // Every character that is not a letter or digit becomes an underscore: step 2 with label
        // "a b" is saved as 02-a_b.png.
        val png = File("target/screens/%02d-%s.png".format(step, label.replace(Regex("[^\\p{L}\\p{N}]"), "_")))
        png.parentFile.mkdirs()
        png.outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.path}")
    }

    private fun collectTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collectTexts(it) }

    private fun collectViewTexts(view: View, out: MutableList<String>) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectViewTexts(view.getChildAt(i), out)
    }

    /** The window drawn onto a bitmap, with a showing dialog's window drawn centred over it. */
    private fun screenshot(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing while the window is not yet laid out
        // and reports zero size.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        // A dialog has its own window, which decorView.draw does not include, so the latest
        // showing dialog is drawn centred on top. A 300 px wide dialog over a 1080 px root is
        // shifted 390 px right.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        return bmp
    }
}
