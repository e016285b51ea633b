// Stand-in for an Android TV device, hosted by Robolectric: it starts the stand-in server
// (StubServer) and the app from its launcher, does the system's part (launching the activities
// and services that the app starts, destroying the ones that finish, the VPN consent, the home
// screen) and plays the user's remote from a command file. Started by stubs/run; tests drive it
// the same way.
package stubs

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.norroro.android.MyApplication
import com.norroro.android.tv.SplashActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class Device {

    private enum class State { RESUMED, PAUSED, STOPPED }

    private class Screen(val controller: ActivityController<out Activity>, var state: State) {
        val activity: Activity get() = controller.get()
    }

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication
    private val screens = ArrayList<Screen>()
    private val services = ArrayList<ServiceController<out Service>>()
    var atHome = false
        private set

    val topActivity: Activity? get() = if (atHome) null else screens.lastOrNull()?.activity

    /**
     * A TV (or a phone) made by Amazon, with a validated network; then the launcher starts the app.
     */
    fun boot(phone: Boolean = false) {
        server()
        if (!phone) {
            shadowOf(app.getSystemService(UiModeManager::class.java)!!)
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        ShadowBuild.setManufacturer("Amazon")
        ShadowVpnService.setPrepareResult(Intent())
        network(on = true, validated = true)
        launch(launcherIntent())
        settle()
    }

    private fun launcherIntent() =
        Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity::class.java).addCategory(Intent.CATEGORY_LAUNCHER)

    // `network off`: no active network; `internet off`: the network stays, no longer validated
    fun network(on: Boolean, validated: Boolean = on) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setDefaultNetworkActive(on)
        if (on) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }

    /**
     * Runs what is due on the main looper and does the system's part, until nothing more happens.
     */
    fun settle() {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!systemPart()) return
        }
    }

    /**
     * Lets the time pass: network callbacks, coroutines and timers run meanwhile.
     */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    private fun systemPart(): Boolean {
        var changed = false
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            changed = true
            launch(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            changed = true
            val running = services.firstOrNull { it.get().javaClass.name == intent.component?.className }
            if (running != null) {
                running.withIntent(intent).startCommand(0, 2)
            } else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                services += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            }
        }
        for (service in services.toList()) {
            if (shadowOf(service.get()).isStoppedBySelf) {
                changed = true
                services.remove(service)
                service.destroy()
            }
        }
        for (screen in screens.toList()) {
            if (screen.activity.isFinishing) {
                changed = true
                val wasTop = screen === screens.last()
                if (screen.state == State.RESUMED) screen.controller.pause()
                if (screen.state != State.STOPPED) screen.controller.stop()
                screen.controller.destroy()
                screens.remove(screen)
                if (wasTop && !atHome) screens.lastOrNull()?.let { resume(it) }
            }
        }
        return changed
    }

    private fun resume(screen: Screen) {
        if (screen.state == State.STOPPED) screen.controller.restart()
        if (screen.state != State.RESUMED) screen.controller.resume()
        screen.state = State.RESUMED
    }

    private fun pauseTop(stop: Boolean) {
        val top = screens.lastOrNull() ?: return
        if (top.state == State.RESUMED) {
            top.controller.pause()
            top.state = State.PAUSED
        }
        if (stop && top.state == State.PAUSED) {
            top.controller.stop()
            top.state = State.STOPPED
        }
    }

    /**
     * Every started activity is pushed as a new screen, and intent flags such as clearing the task
     * are ignored, whereas Android applies them.
     */
    private fun launch(intent: Intent) {
        when {
            intent.hasCategory(Intent.CATEGORY_HOME) -> home()
            intent.component == null && intent.action == null -> consent(intent)
            else -> {
                val previous = screens.lastOrNull()
                pauseTop(stop = false)
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val controller = Robolectric.buildActivity(cls, intent)
                screens += Screen(controller, State.RESUMED)
                atHome = false
                controller.setup()
                if (previous != null && previous.state == State.PAUSED) {
                    previous.controller.stop()
                    previous.state = State.STOPPED
                }
            }
        }
    }

    // The system's VPN consent screen: the user grants it
    private fun consent(intent: Intent) {
        // Consent is always granted and its result delivered at once. On a device the user may
        // refuse it, and the activity then gets a cancelled result.
        println("(VPN consent: granted)")
        ShadowVpnService.setPrepareResult(null)
        val top = screens.last().activity
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null)
    }

    fun home() {
        pauseTop(stop = true)
        atHome = true
    }

    // Back to the app: its last activity, or the launcher activity when none is left
    fun open() {
        val top = screens.lastOrNull()
        atHome = false
        if (top == null) launch(launcherIntent()) else resume(top)
        settle()
    }

    /**
     * The app's process ends and starts again from the launcher; stored data stays. Activities and
     * services are destroyed, the receivers the app registered are removed and MyApplication's
     * onCreate builds its state anew.
     */
    fun restart() {
        // Unlike a real process death, the JVM keeps running: the same application object gets
        // onCreate again and static fields keep their values, and only hotArticle is cleared by
        // hand.
        powerOff()
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.distinct().forEach { app.unregisterReceiver(it) }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
        app.hotArticle = null
        app.onCreate()
        atHome = false
        launch(launcherIntent())
        settle()
    }

    /** Destroys every activity and service of the app */
    fun powerOff() {
        for (screen in screens.reversed()) {
            if (screen.state == State.RESUMED) screen.controller.pause()
            if (screen.state != State.STOPPED) screen.controller.stop()
            screen.controller.destroy()
        }
        screens.clear()
        services.forEach { it.destroy() }
        services.clear()
    }

    /** The dialogs that the top activity shows, the last on top */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs()
        .filter { it.isShowing && topActivity != null && owner(it.context) === topActivity }

    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun root(): View? = dialogs().lastOrNull()?.window?.decorView ?: topActivity?.window?.decorView

    fun find(idOrText: String, root: View? = root()): View? {
        if (root == null || root.visibility != View.VISIBLE) return null
        if (idName(root) == idOrText || (root is TextView && root.text.toString() == idOrText)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(idOrText, root.getChildAt(i))?.let { return it }
        }
        return null
    }

    fun type(id: String, text: String) {
        (find(id) as EditText).setText(text)
        settle()
    }

    fun click(idOrText: String) {
        val view = find(idOrText) ?: throw IllegalArgumentException("nothing to click: $idOrText")
        if (!view.isEnabled) {
            println("($idOrText is disabled)")
            return
        }
        view.performClick()
        settle()
    }

    // The n-th row (from 1) of the list on screen
    fun pick(n: Int) {
        val list = findList(topActivity?.window?.decorView) ?: throw IllegalArgumentException("no list on screen")
        // The row passed to the click is a fresh view from the adapter, not the one shown, unlike
        // a real tap.
        list.performItemClick(list.adapter.getView(n - 1, null, list), n - 1, list.adapter.getItemId(n - 1))
        settle()
    }

    private fun findList(view: View?): ListView? = when {
        view == null || view.visibility != View.VISIBLE -> null
        view is ListView -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    fun back() {
        val dialog = dialogs().lastOrNull()
        // Back on an activity calls onBackPressed directly instead of sending a key event, so
        // views that handle the Back key themselves never see it.
        if (dialog != null) dialog.cancel() else topActivity?.onBackPressed()
        settle()
    }

    private fun idName(view: View): String? = if (view.id == View.NO_ID) null else try {
        view.resources.getResourceEntryName(view.id)
    } catch (e: Exception) {
        null
    }

    /** What the screen shows: `== <activity>`, a line a view with an id or a text, then the dialogs */
    fun screen(): String {
        val out = StringBuilder()
        val top = topActivity
        out.append("== ").append(if (top == null) "HOME" else top.javaClass.simpleName).append('\n')
        if (top != null) describe(top.window.decorView, out)
        for (dialog in dialogs()) {
            out.append("-- dialog --\n")
            describe(dialog.window!!.decorView, out)
        }
        return out.toString()
    }

    private fun describe(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        val id = idName(view)
        val own = view.id != View.NO_ID && view.resources.getResourcePackageName(view.id) == app.packageName
        val disabled = if (view is Button && !view.isEnabled) " (disabled)" else ""
        when {
            view is EditText -> out.append("${id ?: "-"}: ${if (view.inputType and 0x80 != 0) "*".repeat(view.text.length) else view.text}\n")
            view is TextView && view.text.isNotBlank() ->
                out.append("${id ?: "-"}: ${view.text.trim().replace(Regex("\\s*\n\\s*"), " / ")}$disabled\n")
            view is ImageView && own -> out.append("$id: ${drawableName(view)}\n")
            view is ListView -> {
                out.append("$id:\n")
                for (i in 0 until (view.adapter?.count ?: 0)) {
                    val row = StringBuilder()
                    describe(view.adapter.getView(i, null, view), row)
                    out.append("  [${i + 1}] ").append(row.lines().filter { it.isNotBlank() }.joinToString(" | ")).append('\n')
                }
                return
            }
            own && view !is TextView -> out.append("$id\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }

    private fun drawableName(view: ImageView): String {
        val drawable = view.drawable ?: return "(none)"
        val resId = shadowOf(drawable).createdFromResId
        return if (resId == 0) "(image)" else view.resources.getResourceEntryName(resId)
    }

    /** Runs one command line; false when it is not a command */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when (words[0]) {
            "type" -> type(words[1], words.getOrElse(2) { "" })
            "click" -> click(line.trim().substringAfter(' ').trim())
            "pick" -> pick(words[1].toInt())
            "back" -> back()
            "home" -> { home(); settle() }
            "open" -> open()
            "wait" -> wait(words[1].toDouble())
            "network" -> { network(words[1] == "on"); settle() }
            "internet" -> { network(on = true, validated = words[1] == "on"); settle() }
            "restart" -> restart()
            "screen" -> {}
            else -> throw IllegalArgumentException("unknown command: $line")
        }
    }

    @Test
    fun run() {
        val commands = File(System.getProperty("norroro.commands") ?: return)
        boot(phone = System.getProperty("norroro.phone") == "true")
        print(screen())
        for (raw in commands.readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            println("\n> $line")
            try {
                command(line)
            } catch (e: Throwable) {
                println("!! ${e.javaClass.name}: ${e.message}")
                if (e !is IllegalArgumentException) e.printStackTrace(System.out)
            }
            print(screen())
        }
    }

    companion object {
        private var stubServer: StubServer? = null

        /** The stand-in server, started once per JVM on 127.0.0.1:443 */
        fun server(): StubServer = stubServer ?: StubServer(
            File(System.getProperty("norroro.data") ?: "stubs/data.json"),
            File("target/stub-server.p12")
        ).also { stubServer = it }

        /** stubs/run: <commands> [--phone] [--data <file>] */
        @JvmStatic
        fun main(args: Array<String>) {
            // Retrofit, like on a device, then delivers its callbacks on the main thread
            System.setProperty("java.vm.name", "Dalvik")
            System.setProperty("norroro.commands", args[0])
            if ("--phone" in args) System.setProperty("norroro.phone", "true")
            if ("--data" in args) System.setProperty("norroro.data", args[args.indexOf("--data") + 1])
            val result = JUnitCore().run(Device::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
