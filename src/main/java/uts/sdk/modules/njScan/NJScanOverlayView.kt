/*
 * Draws a camera-scan overlay: a shade outside a rounded frame, corner brackets in the theme
 * color, and a tapered line that sweeps up and down inside a band. NJScanOverlayGeometry.layout
 * supplies the frame and the band from the view size, the content bounds, the density and the scan
 * area. Each setter, and each size change, routes through updateLayout, which rebuilds the cached
 * paths and shaders so that onDraw only translates and paints them. The sweep runs only while
 * attached and while system animations are enabled; with no animator, the line is not drawn.
 */
package uts.sdk.modules.njScan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.max

internal class NJScanOverlayView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0x99000000.toInt()
  }
  private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = dp(3f)
    strokeCap = Paint.Cap.SQUARE
  }
  private val scanPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val scanPath = Path()
  private val glowPath = Path()
  private val frame = RectF()
  private val outsidePath = Path().apply {
    fillType = Path.FillType.EVEN_ODD
  }

  private var themeColor = Color.rgb(76, 217, 100)
  /**
   * When this is "full", onDraw skips the shade and the corners and paints only the scan line.
   */
  private var scanArea = "frame"
  private var contentTop = 0f
  private var contentBottom = 0f
  private var layout = NJScanOverlayGeometry.layout(0f, 0f, 0f, 0f, 0f, scanArea)
  private var lineTravelTop = 0f
  private var lineTravelBottom = 0f
  private var lineProgress = 0f
  private var animator: ValueAnimator? = null

  init {
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  fun setThemeColor(color: Int) {
    themeColor = color
    rebuildScanLineRenderState()
    invalidate()
  }

  fun setScanArea(scanArea: String) {
    if (this.scanArea == scanArea) {
      return
    }
    this.scanArea = scanArea
    updateLayout()
  }

  /**
   * Equal values return early, so repeated calls with unchanged bounds do not rebuild the paths or
   * redraw.
   */
  fun setContentBounds(contentTop: Float, contentBottom: Float) {
    if (this.contentTop == contentTop && this.contentBottom == contentBottom) {
      return
    }
    this.contentTop = contentTop
    this.contentBottom = contentBottom
    updateLayout()
  }

  /**
   * Returns a copy, so callers cannot move the frame that is drawn.
   */
  fun scanFrame(): RectF = RectF(frame)

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    // A content bottom that is unset or still equal to the old height follows the view. For
    // example, old height 1000 with contentBottom 1000 becomes 1200 when the view grows to 1200;
    // an explicit bottom of 900 is kept.
    if (contentBottom == 0f || contentBottom == oldHeight.toFloat()) {
      contentBottom = height.toFloat()
    }
    updateLayout()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (scanArea != "full") {
      outsidePath.reset()
      // Even-odd filling of the full-view rectangle plus the rounded frame paints only the area
      // outside the frame.
      outsidePath.fillType = Path.FillType.EVEN_ODD
      outsidePath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
      outsidePath.addRoundRect(frame, dp(8f), dp(8f), Path.Direction.CW)
      canvas.drawPath(outsidePath, shadePaint)
      cornerPaint.color = themeColor
      drawCorners(canvas)
    }
    if (animator != null) {
      drawTaperedScanLine(canvas)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (animationsEnabled()) {
      startAnimator()
    }
  }

  override fun onDetachedFromWindow() {
    animator?.cancel()
    animator = null
    super.onDetachedFromWindow()
  }

  private fun drawCorners(canvas: Canvas) {
    val size = dp(24f)
    canvas.drawLine(frame.left, frame.top, frame.left + size, frame.top, cornerPaint)
    canvas.drawLine(frame.left, frame.top, frame.left, frame.top + size, cornerPaint)
    canvas.drawLine(frame.right, frame.top, frame.right - size, frame.top, cornerPaint)
    canvas.drawLine(frame.right, frame.top, frame.right, frame.top + size, cornerPaint)
    canvas.drawLine(frame.left, frame.bottom, frame.left + size, frame.bottom, cornerPaint)
    canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - size, cornerPaint)
    canvas.drawLine(frame.right, frame.bottom, frame.right - size, frame.bottom, cornerPaint)
    canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - size, cornerPaint)
  }

  private fun drawTaperedScanLine(canvas: Canvas) {
    // Same degenerate-band guard as in rebuildScanLineRenderState, where the paths are left empty
    // in this case.
    if (layout.lineRight <= layout.lineLeft || lineTravelBottom < lineTravelTop) {
      return
    }
    // The paths are built around y = 0, so translating by the interpolated y positions them.
    // Progress 0.5 over a travel range of 10 to 90 gives y = 50.
    val y = lineTravelTop + (lineTravelBottom - lineTravelTop) * lineProgress
    canvas.save()
    canvas.translate(0f, y)
    canvas.drawPath(glowPath, glowPaint)
    canvas.drawPath(scanPath, scanPaint)
    canvas.restore()
  }

  private fun rebuildScanLineRenderState() {
    val left = layout.lineLeft
    val right = layout.lineRight
    // The inset is at most 5dp and at most half the band. With density 2 and a 100px band, the
    // inset is 10px, the travel range is 10 to 90 and the line is 4px thick.
    val lineInset = minOf(dp(5f), max(0f, layout.lineBottom - layout.lineTop) / 2f)
    lineTravelTop = layout.lineTop + lineInset
    lineTravelBottom = layout.lineBottom - lineInset
    val lineHeight = minOf(dp(2f), lineInset * 2f)
    scanPath.reset()
    glowPath.reset()
    scanPaint.shader = null
    glowPaint.shader = null
    if (right <= left || lineTravelBottom < lineTravelTop) {
      return
    }
    // The color is transparent at both ends and solid between 25% and 75% of the width, which
    // fades the line into its pointed tips.
    val colors = intArrayOf(0, themeColor, themeColor, 0)
    val positions = floatArrayOf(0f, 0.25f, 0.75f, 1f)
    scanPaint.shader = LinearGradient(left, 0f, right, 0f, colors, positions, Shader.TileMode.CLAMP)
    // The glow keeps 24% of the theme alpha; an opaque theme color (alpha 255) gives glow alpha
    // 61.
    val glowColor = Color.argb(
      (Color.alpha(themeColor) * 0.24f).toInt(),
      Color.red(themeColor),
      Color.green(themeColor),
      Color.blue(themeColor)
    )
    glowPaint.shader = LinearGradient(
      left,
      0f,
      right,
      0f,
      intArrayOf(0, glowColor, glowColor, 0),
      positions,
      Shader.TileMode.CLAMP
    )
    buildTaperedPath(glowPath, left, right, 0f, lineInset * 2f)
    buildTaperedPath(scanPath, left, right, 0f, lineHeight)
  }

  private fun buildTaperedPath(
    path: Path,
    left: Float,
    right: Float,
    centerY: Float,
    thickness: Float
  ) {
    val halfHeight = thickness / 2f
    // Each tip is at most 18dp long and at most half the width, so the two slanted ends never
    // cross.
    val tipWidth = minOf(dp(18f), (right - left) / 2f)
    path.moveTo(left, centerY)
    path.lineTo(left + tipWidth, centerY - halfHeight)
    path.lineTo(right - tipWidth, centerY - halfHeight)
    path.lineTo(right, centerY)
    path.lineTo(right - tipWidth, centerY + halfHeight)
    path.lineTo(left + tipWidth, centerY + halfHeight)
    path.close()
  }

  private fun updateLayout() {
    layout = NJScanOverlayGeometry.layout(
      width.toFloat(),
      height.toFloat(),
      contentTop,
      contentBottom,
      resources.displayMetrics.density,
      scanArea
    )
    frame.set(layout.frame.left, layout.frame.top, layout.frame.right, layout.frame.bottom)
    // The scan-line paths depend on the band in the new layout, so they are rebuilt after every
    // layout change.
    rebuildScanLineRenderState()
    invalidate()
  }

  private fun startAnimator() {
    animator?.cancel()
    // In REVERSE mode the line moves down over 1800 ms, moves back up, and repeats until it is
    // cancelled in onDetachedFromWindow.
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1800
      repeatCount = ValueAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
      interpolator = LinearInterpolator()
      addUpdateListener {
        lineProgress = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  private fun animationsEnabled(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return ValueAnimator.areAnimatorsEnabled()
    }
    // Before API 26, animations count as disabled only when the animator duration scale is 0.
    return Settings.Global.getFloat(
      context.contentResolver,
      Settings.Global.ANIMATOR_DURATION_SCALE,
      1f
    ) != 0f
  }

  private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
