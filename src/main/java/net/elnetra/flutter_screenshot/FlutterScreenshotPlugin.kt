/*
 * Answers "screenshot" calls on a Flutter method channel. The Dart side sends a serialized
 * ScreenshotRequest. The plugin captures the FlutterView's bitmap, crops off the requested insets,
 * and downscales so neither side exceeds the maximum dimension. It then compresses the image as
 * JPEG or PNG and returns a serialized ScreenshotResponse holding the bytes. registerWith binds
 * one handler to the registrar's activity and view, getScreenshot does the image work, and
 * onMethodCall encodes and replies.
 */
package net.elnetra.flutter_screenshot

import android.app.Activity
import android.graphics.Bitmap

import com.google.protobuf.ByteString

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.view.FlutterView

import java.io.ByteArrayOutputStream

import kotlin.jvm.JvmStatic
import kotlin.math.max

import net.elnetra.flutter_screenshot.FlutterScreenshot.ImageType
import net.elnetra.flutter_screenshot.FlutterScreenshot.Insets
import net.elnetra.flutter_screenshot.FlutterScreenshot.ScreenshotRequest
import net.elnetra.flutter_screenshot.FlutterScreenshot.ScreenshotResponse

class FlutterScreenshotPlugin(val activity: Activity, val flutterView: FlutterView) : MethodCallHandler {
  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "flutter_screenshot")
      channel.setMethodCallHandler(
              FlutterScreenshotPlugin(registrar.activity(), registrar.view()))
    }
  }

  fun getScreenshot(insets: Insets, maxDimensionPixels: Double): Bitmap {
    val viewBitmap: Bitmap = flutterView.bitmap
    // Crop only when some inset is nonzero; with all four at zero the view bitmap is used as it
    // is.
    val imageBitmap: Bitmap = if (insets.top == 0 && insets.bottom == 0 && insets.left == 0 &&
            insets.right == 0) {
      viewBitmap
    } else {
      Bitmap.createBitmap(
              viewBitmap,
              insets.left,
              insets.top,
              viewBitmap.width - insets.left - insets.right,
              viewBitmap.height - insets.top - insets.bottom
      )
    }
    // Images within the limit on both sides are returned unscaled.
    if (!(imageBitmap.width > maxDimensionPixels || imageBitmap.height > maxDimensionPixels)) {
      return imageBitmap
    }
    // scale is how many times too large the longer side is; for example, width 3000 with a maximum
    // of 1000 gives 3.0.
    var scale = max(imageBitmap.width, imageBitmap.height) / maxDimensionPixels
    var scaledBitmap = imageBitmap
    // Halve while the image is still at least twice too large, then scale the rest in one step
    while (scale >= 2.0) {
      scaledBitmap =
              Bitmap.createScaledBitmap(
                      scaledBitmap, scaledBitmap.width / 2, scaledBitmap.height / 2, true)
      scale /= 2.0
    }
    // Continuing that example, one halving leaves width 1500 and scale 1.5, so this final step
    // yields width 1000.
    return Bitmap.createScaledBitmap(
            scaledBitmap, (scaledBitmap.width / scale).toInt(),
            (scaledBitmap.height / scale).toInt(), true)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "screenshot") {
      val screenshotRequest: ScreenshotRequest = ScreenshotRequest.parseFrom(call.arguments as ByteArray)

      val imageBitmap: Bitmap = getScreenshot(screenshotRequest.insets, screenshotRequest.maxDimensionPixels)
      val imageStream = ByteArrayOutputStream()

      if (screenshotRequest.imageType == ImageType.JPEG) {
        // A quality between 0.0 and 1.0 is multiplied by 100 and truncated to fit the 0–100 range
        // compress takes; for example, 0.5 gives 50.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, (screenshotRequest.jpegOptions.quality * 100).toInt(), imageStream)
      } else {
        // PNG is lossless, so the quality argument has no effect here.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream)
      }

      val screenshotResponse = ScreenshotResponse.newBuilder()
      screenshotResponse.setImage(ByteString.copyFrom(imageStream.toByteArray()))

      result.success(screenshotResponse.build().toByteArray())
    } else {
      // Any other method name is reported back as not implemented.
      result.notImplemented()
    }
  }
}
