// Stand-in for Flutter's embedding (not rebuilt): a view whose bitmap is what it draws.
package io.flutter.view

import android.content.Context
import android.graphics.*
import android.widget.FrameLayout

class FlutterView(context: Context) : FrameLayout(context) {
  /**
   * Draws child views; Flutter's `getBitmap` returns its rendered frame instead.
   */
  val bitmap get() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
}
