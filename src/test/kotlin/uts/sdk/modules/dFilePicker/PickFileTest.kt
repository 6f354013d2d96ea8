/*
 * Tests the file-picker plugin against FilesProvider, which serves the files of one folder under
 * the authority "picker". setUp attaches a fresh Activity, writes a.txt (5 bytes) and b.pdf (9
 * bytes) and registers the provider. pick() calls pickFileByJs with callbacks that record each
 * call into calls, and returns the intent the plugin started. Each test then plays the system
 * picker by calling UTSAndroid.dispatchActivityResult directly and checks the order of callbacks,
 * the copied results or the error codes. The last two tests call checkFileConstraints and
 * getMimeTypeFromExtension directly.
 */
package uts.sdk.modules.dFilePicker

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Serves files from its folder as content://picker/<name>, as a document provider would. */
class FilesProvider : ContentProvider() {
  /**
   * Returning true marks the provider ready once setupContentProvider creates it.
   */
  override fun onCreate() = true
  private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)
  /**
   * Answers one row of display name and size whatever projection was asked, so b.pdf gives
   * ("b.pdf", 9).
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
  /**
   * The type is decided by the URI's suffix alone: ".pdf" gives application/pdf and anything else
   * text/plain.
   */
  override fun getType(uri: Uri) = if (uri.toString().endsWith(".pdf")) "application/pdf" else "text/plain"
  /**
   * Always opens read-only, whatever mode the caller asks for.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
  /**
   * The provider only serves reads: insert returns no URI, and delete and update report zero rows.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    /**
     * Static and shared with the host example; it must be assigned before the provider is queried,
     * or lateinit throws.
     */
    lateinit var folder: File
  }
}

@RunWith(RobolectricTestRunner::class)
class PickFileTest {
  private lateinit var host: Activity
  /**
   * Keeps each callback's kind and first argument in the order they were called.
   */
  private val calls = mutableListOf<Pair<String, Any?>>()

  @Before
  fun setUp() {
    host = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.attachHost(host.application, host)
    FilesProvider.folder = File(host.filesDir, "offered").apply { mkdirs() }
    File(FilesProvider.folder, "a.txt").writeText("hello")
    // "%PDF-1.4\n" is 9 bytes; the size checks below depend on 9 being over the limit of 6 while
    // "hello" (5) is not.
    File(FilesProvider.folder, "b.pdf").writeText("%PDF-1.4\n")
    Robolectric.setupContentProvider(FilesProvider::class.java, "picker")
  }

  /**
   * configure runs after the recording callbacks are set, so a test can replace them.
   */
  private fun pick(configure: PickFileOptionsInternalJSONObject.() -> Unit): Intent {
    pickFileByJs(PickFileOptionsInternalJSONObject().apply {
      success = UTSCallback { calls += "success" to it[0] }
      fail = UTSCallback { calls += "fail" to it[0] }
      complete = UTSCallback { calls += "complete" to it[0] }
      configure()
    })
    return shadowOf(host).nextStartedActivityForResult.intent
  }

  private fun uri(name: String) = Uri.parse("content://picker/$name")

  /**
   * Two URIs in ClipData, as a multi-select picker answers.
   */
  private fun twoFiles() = Intent().apply {
    clipData = ClipData.newRawUri("files", uri("a.txt")).apply { addItem(ClipData.Item(uri("b.pdf"))) }
  }

  @Test
  fun picksTwoFilesAndCopiesThem() {
    val picker = pick { multiple = true; extensions = _uA("txt", "pdf") }
    // With multiple set, the plugin opens ACTION_OPEN_DOCUMENT; the oversized test, without it,
    // expects ACTION_GET_CONTENT.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    assertEquals("text/plain", picker.type)
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

    // Dispatching with the plugin's own request code skips the activity and feeds the result
    // straight to the plugin.
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, twoFiles())
    assertEquals(listOf("success", "complete"), calls.map { it.first })
    val files = (calls[0].second as PickFileResult).files
    assertEquals(listOf("a.txt", "b.pdf"), files.map { it.name })
    // Sizes come from the provider's SIZE column: 5 for a.txt and 9 for b.pdf.
    assertEquals(listOf(5L, 9L), files.map { it.size })
    assertEquals(listOf("text/plain", "application/pdf"), files.map { it.mimeType })
    assertEquals("hello", File(files[0].path.removePrefix("file://")).readText())
    assertTrue(File(files[1].path.removePrefix("file://")).name.matches(Regex("picked_\\d+_b\\.pdf")))
  }

  @Test
  fun oversizedFileFailsWithToast() {
    // A maxSize of 6 lets a.txt (5) pass and stops at b.pdf (9). The error is code 9020006, "(9 >
    // 6): b.pdf"; complete gets the same object, and the toast shows the message without
    // "pickFile:fail ".
    val picker = pick { maxSize = 6 }
    assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, twoFiles())
    val error = calls[0].second as PickFileError
    assertEquals("fail", calls[0].first)
    assertEquals(9020006, error.code)
    assertEquals("pickFile:fail file exceeds size limit (9 > 6): b.pdf", error.message)
    assertEquals(error, calls[1].second)
    assertEquals("file exceeds size limit (9 > 6): b.pdf", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun cancelNoDataAndNoFilesFail() {
    // Three picks end as cancelled, as OK with no intent, and as OK with an empty intent; all
    // three fail with 9020005.
    pick { }
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_CANCELED, Intent())
    pick { }
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, null)
    pick { }
    // Request code 4242 is not the plugin's, so this dispatch yields nothing and the following one
    // answers the third pick.
    UTSAndroid.dispatchActivityResult(4242, Activity.RESULT_OK, Intent())
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, Intent())
    val errors = calls.filter { it.first == "fail" }.map { it.second as PickFileError }
    assertEquals(listOf("pickFile:fail user cancel", "pickFile:fail no data", "pickFile:fail no files"), errors.map { it.message })
    assertTrue(errors.all { it.code == 9020005 })
  }

  @Test
  fun singleFileAndNoActivity() {
    val picker = pick { mimeTypes = _uA("text/plain", "application/pdf") }
    assertEquals("*/*", picker.type)
    assertArrayEquals(arrayOf("text/plain", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    // A single pick arrives through setData instead of clipData.
    UTSAndroid.dispatchActivityResult(REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, Intent().setData(uri("a.txt")))
    assertEquals("a.txt", (calls[0].second as PickFileResult).files.single().name)

    // With the activity detached, pickFile calls fail and, as the assertion shows, no complete.
    UTSAndroid.attachHost(host.application, null)
    calls.clear()
    pickFileByJs(PickFileOptionsInternalJSONObject().apply {
      fail = UTSCallback { calls += "fail" to it[0] }
      complete = UTSCallback { calls += "complete" to it[0] }
    })
    assertEquals(listOf("fail"), calls.map { it.first })
  }

  /**
   * Builds a FileInfo in which only the name and the size vary.
   */
  private fun info(name: String, size: Number) = FileInfo("file:///x", name, size, "*/*", 0, 0)

  @Test
  fun constraintsCheckSizeBeforeTypeAndNormaliseExtensions() {
    // The size is checked first: a.exe of 10 bytes against a limit of 5 reports the size, though
    // its type is not allowed either.
    assertTrue(checkFileConstraints(info("a.exe", 10), 5, _uA("pdf")).reason.startsWith("file exceeds size limit"))
    // A leading dot and letter case are ignored (".pdf" matches "A.PDF"), and a maxSize of 0 sets
    // no limit.
    assertTrue(checkFileConstraints(info("A.PDF", 10), 0, _uA(".pdf")).valid)
    // Blank entries are skipped and "GZ" matches x.tar.gz by its last suffix.
    assertTrue(checkFileConstraints(info("x.tar.gz", 10), 0, _uA("", "GZ")).valid)
    assertEquals("file type not allowed", checkFileConstraints(info("a.exe", 1), 0, _uA("pdf")).reason)
    // A list holding only blanks allows nothing, while an empty list allows every type.
    assertEquals("file type not allowed", checkFileConstraints(info("a.exe", 1), 0, _uA("", "")).reason)
    assertTrue(checkFileConstraints(info("a.exe", 1), 0, _uA()).valid)
  }

  @Test
  fun mimeTypesFromExtensions() {
    assertEquals("application/pdf", getMimeTypeFromExtension(".PDF"))
    assertEquals("image/jpeg", getMimeTypeFromExtension("jpeg"))
    assertEquals("*/*", getMimeTypeFromExtension("unknown"))
  }
}
