// The device, the host app and Android for the liveness SDK's script (examples/liveness.script);
// DartSideDriver hands it the commands it does not know. It starts sessions itself, through the SDK's
// JalleLor.startSession as the identity SDK's face scan does (examples/face.script), with its own token and
// client options (the timeout). One a line:
//   liveness-device                        the device has motion sensors (small changing readings, as held in a
//                                          hand, to the listeners registered) and the camera permission
//   liveness-debuggable                    the app is debuggable (the capture screen shows its debug overlay switch)
//   liveness-scene <image>...              the camera films these images (PNG/JPEG, relative to the script)
//   liveness-server <LA|GPA> <frames> [normal|error|silent]   the streaming server stand-in; what it receives is printed
//                                          (also the identity SDK's setting ixrerex.liveness.url)
//   liveness-start [timeout seconds]       the app starts a session; each state it reports is printed
//   liveness-wait                          until the session ends (the capture screen: "screen", LivenessScreenHost)
//   liveness-cancel                        the app cancels the running session
//   liveness-level <android.util.Log priority>   SessionController.setLevel
import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.cameray.CameraProvider
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.session2.SessionController
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import servers.LivenessStreamingServer

object LivenessHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: LivenessStreamingServer? = null
    private var url = ""
    private var session: JalleLor.Session? = null

    init {
        // Every state the SDK reports, as it reports it.
        CoroutineScope(Dispatchers.Default).launch {
            JalleLor.sessionState.filterNotNull().collect { printState(it.state) }
        }
    }

    @JvmStatic
    fun command(line: String, base: File, activity: Activity?, dart: DartExecutor?): Boolean {
        val w = line.split(Regex("\\s+"))
        when (w[0]) {
            "liveness-device" -> {
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
                val sensors = app.getSystemService(SensorManager::class.java)
                val added = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                    Sensor.TYPE_ROTATION_VECTOR).map { type ->
                    ShadowSensor.newInstance(type).also { shadowOf(it).setName("motion sensor $type"); shadowOf(sensors).addSensor(it) }
                }
                // Held in a hand, the phone sways a little: 50 readings a second per sensor (gravity along y).
                thread(isDaemon = true) {
                    while (true) {
                        Thread.sleep(20)
                        val t = System.nanoTime() / 1e9f
                        for (sensor in added) try {
                            val g = if (sensor.type == Sensor.TYPE_ACCELEROMETER || sensor.type == Sensor.TYPE_GRAVITY) 9.81f else 0f
                            val values = floatArrayOf(0.1f * sin(t), g + 0.1f * cos(t), 0.05f * sin(2 * t))
                            shadowOf(sensors).sendSensorEventToListeners(
                                SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build(), sensor)
                        } catch (_: ConcurrentModificationException) {
                            // the SDK registered or removed a listener meanwhile: this reading is lost
                        }
                    }
                }
            }
            "liveness-debuggable" -> app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            "liveness-scene" -> {
                CameraProvider.scene.clear()
                w.drop(1).forEach { CameraProvider.scene.add(image(File(base, it))) }
            }
            "liveness-server" -> {
                server?.close()
                val type = if (w[1] == "GPA") "GENUINE_PRESENCE_ASSURANCE" else "LIVENESS"
                server = LivenessStreamingServer(type, w[2].toInt(), w.getOrElse(3) { "normal" }).apply {
                    onReceived = { println("  server got $it") }
                    url = start()
                }
                // the identity SDK's face scan reaches the streaming server through this setting
                System.setProperty("ixrerex.liveness.url", url)
            }
            "liveness-start" -> {
                val options = ClientOptions(networkOptions = ClientOptions.NetworkOptions(w.getOrElse(1) { "10" }.toLong()))
                val started = JalleLor.startSession(app, url, "token-" + System.nanoTime(), options)
                if (started.isActive) session = started
            }
            "liveness-cancel" -> session?.cancel()
            "liveness-level" -> {
                SessionController.setLevel(w[1].toInt())
                println("  the SDK logs from priority ${w[1]} on")
            }
            "liveness-wait" -> {
                val end = System.currentTimeMillis() + 60_000
                while (session?.isActive == true && System.currentTimeMillis() < end) tick()
                repeat(10) { tick() }
            }
            else -> return false
        }
        return true
    }

    /** Lets the SDK's threads work for a moment, the main looper's clock going with them. */
    private fun tick() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun printState(state: JalleLorState) = println("  state " + when (state) {
        is JalleLorState.Processing -> "Processing ${"%.2f".format(state.progress)} \"${state.header}\""
        is JalleLorState.Failure -> "Failure ${state.result.reason}"
        is JalleLorState.Error -> "Error ${state.exception.javaClass.simpleName}: ${state.exception.reason}"
        is JalleLorState.Success -> "Success (selfie ${if (state.result.frame != null) "taken" else "none"})"
        else -> state.toString()
    })

    private fun image(file: File): Bitmap {
        val image = ImageIO.read(file)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
    }
}
