/*
 * Runs a barcode scanning screen that feeds CameraX back-camera frames, or one image picked from
 * the system gallery, through an ML Kit BarcodeScanner and hands accepted candidates to
 * NJScanNative. onCreate attaches to NJScanNative for the config and owner id. Every recognition
 * first acquires a session lease from NJScanNative and then a local admission from the task
 * ledger, and finishInference releases both. Camera binds, analyzer callbacks and torch commands
 * carry generation counters or tokens, so async results that arrive after stopCamera, pause or a
 * rebind are dropped. Teardown closes the scanner through the ledger and calls finish only after
 * the ledger drains and NJScanNative reports no active inference.
 */
package uts.sdk.modules.njScan

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Size
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NJScan 扫码页面：相机实时识别，也可从系统相册选择图片识别。
 *
 * 相机权限被拒绝时仍可使用相册；识别结果通过 NJScanNative 投递。
 */
internal class NJScanActivity : ComponentActivity() {
  private lateinit var config: NJScanConfig
  private lateinit var previewView: PreviewView
  private lateinit var overlayView: NJScanOverlayView
  private lateinit var settingsButton: Button
  private lateinit var statusText: TextView
  private lateinit var countText: TextView
  private lateinit var torchButton: ImageButton
  private lateinit var galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>
  private lateinit var permissionLauncher: ActivityResultLauncher<String>
  private lateinit var settingsLauncher: ActivityResultLauncher<Intent>

  private val visualMediaContract = ActivityResultContracts.PickVisualMedia()
  /**
   * Camera frames are analysed on this thread and gallery images are decoded on the next one;
   * releaseResourcesNow shuts both down.
   */
  private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * ML Kit completions, CameraX futures and calls from other threads are routed here, so their
   * handlers run on the main thread.
   */
  private val callbackExecutor: Executor by lazy { ContextCompat.getMainExecutor(this) }
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set when a frame is admitted to recognition and cleared when that task completes or fails, so
   * at most one camera frame is recognised at a time; other frames are closed at once.
   */
  private val frameInFlight = AtomicBoolean(false)
  /**
   * Flipped once by beginFinishFromCoordinator; the many guards that read it stop new camera,
   * gallery and UI work after that point.
   */
  private val teardownStarted = AtomicBoolean(false)
  /**
   * Holds the installed BarcodeScanner and counts inference admissions, deliveries and feedback;
   * its finish and teardown calls may return a detached scanner, which the caller closes.
   */
  private val taskLedger = NJScanTaskLedger<BarcodeScanner>()
  private val resumeActivationGate = NJScanResumeActivationGate()
  private val albumStageGate = NJScanAlbumStageGate()
  /**
   * A var because onCreate rebuilds it from the saved-state flag.
   */
  private var recreationNoticeGate = NJScanRecreationNoticeGate(initialPending = false)
  private val statusOverrideGate = NJScanStatusOverrideGate()
  /**
   * Opened lazily; it records whether the camera permission prompt was ever launched, which feeds
   * cameraPermissionDecision.
   */
  private val cameraPermissionPreferences by lazy {
    getSharedPreferences(
      CAMERA_PERMISSION_PREFERENCES,
      MODE_PRIVATE
    )
  }

  /**
   * The provider and use cases this screen bound, kept so stopCamera can unbind exactly these.
   */
  private var cameraProvider: ProcessCameraProvider? = null
  private var ownPreview: Preview? = null
  private var ownAnalysis: ImageAnalysis? = null
  private var camera: Camera? = null
  /**
   * Comes from the NJScanNative attachment and is checked with isCurrentOwner before any camera
   * result is delivered.
   */
  private var ownerId = 0L
  /**
   * Bumped before each album pass and passed as the inference generation, so each album attempt
   * gets a fresh value.
   */
  private var workGeneration = 1L
  @Volatile
  private var activeCameraGeneration = 0L
  /**
   * Bumped by every bind attempt and by stopCamera; an async bind callback that captured an older
   * value returns without binding.
   */
  private var bindGeneration = 0L
  private var cameraBound = false
  private var bindingCamera = false
  @Volatile
  private var galleryActive = false
  /**
   * Set during teardown so that releaseResourcesWhenIdle calls finish once the work has drained.
   */
  private var finishAfterRelease = false
  @Volatile
  private var destroyed = false
  @Volatile
  private var foreground = false
  private var resourcesReleased = false
  /**
   * Set when onDestroy had to wait for work; releaseResourcesWhenIdle sends the destroy
   * notification later.
   */
  private var destroyNotificationPending = false
  private var torchEnabled = false
  /**
   * Bumped on every torch command; a listener whose captured token no longer matches ignores its
   * result.
   */
  private var torchCommandToken = 0L
  private var themeColor = Color.rgb(76, 217, 100)
  private var toneGenerator: ToneGenerator? = null
  /**
   * An album pass that still has to run (uri plus target edge) because it could not start yet.
   */
  private var pendingAlbumPass: PendingAlbumPass? = null
  /**
   * A finished album result waiting for the activity to be resumed again.
   */
  private var pendingAlbumOutcome: AlbumOutcome? = null
  private var activeSelectionOutcome: AlbumOutcome.Candidates? = null
  private var activeSelectionDialog: AlertDialog? = null
  /**
   * Long.MIN_VALUE means no failure yet, so the first failure is always shown, and now - previous
   * is never computed against the sentinel.
   */
  private var lastCameraFailureAtMs = Long.MIN_VALUE

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // registerForActivityResult must be called before the activity reaches STARTED, so the
    // launchers are registered before anything else.
    registerLaunchers()
    // Restores whether a notice about discarded album work is still owed from before recreation.
    recreationNoticeGate = NJScanRecreationNoticeGate(
      initialPending = savedInstanceState?.getBoolean(STATE_DISCARDED_ALBUM_UI, false) == true
    )

    val attachment = NJScanNative.attach(this)
    // Without an attachment the screen tears down its ledger and finishes without UI; config stays
    // uninitialized, which onResume and the delayed status task check for.
    if (attachment == null) {
      taskLedger.beginTeardown()
      finish()
      return
    }

    config = attachment.config
    ownerId = attachment.ownerId
    // Only the value "portrait" locks orientation; any other value leaves the activity default.
    if (config.orientation == "portrait") {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    buildUi()
    // Back goes through the coordinator as a "cancel" terminal instead of finishing directly.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        requestTerminal("cancel")
      }
    })

    // Creating the client can throw, including the require in buildScannerOptions when no
    // requested format maps; the failure is reported as an error terminal.
    try {
      taskLedger.install(BarcodeScanning.getClient(buildScannerOptions()))
    } catch (throwable: Throwable) {
      showStatus("扫码引擎初始化失败")
      requestTerminal("error", 9011004, throwable.message ?: "扫码引擎初始化失败")
    }
  }

  override fun onResume() {
    super.onResume()
    foreground = true
    if (!::config.isInitialized || teardownStarted.get()) {
      return
    }
    // Activation is posted rather than run inline; onPause invalidates the token, so a queued
    // activation from an earlier resume does nothing.
    val token = resumeActivationGate.schedule()
    mainHandler.post { activateWhenResumed(token) }
  }

  override fun onPause() {
    // Gates are invalidated before anything else so that posted work sees the pause. An open
    // selection is parked as a pending outcome, and the torch is forced off while the camera is
    // still referenced.
    resumeActivationGate.invalidate()
    albumStageGate.pause()
    statusOverrideGate.cancel()
    foreground = false
    preserveSelectionForResume()
    forceTorchOff()
    stopCamera()
    super.onPause()
  }

  override fun onDestroy() {
    resumeActivationGate.invalidate()
    albumStageGate.close()
    statusOverrideGate.cancel()
    destroyed = true
    preserveSelectionForResume()
    // A destroyed instance drops parked album state; recreation is signalled through the saved
    // notice flag instead.
    pendingAlbumPass = null
    pendingAlbumOutcome = null
    forceTorchOff()
    stopCamera()
    beginLocalEngineTeardown()
    // There are three cases. On a configuration change without teardown, resources go once idle
    // and the coordinator is told at once. When nothing is in flight, resources go now and the
    // coordinator is told. Otherwise the notification waits for releaseResourcesWhenIdle.
    if (isChangingConfigurations && !teardownStarted.get()) {
      releaseResourcesWhenIdle()
      NJScanNative.onActivityDestroyed(this, true)
    } else if (taskLedger.isDrained() && !NJScanNative.hasActiveInference()) {
      releaseResourcesNow()
      NJScanNative.onActivityDestroyed(this, isChangingConfigurations)
    } else {
      destroyNotificationPending = true
    }
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // shouldSave receives the four pending-state facts; the stored boolean seeds
    // recreationNoticeGate in the next onCreate.
    outState.putBoolean(
      STATE_DISCARDED_ALBUM_UI,
      NJScanRecreationNoticeGate.shouldSave(
        hasPendingNotice = recreationNoticeGate.hasPending,
        hasPendingOutcome = pendingAlbumOutcome != null,
        hasActiveSelection = activeSelectionOutcome != null,
        hasPendingAlbumStart = pendingAlbumPass != null
      )
    )
    super.onSaveInstanceState(outState)
  }

  /** 协调器已拥有终态：立即关闭相机生命周期，再等待本地任务自然排空。 */
  internal fun beginFinishFromCoordinator() {
    // compareAndSet makes repeated terminal requests no-ops after the first one.
    if (!teardownStarted.compareAndSet(false, true)) {
      return
    }
    resumeActivationGate.invalidate()
    albumStageGate.close()
    statusOverrideGate.cancel()
    galleryActive = false
    pendingAlbumPass = null
    pendingAlbumOutcome = null
    activeSelectionOutcome = null
    activeSelectionDialog?.dismiss()
    activeSelectionDialog = null
    forceTorchOff()
    stopCamera()
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Set before release is attempted, so that a ledger that is already drained finishes the
    // activity inside releaseResourcesWhenIdle.
    finishAfterRelease = true
    beginLocalEngineTeardown()
    releaseResourcesWhenIdle()
  }

  internal fun onSessionInferenceAvailable(releasedOwnerId: Long, source: String) {
    // NJScanNative may call this from any thread; the call re-posts itself to the main executor
    // and runs there.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      callbackExecutor.execute { onSessionInferenceAvailable(releasedOwnerId, source) }
      return
    }
    // During teardown a freed slot may be the last thing blocking release. In gallery mode it may
    // let a parked pass start. Otherwise, album work released under a different owner id is turned
    // into a pending discarded-album notice.
    if (destroyed || teardownStarted.get()) {
      releaseResourcesWhenIdle()
    } else if (galleryActive) {
      maybeStartPendingAlbum()
    } else if (releasedOwnerId != ownerId && source == "album") {
      recreationNoticeGate.markPending()
      if (isActiveResumed()) {
        showDiscardedAlbumNoticeIfNeeded()
      }
    }
  }

  private fun registerLaunchers() {
    permissionLauncher =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
          settingsButton.visibility = View.GONE
          showStatus(config.hint)
          ensureCameraState()
        } else {
          showCameraDegraded("未获得相机权限，可从相册选择或前往设置")
        }
      }

    galleryLauncher = registerForActivityResult(visualMediaContract) { uri ->
      if (uri == null) {
        galleryActive = false
        showStatus(if (hasCameraPermission()) config.hint else "未选择图片")
        ensureCameraState()
      } else {
        galleryActive = true
        stopCamera()
        // Every picked image starts with a 2048-pixel longest-edge pass; processDecodedAlbum may
        // escalate to 4096.
        pendingAlbumPass = PendingAlbumPass(uri, 2048)
        maybeStartPendingAlbum()
      }
    }

    settingsLauncher =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // On return from system settings, permission is evaluated again; the argument is the
        // message shown if it is still missing.
        ensureCameraState("相机权限仍未开启，可继续使用相册")
      }
  }

  private fun buildUi() {
    // An unparsable color string falls back to the same default green as the field.
    themeColor = try {
      Color.parseColor(config.themeColor)
    } catch (_: IllegalArgumentException) {
      Color.rgb(76, 217, 100)
    }

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
    }
    previewView = PreviewView(this).apply {
      // FILL_CENTER fills the view and crops the overflow; COMPATIBLE makes PreviewView render
      // through a TextureView.
      scaleType = PreviewView.ScaleType.FILL_CENTER
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    root.addView(
      previewView,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    overlayView = NJScanOverlayView(this).apply {
      setThemeColor(themeColor)
      setScanArea(config.scanArea)
    }
    root.addView(
      overlayView,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    val topBar = FrameLayout(this).apply {
      setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    topBar.addView(
      iconButton(R.drawable.nj_scan_ic_close, "关闭扫码页面") {
        requestTerminal("cancel")
      },
      FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START or Gravity.CENTER_VERTICAL)
    )
    topBar.addView(
      TextView(this).apply {
        text = config.title
        setTextColor(Color.WHITE)
        textSize = 20f
        gravity = Gravity.CENTER
      },
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(44),
        Gravity.CENTER
      ).apply {
        // The margins clear the 44dp close button and the 100dp count text, leaving 8dp on each
        // side.
        marginStart = dp(52)
        marginEnd = dp(108)
      }
    )

    countText = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 14f
      gravity = Gravity.CENTER
      // INVISIBLE rather than GONE keeps the count's layout slot, so the title margins stay the
      // same in both modes.
      visibility = if (config.continuous) View.VISIBLE else View.INVISIBLE
    }
    updateCount()
    topBar.addView(
      countText,
      FrameLayout.LayoutParams(dp(100), dp(44), Gravity.END or Gravity.CENTER_VERTICAL)
    )
    root.addView(topBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

    statusText = TextView(this).apply {
      text = config.hint
      setTextColor(Color.WHITE)
      textSize = 16f
      gravity = Gravity.CENTER
      setPadding(dp(24), dp(8), dp(24), dp(8))
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    root.addView(
      statusText,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
        // Pushes the status text down from the vertical center, below the overlay's middle.
        topMargin = dp(230)
      }
    )

    val bottomBar = FrameLayout(this).apply {
      setPadding(dp(12), dp(12), dp(12), dp(24))
    }
    bottomBar.addView(
      iconButton(R.drawable.nj_scan_ic_photo_library, "从相册选择图片扫码") {
        openGallery()
      },
      FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START or Gravity.CENTER_VERTICAL)
    )
    torchButton = iconButton(R.drawable.nj_scan_ic_flashlight_off, "打开闪光灯") { toggleTorch() }.apply {
      // Stays hidden until configureTorch finds a flash unit on the bound camera.
      visibility = View.GONE
    }
    bottomBar.addView(
      torchButton,
      FrameLayout.LayoutParams(dp(56), dp(56), Gravity.END or Gravity.CENTER_VERTICAL)
    )

    settingsButton = accessibleButton("前往设置", "前往设置开启相机权限") {
      openSettings()
    }.apply {
      visibility = View.GONE
    }
    bottomBar.addView(
      settingsButton,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56), Gravity.CENTER)
    )
    root.addView(bottomBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

    // 取景框按上下栏之间的实际内容区布局。
    root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      overlayView.setContentBounds(topBar.bottom.toFloat(), bottomBar.top.toFloat())
    }

    // System bar insets are added to the base paddings so the bars clear the status and navigation
    // bars; the insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
      val leftInset = insets.systemWindowInsetLeft
      val topInset = insets.systemWindowInsetTop
      val rightInset = insets.systemWindowInsetRight
      val bottomInset = insets.systemWindowInsetBottom
      topBar.setPadding(dp(12) + leftInset, dp(12) + topInset, dp(12) + rightInset, dp(12))
      bottomBar.setPadding(dp(12) + leftInset, dp(12), dp(12) + rightInset, dp(24) + bottomInset)
      insets
    }
    setContentView(root)
    ViewCompat.requestApplyInsets(root)
    installPinchZoom()
  }

  private fun iconButton(
    drawableResId: Int,
    description: String,
    action: () -> Unit
  ): ImageButton =
    ImageButton(this).apply {
      setImageResource(drawableResId)
      imageTintList = ColorStateList.valueOf(Color.WHITE)
      scaleType = ImageView.ScaleType.CENTER
      background = iconButtonBackground()
      contentDescription = description
      // Zero minimum sizes and padding let the 44dp or 56dp layout params alone decide the button
      // size.
      minimumWidth = 0
      minimumHeight = 0
      setPadding(0, 0, 0, 0)
      setOnClickListener { action() }
    }

  private fun iconButtonBackground(): StateListDrawable =
    StateListDrawable().apply {
      // StateListDrawable uses the first matching state, so the pressed entry must come before the
      // empty catch-all state.
      addState(
        intArrayOf(android.R.attr.state_pressed),
        circularBackground(0x99000000.toInt())
      )
      addState(IntArray(0), circularBackground(0x66000000))
    }

  private fun circularBackground(color: Int): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(color)
    }

  private fun accessibleButton(label: String, description: String, action: () -> Unit): Button =
    Button(this).apply {
      text = label
      contentDescription = description
      // Keeps the settings button at least 48dp in both directions.
      minWidth = dp(48)
      minHeight = dp(48)
      setOnClickListener { action() }
    }

  private fun ensureCameraState(
    degradedMessage: String = "需要相机权限，也可直接从相册选择"
  ) {
    // Does nothing while the gallery is open, during teardown, or when not resumed;
    // activateWhenResumed calls it again on the next resume.
    if (teardownStarted.get() || galleryActive || destroyed || !isActiveResumed()) {
      return
    }
    when (cameraPermissionDecision()) {
      // USE_CAMERA binds; REQUEST records the prompt in preferences and then launches it; DEGRADE
      // only shows the settings path. An active timed status override is kept rather than
      // cancelled.
      NJScanCameraPermissionDecision.USE_CAMERA -> {
        settingsButton.visibility = View.GONE
        bindCamera()
      }
      NJScanCameraPermissionDecision.REQUEST -> {
        showCameraDegraded(
          degradedMessage,
          preserveStatusOverride = statusOverrideGate.hasActive
        )
        markCameraPermissionRequested()
        permissionLauncher.launch(Manifest.permission.CAMERA)
      }
      NJScanCameraPermissionDecision.DEGRADE -> {
        showCameraDegraded(
          degradedMessage,
          preserveStatusOverride = statusOverrideGate.hasActive
        )
      }
    }
  }

  private fun hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  private fun cameraPermissionDecision(): NJScanCameraPermissionDecision =
    NJScanCameraPermissionPolicy.decide(
      runtimePermissionsAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M,
      isGranted = hasCameraPermission(),
      wasRequested =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
          cameraPermissionPreferences.getBoolean(
            CAMERA_PERMISSION_REQUESTED,
            false
          ),
      shouldShowRationale =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
          ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.CAMERA
          )
    )

  private fun markCameraPermissionRequested() {
    // commit writes synchronously, so the flag is stored before the permission prompt is launched.
    cameraPermissionPreferences.edit()
      .putBoolean(CAMERA_PERMISSION_REQUESTED, true)
      .commit()
  }

  private fun showCameraDegraded(
    message: String,
    preserveStatusOverride: Boolean = false
  ) {
    stopCamera()
    settingsButton.visibility = View.VISIBLE
    torchButton.visibility = View.GONE
    // renderStatus leaves a running override timer alone, while showStatus cancels it first.
    if (preserveStatusOverride) {
      renderStatus(message)
    } else {
      showStatus(message)
    }
  }

  private fun bindCamera() {
    // bindingCamera blocks a second concurrent attempt, and cameraBound blocks a rebind of a live
    // camera.
    if (bindingCamera || cameraBound || galleryActive || teardownStarted.get() || destroyed || !isActiveResumed()) {
      return
    }
    val layoutViewPort = previewView.viewPort
    // The viewport is null until PreviewView has been laid out. The bind is retried after a post,
    // and the generation bump lets stopCamera cancel that retry.
    if (layoutViewPort == null) {
      bindGeneration += 1
      val generation = bindGeneration
      bindingCamera = true
      previewView.post {
        if (generation != bindGeneration) {
          return@post
        }
        bindingCamera = false
        bindCamera()
      }
      return
    }
    bindGeneration += 1
    val generation = bindGeneration
    bindingCamera = true
    // The provider future completes asynchronously; its listener runs on the main executor.
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
      if (generation != bindGeneration) {
        return@addListener
      }
      bindingCamera = false
      // Everything is checked again because pause, the gallery, teardown or a revoked permission
      // may have happened while the future was pending.
      if (!isActiveResumed() || galleryActive || teardownStarted.get() || destroyed || cameraBound || !hasCameraPermission()) {
        return@addListener
      }
      val provider = try {
        future.get()
      } catch (_: Exception) {
        showCameraDegraded("未找到可用后置相机，可从相册选择")
        return@addListener
      }

      val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
      }
      // With KEEP_ONLY_LATEST, frames that arrive during a slow recognition are dropped instead of
      // queued; the analyzer is tagged with this bind's generation.
      val analysis = ImageAnalysis.Builder()
        .setTargetResolution(Size(1280, 720))
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also { it.setAnalyzer(analysisExecutor, NJScanFrameAnalyzer(generation)) }
      // A shared viewport makes preview and analysis crop to the same visible region, which the
      // coordinate mapping relies on.
      val group = UseCaseGroup.Builder()
        .setViewPort(layoutViewPort)
        .addUseCase(preview)
        .addUseCase(analysis)
        .build()
      try {
        val boundCamera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group)
        // If a newer bind or stopCamera has run, or the screen is no longer active, only these two
        // use cases are unbound and nothing is recorded.
        if (generation != bindGeneration || !isActiveResumed() || teardownStarted.get()) {
          provider.unbind(preview, analysis)
          return@addListener
        }
        cameraProvider = provider
        ownPreview = preview
        ownAnalysis = analysis
        camera = boundCamera
        activeCameraGeneration = generation
        cameraBound = true
        // The screen stays on only while a camera is bound; stopCamera clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        configureTorch(generation)
        showDefaultHintUnlessOverridden()
      } catch (_: Exception) {
        provider.unbind(preview, analysis)
        showCameraDegraded("未找到可用后置相机，可从相册选择")
      }
    }, callbackExecutor)
  }

  /** 只解绑模块自己的 Preview/Analysis。 */
  private fun stopCamera() {
    // Bumping bindGeneration cancels pending binds, and zeroing activeCameraGeneration makes
    // frames and completions from the old analyzer fail their checks.
    bindGeneration += 1
    activeCameraGeneration = 0L
    forceTorchOff()
    // The analyzer is cleared before the unbind, so no new frames reach analyzeFrame from this
    // camera.
    ownAnalysis?.clearAnalyzer()
    cameraProvider?.let { provider ->
      val useCases = listOfNotNull(ownPreview, ownAnalysis).toTypedArray()
      if (useCases.isNotEmpty()) {
        provider.unbind(*useCases)
      }
    }
    ownPreview = null
    ownAnalysis = null
    cameraProvider = null
    camera = null
    cameraBound = false
    bindingCamera = false
    if (::torchButton.isInitialized) {
      torchButton.visibility = View.GONE
    }
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  /**
   * Runs on analysisExecutor. Every path must close imageProxy, because ImageAnalysis delivers no
   * further frames until the current one is closed.
   */
  private fun analyzeFrame(imageProxy: ImageProxy, generation: Long) {
    // 只认最新相机代际，且同一时间只处理一帧。
    if (
      generation != activeCameraGeneration ||
      teardownStarted.get() ||
      galleryActive ||
      destroyed ||
      !frameInFlight.compareAndSet(false, true)
    ) {
      imageProxy.close()
      return
    }
    val mediaImage = imageProxy.image
    if (mediaImage == null) {
      frameInFlight.set(false)
      imageProxy.close()
      return
    }
    // The transform covers the whole buffer with rotation applied; on failure it is null, and
    // handleCameraBarcodes then drops the results.
    val analysisTransform = try {
      ImageProxyTransformFactory().apply {
        isUsingCropRect = false
        isUsingRotationDegrees = true
      }.getOutputTransform(imageProxy)
    } catch (_: Exception) {
      null
    }

    // When the coordinator or the ledger declines, the frame is released and the next frame tries
    // again.
    val work = tryStartInference(generation, "camera")
    if (work == null) {
      frameInFlight.set(false)
      imageProxy.close()
      return
    }

    try {
      val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
      work.localAdmission.resource.process(inputImage)
        .addOnCompleteListener(callbackExecutor) { task ->
        try {
          if (canDeliverCamera(work, generation)) {
            if (task.isSuccessful) {
              handleCameraBarcodes(task.result ?: emptyList(), analysisTransform)
            } else {
              showCameraFailureThrottled()
            }
          }
        } finally {
          imageProxy.close()
          frameInFlight.set(false)
          finishInference(work)
        }
      }
    } catch (_: Exception) {
      // 局部失败不能让相机识别卡住；关闭本帧后继续后续帧。
      imageProxy.close()
      frameInFlight.set(false)
      // On a synchronous failure the inference is still finished on the main thread, as on the
      // normal completion path.
      callbackExecutor.execute {
        if (canDeliverCamera(work, generation)) {
          showCameraFailureThrottled()
        }
        finishInference(work)
      }
    }
  }

  private fun tryStartInference(generation: Long, source: String): InferenceWork? {
    // The session lease is taken first. If the ledger then refuses a local admission, the lease is
    // given back at once so it does not leak.
    val sessionLease = NJScanNative.tryAcquireInference(this, ownerId, generation, source)
      ?: return null
    val localAdmission = taskLedger.tryAdmitInference()
    if (localAdmission == null) {
      NJScanNative.releaseInference(sessionLease)
      return null
    }
    return InferenceWork(sessionLease, localAdmission)
  }

  private fun finishInference(work: InferenceWork) {
    // Both the completion path and an error path may call this, so the finished flag makes sure
    // each lease and admission is released once.
    if (!work.finished.compareAndSet(false, true)) {
      return
    }
    // The ledger may hand back a scanner detached during teardown; it is closed here, and then
    // release is attempted.
    closeDetachedScanner(taskLedger.finishInference(work.localAdmission))
    NJScanNative.releaseInference(work.sessionLease)
    releaseResourcesWhenIdle()
  }

  private fun canDeliverCamera(
    work: InferenceWork,
    generation: Long
  ): Boolean =
    !destroyed &&
      !teardownStarted.get() &&
      !galleryActive &&
      isActiveResumed() &&
      generation == activeCameraGeneration &&
      NJScanNative.isCurrentOwner(this, ownerId) &&
      NJScanNative.isLeaseCurrent(work.sessionLease)

  private fun handleCameraBarcodes(
    barcodes: List<Barcode>,
    sourceTransform: OutputTransform?
  ) {
    // Without either transform the camera results cannot be placed on screen, so the whole batch
    // is dropped.
    val previewTransform = previewView.outputTransform ?: return
    val sourceToPreview = sourceTransform?.let { source ->
      try {
        CoordinateTransform(source, previewTransform)
      } catch (_: Exception) {
        null
      }
    } ?: return
    val preview = NJScanFrame(
      0.0,
      0.0,
      previewView.width.toDouble(),
      previewView.height.toDouble()
    )
    // The overlay's scan frame is in the same view coordinates as the mapped candidates.
    val scanFrame = overlayView.scanFrame().toPolicyFrame()

    // 先把 Barcode 复制为候选，再按策略、格式和取景范围过滤。
    val candidates = barcodes
      .mapNotNull { barcode -> copyCameraCandidate(barcode, sourceToPreview) }
      .filter(NJScanPolicy::isAccepted)
      .filter { candidate -> NJScanPolicy.formatName(candidate.formatCode) in config.formatSet }
      .filter { candidate -> NJScanPolicy.isInFrame(candidate, preview) }
      .filter { candidate ->
        config.scanArea == "full" || NJScanPolicy.isInFrame(candidate, scanFrame)
      }
    // Candidates are sorted by frame priority before emission, so single-shot mode delivers the
    // highest-priority code.
    val ordered = NJScanPolicy.sortByFramePriority(candidates, scanFrame)
    val emitted = emitCandidateBatch(ordered, "camera")
    // Single-shot mode ends the screen after the first delivered candidate.
    if (emitted > 0 && !config.continuous && !teardownStarted.get()) {
      beginFinishFromCoordinator()
    }
  }

  /** 把条码边框从分析图像坐标映射到 PreviewView 坐标；无边框或映射失败时丢弃。 */
  private fun copyCameraCandidate(
    barcode: Barcode,
    sourceToPreview: CoordinateTransform
  ): NJScanCandidate? {
    // The Rect is copied into a new RectF, so mapRect changes the copy in place and not the
    // Barcode's own box.
    val source = barcode.boundingBox?.let(::RectF) ?: return null
    try {
      sourceToPreview.mapRect(source)
    } catch (_: Exception) {
      return null
    }
    return copyCandidateFields(barcode, source)
  }

  private fun copyAlbumCandidate(barcode: Barcode): NJScanCandidate? =
    copyCandidateFields(
      barcode,
      barcode.boundingBox?.let(::RectF) ?: RectF()
    )

  private fun copyCandidateFields(barcode: Barcode, bounds: RectF): NJScanCandidate? {
    // A barcode whose ML Kit format has no policy format is dropped.
    val formatCode = NJScanMlKitAdapter.policyFormatForMlKit(barcode.format) ?: return null
    return NJScanCandidate(
      formatCode = formatCode,
      rawValue = barcode.rawValue,
      displayValue = barcode.displayValue,
      rawBytesBase64 = NJScanMlKitAdapter.rawBytesBase64(barcode.rawBytes),
      left = bounds.left.toDouble(),
      top = bounds.top.toDouble(),
      right = bounds.right.toDouble(),
      bottom = bounds.bottom.toDouble(),
      valueType = NJScanMlKitAdapter.valueTypeForMlKit(barcode.valueType)
    )
  }

  private fun configureTorch(generation: Long) {
    val currentCamera = camera ?: return
    // 新绑定先使旧的闪光灯命令失效，并把界面重置为关闭状态。
    torchCommandToken += 1
    torchEnabled = false
    setTorchAccessibility(false)
    // Torch control is offered only when the bound camera reports a flash unit.
    val flashAvailable = currentCamera.cameraInfo.hasFlashUnit()
    torchButton.visibility = if (flashAvailable) View.VISIBLE else View.GONE
    // The initial torch request is applied only if this bind is still the active generation and
    // NJScanNative grants it.
    if (
      flashAvailable &&
      generation == activeCameraGeneration &&
      NJScanNative.consumeInitialTorch()
    ) {
      setTorch(true)
    }
  }

  private fun toggleTorch() {
    setTorch(!torchEnabled)
  }

  private fun setTorch(enabled: Boolean) {
    val currentCamera = camera ?: return
    val cameraGeneration = activeCameraGeneration
    // Does nothing without a flash or while no camera generation is active.
    if (!currentCamera.cameraInfo.hasFlashUnit() || cameraGeneration == 0L) {
      return
    }
    torchCommandToken += 1
    val commandToken = torchCommandToken
    val command = currentCamera.cameraControl.enableTorch(enabled)
    command.addListener({
      // Ignores the result when a newer torch command, a different camera, a rebind, a pause or
      // teardown came after this command.
      if (
        commandToken != torchCommandToken ||
        camera != currentCamera ||
        cameraGeneration != activeCameraGeneration ||
        !isActiveResumed() ||
        teardownStarted.get()
      ) {
        return@addListener
      }
      // Success needs the future to complete and the reported torch state to match the request.
      val operationSucceeded = try {
        command.get()
        currentCamera.cameraInfo.torchState.value == if (enabled) {
          TorchState.ON
        } else {
          TorchState.OFF
        }
      } catch (_: Exception) {
        false
      }
      // 成功后只展示设备确认的状态；失败不能把 UI 翻转到相反状态。
      torchEnabled = operationSucceeded && enabled
      setTorchAccessibility(torchEnabled)
      // Only a failed attempt to turn the torch on shows a status; a failed attempt to turn it off
      // still leaves the UI showing off.
      if (enabled && !operationSucceeded) {
        showStatus("闪光灯开启失败")
      }
    }, callbackExecutor)
  }

  private fun forceTorchOff() {
    val currentCamera = camera
    val cameraGeneration = activeCameraGeneration
    torchCommandToken += 1
    val commandToken = torchCommandToken
    // The UI is shown as off immediately; torchButton may be uninitialized when onCreate returned
    // before buildUi.
    torchEnabled = false
    if (::torchButton.isInitialized) {
      setTorchAccessibility(false)
    }
    val currentCameraForCleanup = currentCamera ?: return
    val cleanup = currentCameraForCleanup.cameraControl.enableTorch(false)
    cleanup.addListener({
      if (
        commandToken != torchCommandToken ||
        camera != currentCameraForCleanup ||
        cameraGeneration != activeCameraGeneration
      ) {
        return@addListener
      }
      try {
        cleanup.get()
      } catch (_: Exception) {
        // A failure to turn off is reported only while the screen is active and not tearing down.
        if (isActiveResumed() && !teardownStarted.get()) {
          showStatus("闪光灯关闭失败")
        }
      }
    }, callbackExecutor)
  }

  private fun setTorchAccessibility(enabled: Boolean) {
    torchButton.contentDescription = if (enabled) "关闭闪光灯" else "打开闪光灯"
    // stateDescription exists from API 30 on, so older devices rely on contentDescription alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      torchButton.stateDescription = if (enabled) "已开启" else "已关闭"
    }
    torchButton.setImageResource(
      if (enabled) R.drawable.nj_scan_ic_flashlight_on else R.drawable.nj_scan_ic_flashlight_off
    )
    torchButton.imageTintList = ColorStateList.valueOf(if (enabled) themeColor else Color.WHITE)
  }

  private fun installPinchZoom() {
    val detector = ScaleGestureDetector(
      this,
      object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
          val currentCamera = camera ?: return false
          val zoomState = currentCamera.cameraInfo.zoomState.value ?: return false
          // For example, ratio 2.0 and a pinch factor of 1.5 give 3.0, which is clamped to 2.5 if
          // that is the camera's maximum.
          val ratio = (zoomState.zoomRatio * detector.scaleFactor)
            .coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
          currentCamera.cameraControl.setZoomRatio(ratio)
          return true
        }
      }
    )
    previewView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
  }

  private fun openGallery() {
    // Ignored during teardown or while a picker is already open, so repeated taps open only one
    // picker.
    if (teardownStarted.get() || galleryActive) {
      return
    }
    // galleryActive is set before the camera stops, so any frame still in flight fails its
    // delivery checks.
    galleryActive = true
    forceTorchOff()
    stopCamera()
    showStatus("请选择一张图片")
    // If no picker can be launched, the screen goes straight back to the camera with a message.
    if (!tryLaunchGallery()) {
      returnFromGallery("设备上没有可用的图片选择器")
    }
  }

  private fun tryLaunchGallery(): Boolean =
    try {
      galleryLauncher.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
      )
      true
    } catch (_: ActivityNotFoundException) {
      false
    } catch (_: SecurityException) {
      false
    }

  private fun maybeStartPendingAlbum() {
    // The pass stays parked when the stage gate is closed or the activity is not resumed; the next
    // activation or a freed session slot retries it.
    if (destroyed || teardownStarted.get() || !canStartAlbumStage()) {
      return
    }
    val pass = pendingAlbumPass ?: return
    // pendingAlbumPass is cleared only after a lease is granted, so a refused acquisition leaves
    // it parked for onSessionInferenceAvailable.
    workGeneration += 1
    val work = tryStartInference(workGeneration, "album") ?: return
    pendingAlbumPass = null
    scanAlbumPass(pass.uri, pass.targetLongestEdge, work)
  }

  private fun scanAlbumPass(uri: Uri, targetLongestEdge: Int, work: InferenceWork) {
    // The stage token is captured on the main thread and checked again on the decode thread, so a
    // pause between the two defers the pass.
    val stageToken = albumStageGate.capture()
    if (stageToken == null) {
      deferAlbumPass(uri, targetLongestEdge, work)
      return
    }
    try {
      decodeExecutor.execute {
        if (!albumStageGate.canStart(stageToken)) {
          callbackExecutor.execute { deferAlbumPass(uri, targetLongestEdge, work) }
          return@execute
        }
        val decoded = NJScanImageDecoder.decode(this, uri, targetLongestEdge)
        callbackExecutor.execute {
          // Back on the main thread there are four cases: teardown drops the work, a decode
          // failure reports an error, a closed stage defers the pass, and otherwise recognition
          // starts.
          if (destroyed || teardownStarted.get()) {
            decoded?.bitmap?.recycle()
            finishInference(work)
          } else if (decoded == null) {
            completeAlbumWork(work, AlbumOutcome.Status("图片加载失败，请重新选择"))
          } else if (!canStartAlbumStage()) {
            deferAlbumPass(uri, targetLongestEdge, work, decoded)
          } else {
            processDecodedAlbum(uri, targetLongestEdge, decoded, work)
          }
        }
      }
    } catch (_: RuntimeException) {
      if (destroyed || teardownStarted.get()) {
        finishInference(work)
      } else if (!canStartAlbumStage()) {
        deferAlbumPass(uri, targetLongestEdge, work)
      } else {
        completeAlbumWork(work, AlbumOutcome.Status("图片加载失败，请重新选择"))
      }
    }
  }

  private fun processDecodedAlbum(
    uri: Uri,
    targetLongestEdge: Int,
    decoded: NJScanImageDecoder.DecodedImage,
    work: InferenceWork
  ) {
    if (!canStartAlbumStage()) {
      deferAlbumPass(uri, targetLongestEdge, work, decoded)
      return
    }
    try {
      // 解码后的 Bitmap 直接送入识别，旋转角度传 0。
      work.localAdmission.resource.process(InputImage.fromBitmap(decoded.bitmap, 0))
        .addOnCompleteListener(callbackExecutor) { task ->
        if (destroyed || teardownStarted.get()) {
          decoded.bitmap.recycle()
          finishInference(work)
          return@addOnCompleteListener
        }
        if (!task.isSuccessful) {
          decoded.bitmap.recycle()
          completeAlbumWork(work, AlbumOutcome.Status("图片处理失败，请重新选择"))
          return@addOnCompleteListener
        }
        val candidates = (task.result ?: emptyList())
          .mapNotNull(::copyAlbumCandidate)
          .filter(NJScanPolicy::isAccepted)
          .filter { candidate -> NJScanPolicy.formatName(candidate.formatCode) in config.formatSet }
        decoded.bitmap.recycle()

        // An empty 2048 pass is retried at 4096 when NJScanImageMath reports that the original is
        // larger; the same work and lease carry into the second pass.
        if (
          candidates.isEmpty() &&
          targetLongestEdge == 2048 &&
          NJScanImageMath.needsSecondPass(decoded.originalLongestEdge, 2048)
        ) {
          if (canStartAlbumStage()) {
            scanAlbumPass(uri, 4096, work)
          } else {
            deferAlbumPass(uri, 4096, work)
          }
        } else if (candidates.isEmpty()) {
          completeAlbumWork(work, AlbumOutcome.Status("图片中未识别到二维码或条码"))
        } else {
          completeAlbumWork(
            work,
            AlbumOutcome.Candidates(candidates, decoded.orientedWidth, decoded.orientedHeight)
          )
        }
      }
    } catch (_: Exception) {
      decoded.bitmap.recycle()
      completeAlbumWork(work, AlbumOutcome.Status("图片处理失败，请重新选择"))
    }
  }

  private fun deferAlbumPass(
    uri: Uri,
    targetLongestEdge: Int,
    work: InferenceWork,
    decoded: NJScanImageDecoder.DecodedImage? = null
  ) {
    // Decoded pixels are discarded and only the uri and edge are kept. The lease is always
    // released, and the retry acquires a new one through maybeStartPendingAlbum.
    decoded?.bitmap?.recycle()
    if (!destroyed && !teardownStarted.get() && galleryActive) {
      pendingAlbumPass = PendingAlbumPass(uri, targetLongestEdge)
    }
    finishInference(work)
  }

  private fun canStartAlbumStage(): Boolean =
    isActiveResumed() &&
      !destroyed &&
      !teardownStarted.get() &&
      albumStageGate.capture()?.let { albumStageGate.canStart(it) } == true

  private fun completeAlbumWork(work: InferenceWork, outcome: AlbumOutcome) {
    // The inference is released before the outcome is handled, so a follow-up action such as
    // returning to the camera or finishing can release resources.
    finishInference(work)
    if (destroyed || teardownStarted.get()) {
      return
    }
    if (isActiveResumed()) {
      handleAlbumOutcome(outcome)
    } else {
      pendingAlbumOutcome = outcome
    }
  }

  private fun deliverPendingAlbumOutcome() {
    if (!isActiveResumed()) {
      return
    }
    val outcome = pendingAlbumOutcome ?: return
    pendingAlbumOutcome = null
    handleAlbumOutcome(outcome)
  }

  private fun handleAlbumOutcome(outcome: AlbumOutcome) {
    // The outcome is parked for deliverPendingAlbumOutcome when the screen is not active; during
    // teardown it is parked as well, but teardown never shows it.
    if (!isActiveResumed() || destroyed || teardownStarted.get()) {
      pendingAlbumOutcome = outcome
      return
    }
    when (outcome) {
      is AlbumOutcome.Status -> returnFromGallery(outcome.message)
      is AlbumOutcome.Candidates -> handleAlbumCandidates(outcome)
    }
  }

  private fun handleAlbumCandidates(outcome: AlbumOutcome.Candidates) {
    // 按整张图片的优先级排序，多码选择列表不依赖 ML Kit 返回顺序。
    val full = NJScanFrame(0.0, 0.0, outcome.imageWidth.toDouble(), outcome.imageHeight.toDouble())
    val ordered = NJScanPolicy.sortByFramePriority(outcome.values, full)
    // A single candidate is accepted without asking the user.
    if (ordered.size == 1) {
      acceptAlbumCandidate(ordered.first())
      return
    }

    // 窗口无法承载 Dialog 时，保留未完成的选择，不把它当作取消。
    val selection = AlbumOutcome.Candidates(
      ordered,
      outcome.imageWidth,
      outcome.imageHeight
    )
    activeSelectionOutcome = selection
    val labels = ordered.map { candidate ->
      "${NJScanPolicy.formatName(candidate.formatCode) ?: "条码"}  ${NJScanPolicy.albumDisplayLabel(candidate)}"
    }.toTypedArray<CharSequence>()
    try {
      activeSelectionDialog = AlertDialog.Builder(this)
        .setTitle("请选择识别结果")
        .setItems(labels) { dialog, index ->
          activeSelectionOutcome = null
          activeSelectionDialog = null
          dialog.dismiss()
          acceptAlbumCandidate(ordered[index])
        }
        .setNegativeButton("取消") { dialog, _ ->
          activeSelectionOutcome = null
          activeSelectionDialog = null
          dialog.dismiss()
          returnFromGallery(null)
        }
        .setOnCancelListener {
          activeSelectionOutcome = null
          activeSelectionDialog = null
          returnFromGallery(null)
        }
        .show()
    } catch (_: WindowManager.BadTokenException) {
      activeSelectionOutcome = null
      activeSelectionDialog = null
      pendingAlbumOutcome = selection
    }
  }

  private fun preserveSelectionForResume() {
    val selection = activeSelectionOutcome ?: return
    // dismiss 内部的 cancel 是用户未操作，不能被当成显式相册取消。
    activeSelectionDialog?.setOnCancelListener(null)
    activeSelectionDialog?.dismiss()
    activeSelectionDialog = null
    activeSelectionOutcome = null
    // Parks the unanswered selection so the next activation shows it again, unless the screen is
    // tearing down.
    if (!teardownStarted.get() && !destroyed) {
      pendingAlbumOutcome = selection
    }
  }

  private fun acceptAlbumCandidate(candidate: NJScanCandidate) {
    // Ignored when the screen is not resumed, so a late dialog click cannot deliver after pause.
    if (!isActiveResumed() || destroyed || teardownStarted.get()) {
      return
    }
    val emitted = emitCandidateBatch(listOf(candidate), "album")
    if (emitted > 0) {
      // 连续扫码时回到相机继续扫码；单次扫码成功后结束页面。
      if (config.continuous) {
        if (!teardownStarted.get()) {
          returnFromGallery(config.hint)
        }
      } else if (!teardownStarted.get()) {
        beginFinishFromCoordinator()
      }
    } else if (!teardownStarted.get()) {
      // 未投递成功时回到相机预览。
      returnFromGallery(config.hint)
    }
  }

  /** 逐个投递候选并返回成功投递的数量；单次扫码只投递第一个成功项。 */
  private fun emitCandidateBatch(
    candidates: List<NJScanCandidate>,
    source: String
  ): Int {
    // The ledger can refuse delivery, for example during teardown; nothing is emitted then.
    if (candidates.isEmpty() || !taskLedger.beginDelivery()) {
      return 0
    }
    var emitted = 0
    try {
      for (candidate in candidates) {
        if (NJScanNative.emitResult(candidate, source)) {
          emitted += 1
          if (!config.continuous) {
            break
          }
        }
      }
      if (emitted > 0) {
        startAcceptedFeedback()
      }
    } finally {
      // The delivery slot is always returned, even if emitResult throws, and any scanner detached
      // meanwhile is closed.
      closeDetachedScanner(taskLedger.finishDelivery())
      releaseResourcesWhenIdle()
    }
    if (emitted > 0) {
      updateCount()
    }
    return emitted
  }

  private fun startAcceptedFeedback() {
    if (config.vibrate) {
      val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A 45 ms one-shot vibration, using the deprecated long-based API before API 26.
        vibrator?.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(45)
      }
    }
    // 提示音只在取得反馈许可后播放，结束或失败时归还许可。
    if (config.beep && taskLedger.beginFeedbackFromDelivery()) {
      try {
        // The ToneGenerator is created on first use and reused until releaseResourcesNow releases
        // it.
        val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 75).also {
          toneGenerator = it
        }
        if (!generator.startTone(ToneGenerator.TONE_PROP_BEEP, 90)) {
          finishFeedback()
          return
        }
        // The feedback permit is returned 110 ms later, after the 90 ms tone, so teardown does not
        // release the generator mid-tone.
        mainHandler.postDelayed({ finishFeedback() }, FEEDBACK_RELEASE_DELAY_MS)
      } catch (_: Exception) {
        finishFeedback()
      }
    }
  }

  private fun finishFeedback() {
    closeDetachedScanner(taskLedger.finishFeedback())
    releaseResourcesWhenIdle()
  }

  private fun returnFromGallery(usabilityMessage: String?) {
    // Clears all gallery state so that ensureCameraState may rebind; a message is shown as a timed
    // override that reverts to the hint.
    galleryActive = false
    pendingAlbumPass = null
    pendingAlbumOutcome = null
    forceTorchOff()
    if (usabilityMessage != null) {
      showStatusOverride(usabilityMessage)
    }
    ensureCameraState()
  }

  private fun activateWhenResumed(token: Long) {
    if (
      !resumeActivationGate.tryActivate(
        token = token,
        isResumed = isActiveResumed(),
        isAccepting = ::config.isInitialized && !teardownStarted.get() && !destroyed
      )
    ) {
      return
    }
    // The order matters: open the album stage, let a discarded-album notice take precedence, show
    // any parked outcome, then continue the gallery pass or the camera.
    albumStageGate.activate()
    if (showDiscardedAlbumNoticeIfNeeded()) {
      return
    }
    deliverPendingAlbumOutcome()
    if (galleryActive) {
      maybeStartPendingAlbum()
    } else {
      ensureCameraState()
    }
  }

  private fun showDiscardedAlbumNoticeIfNeeded(): Boolean {
    // Consumes the pending notice only when resumed and not tearing down, then leaves gallery mode
    // and shows the notice.
    if (!recreationNoticeGate.tryConsume(isActiveResumed(), !teardownStarted.get() && !destroyed)) {
      return false
    }
    val message = "图片处理已取消，请重新选择"
    galleryActive = false
    showStatusOverride(message)
    ensureCameraState(degradedMessage = message)
    return true
  }

  private fun openSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.fromParts("package", packageName, null)
    }
    // Launches only when some activity can handle the app-details intent.
    if (intent.resolveActivity(packageManager) != null) {
      settingsLauncher.launch(intent)
    }
  }

  private fun showCameraFailureThrottled() {
    val now = SystemClock.elapsedRealtime()
    val previous = lastCameraFailureAtMs
    // With the 2 s throttle, failures at 1000 ms and 2500 ms show one message; a further failure
    // at 3000 ms shows it again.
    if (previous == Long.MIN_VALUE || now - previous >= CAMERA_FAILURE_THROTTLE_MS) {
      lastCameraFailureAtMs = now
      showStatus("实时识别暂时失败，请继续对准条码")
    }
  }

  private fun requestTerminal(reason: String, code: Int? = null, message: String = "") {
    // Local teardown starts only when NJScanNative accepts the terminal request.
    if (NJScanNative.finish(this, reason, code, message)) {
      beginFinishFromCoordinator()
    }
  }

  private fun beginLocalEngineTeardown() {
    closeDetachedScanner(taskLedger.beginTeardown())
  }

  /** 关闭已离开任务表的 scanner。 */
  private fun closeDetachedScanner(scanner: BarcodeScanner?) {
    scanner?.close()
  }

  private fun releaseResourcesWhenIdle() {
    // Release waits for the ledger to drain. While finishing, it also waits for NJScanNative to
    // report no active inference, so that finish is not called while a session lease is held.
    if (!taskLedger.isDrained()) {
      return
    }
    if (finishAfterRelease && NJScanNative.hasActiveInference()) {
      return
    }
    releaseResourcesNow()
    if (finishAfterRelease && !destroyed && !isFinishing) {
      finish()
    }
    if (destroyNotificationPending) {
      destroyNotificationPending = false
      NJScanNative.onActivityDestroyed(this, isChangingConfigurations)
    }
  }

  private fun releaseResourcesNow() {
    // Runs once; later calls from other completion paths return at once.
    if (resourcesReleased) {
      return
    }
    resourcesReleased = true
    forceTorchOff()
    toneGenerator?.release()
    toneGenerator = null
    // shutdown lets queued tasks finish and makes later execute calls throw, which scanAlbumPass
    // handles.
    analysisExecutor.shutdown()
    decodeExecutor.shutdown()
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  private fun buildScannerOptions(): BarcodeScannerOptions {
    // 只注册调用方请求的格式；无法映射的格式被忽略，结果为空时拒绝构建。
    val mlkitFormats = config.formats
      .mapNotNull(NJScanPolicy::formatCode)
      .mapNotNull(NJScanMlKitAdapter::mlKitFormatForPolicy)
    require(mlkitFormats.isNotEmpty())
    // setBarcodeFormats takes the first format separately from the vararg rest, so the list is
    // split.
    return BarcodeScannerOptions.Builder()
      .setBarcodeFormats(mlkitFormats.first(), *mlkitFormats.drop(1).toIntArray())
      .build()
  }

  private fun updateCount() {
    // Only continuous mode shows a count, and only after buildUi has created the view.
    if (::countText.isInitialized && config.continuous) {
      val text = getString(R.string.nj_scan_count, NJScanNative.currentCount())
      countText.text = text
      countText.contentDescription = text
    }
  }

  private fun showStatus(text: String) {
    statusOverrideGate.cancel()
    renderStatus(text)
  }

  private fun showStatusOverride(text: String) {
    val token = statusOverrideGate.begin()
    renderStatus(text)
    // After 2 s the override reverts to the hint, or to the permission message when the camera is
    // not allowed, unless a newer override or a pause came first.
    mainHandler.postDelayed({
      if (!statusOverrideGate.tryExpire(token) || !::config.isInitialized) {
        return@postDelayed
      }
      if (!isActiveResumed() || teardownStarted.get() || destroyed) {
        return@postDelayed
      }
      renderStatus(if (hasCameraPermission()) config.hint else "需要相机权限，也可直接从相册选择")
    }, STATUS_OVERRIDE_DURATION_MS)
  }

  private fun showDefaultHintUnlessOverridden() {
    if (!statusOverrideGate.hasActive) {
      renderStatus(config.hint)
    }
  }

  private fun renderStatus(text: String) {
    // Unchanged text is not set again, so the polite live region does not announce it twice.
    if (::statusText.isInitialized && statusText.text.toString() != text) {
      statusText.text = text
    }
  }

  private fun isActiveResumed(): Boolean =
    foreground && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

  private fun RectF.toPolicyFrame(): NJScanFrame =
    NJScanFrame(
      left = left.toDouble(),
      top = top.toDouble(),
      right = right.toDouble(),
      bottom = bottom.toDouble()
    )

  /**
   * Truncates; for example, 12dp at density 2.75 gives 33 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  private data class PendingAlbumPass(val uri: Uri, val targetLongestEdge: Int)

  /** 一次识别同时持有会话租约和本地扫描器许可。 */
  private data class InferenceWork(
    val sessionLease: NJScanInferenceLease,
    val localAdmission: NJScanTaskLedger.Admission<BarcodeScanner>,
    val finished: AtomicBoolean = AtomicBoolean(false)
  )

  private sealed class AlbumOutcome {
    data class Candidates(
      val values: List<NJScanCandidate>,
      val imageWidth: Int,
      val imageHeight: Int
    ) : AlbumOutcome()

    data class Status(val message: String) : AlbumOutcome()
  }

  private inner class NJScanFrameAnalyzer(
    private val generation: Long
  ) : ImageAnalysis.Analyzer {
    /**
     * Returning null leaves the 1280x720 target set on the builder in effect.
     */
    override fun getDefaultTargetResolution(): Size? = null

    /**
     * ORIGINAL coordinates mean CameraX passes no transform matrix, so the mapping comes only from
     * the OutputTransform built in analyzeFrame.
     */
    override fun getTargetCoordinateSystem(): Int =
      ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL

    override fun updateTransform(transform: Matrix?) {
      // 坐标由 analyze() 中取得的 OutputTransform 换算，这里无需处理矩阵。
    }

    override fun analyze(imageProxy: ImageProxy) {
      analyzeFrame(imageProxy, generation)
    }
  }

  private companion object {
    const val STATE_DISCARDED_ALBUM_UI = "nj_scan_discarded_album_ui"
    const val CAMERA_PERMISSION_PREFERENCES = "nj_scan_camera_permission_state"
    const val CAMERA_PERMISSION_REQUESTED = "camera_permission_requested"

    const val CAMERA_FAILURE_THROTTLE_MS = 2_000L
    const val STATUS_OVERRIDE_DURATION_MS = 2_000L
    const val FEEDBACK_RELEASE_DELAY_MS = 110L
  }
}
