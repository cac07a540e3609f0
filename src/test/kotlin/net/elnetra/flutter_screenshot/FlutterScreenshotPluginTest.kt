/*
 * Tests a screenshot plugin by running it against a Robolectric activity and the stubbed channel
 * classes, not a real Flutter engine. `start` lays out a yellow `TextView` inside a `FlutterView`
 * at a fixed size and registers the plugin. `call` then sends a protobuf `ScreenshotRequest`
 * through the handler stored under "flutter_screenshot" and unwraps the image bytes.
 * `ScreenshotExample` takes its inputs from system properties. The plugin tests compare each
 * answer with bitmaps taken straight from the view.
 */
package net.elnetra.flutter_screenshot

import android.app.Activity
import android.graphics.*
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import com.google.protobuf.*
import io.flutter.plugin.common.*
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.view.FlutterView
import java.io.File
import net.elnetra.flutter_screenshot.FlutterScreenshot.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

// The host's part: shows [text] in a FlutterView and registers the plugin.
fun start(text: String, width: Int, height: Int): Registrar {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val view = FlutterView(activity)
  view.addView(TextView(activity).apply { this.text = text; setBackgroundColor(Color.YELLOW) })
  activity.setContentView(view, LayoutParams(width, height))
  // Runs pending main-looper work so the view is laid out at width by height before any capture;
  // otherwise its size could still be zero.
  org.robolectric.shadows.ShadowLooper.idleMainLooper()
  val messenger = BinaryMessenger()
  return Registrar({ activity }, { messenger }, { view }).also { FlutterScreenshotPlugin.registerWith(it) }
}

fun call(registrar: Registrar, method: String, request: ScreenshotRequest): Any {
  // Stays as this string unless `success` replaces it, so callers tell an unimplemented method by
  // comparing with "notImplemented".
  var answer: Any = "notImplemented"
  registrar.messenger()["flutter_screenshot"]!!.onMethodCall(MethodCall(method, request.toByteArray()),
          object : MethodChannel.Result {
    // The reply is a serialized `ScreenshotResponse`; only its image bytes are returned.
    override fun success(value: Any?) { answer = ScreenshotResponse.parseFrom(value as ByteArray).image }
    override fun notImplemented() {}
  })
  return answer
}

@RunWith(RobolectricTestRunner::class)
class ScreenshotExample {
  @Test
  fun run() {
    val answer = call(start(System.getProperty("text"), Integer.getInteger("width"), Integer.getInteger("height")),
            System.getProperty("method", "screenshot"), TextFormat.parse(System.getProperty("request"), ScreenshotRequest::class.java))
    // Anything other than image bytes means the method was not handled.
    if (answer !is ByteString) return println("answered $answer")
    File(System.getProperty("out")).writeBytes(answer.toByteArray())
    println("wrote ${answer.size()} bytes")
  }
}

@RunWith(RobolectricTestRunner::class)
class FlutterScreenshotPluginTest {
  /**
   * JUnit builds a fresh instance per test, so each test gets a new host and request builder.
   */
  private val host = start("Hi", 41, 30)
  /**
   * 41 equals the view's larger side, so the default request needs no scaling.
   */
  private val request = ScreenshotRequest.newBuilder().setMaxDimensionPixels(41.0)

  private fun image() = call(host, "screenshot", request.build()) as ByteString

  private fun bitmap() = BitmapFactory.decodeStream(image().newInput())

  @Test
  fun registers() =
          assertSame(host.activity(), (host.messenger()["flutter_screenshot"] as FlutterScreenshotPlugin).activity)

  @Test
  fun answersPng() = assertTrue(bitmap().sameAs(host.view().bitmap))

  @Test
  fun cropsInsets() {
    request.insetsBuilder.setTop(1).setBottom(2).setLeft(3).setRight(4)
    // The crop starts at x=3, y=1 and is 41-3-4=34 wide and 30-1-2=27 high.
    assertTrue(bitmap().sameAs(Bitmap.createBitmap(host.view().bitmap, 3, 1, 34, 27)))
  }

  @Test
  fun scalesDown() {
    request.setMaxDimensionPixels(15.0)
    val scaled = bitmap()
    // The larger side must fit within 15 pixels while keeping about the 41:30 ratio.
    assertEquals("14x10", "${scaled.width}x${scaled.height}")
  }

  @Test
  fun encodesJpeg() {
    request.setImageType(ImageType.JPEG).jpegOptionsBuilder.setQuality(0.85)
    // Quality 0.85 corresponds to 85 here, and the plugin's bytes must match this encoding
    // exactly.
    val jpeg = ByteString.newOutput().also { host.view().bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    assertEquals(jpeg.toByteString(), image())
  }

  @Test
  fun answersNotImplemented() = assertEquals("notImplemented", call(host, "other", request.build()))
}
