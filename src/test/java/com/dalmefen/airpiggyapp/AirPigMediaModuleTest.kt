/*
 * Drives AirPigMediaModule's three promise methods under Robolectric against an in-memory gallery
 * provider, a recording activity manager and a local HTTP server. GalleryProvider is registered
 * under the "media" authority, so the MediaStore uris the module writes land in its maps.
 * UriGrantRecorder captures each grantUriPermission the share makes. Each test starts the app and
 * takes its single native module. It then calls one method through a TestPromise that idles the
 * main looper until it settles, and checks the promise result together with what the gallery,
 * clipboard or started intents now hold.
 */
package com.dalmefen.airpiggyapp

import android.app.ActivityManager
import android.app.IActivityManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.ReactActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.util.ReflectionHelpers

/** The device's MediaStore: keeps each gallery item's columns and bytes. */
class GalleryProvider : ContentProvider() {
  /**
   * Current columns of each item by id; update merges into these, so IS_PENDING here shows the
   * last value written.
   */
  val items = mutableMapOf<Long, ContentValues>()
  /**
   * One temp file per item, handed out by openFile, so bytes the module writes can be read back.
   */
  val files = mutableMapOf<Long, File>()
  /**
   * Copies of the values as first inserted, before any update; IS_PENDING = 1 is checked here.
   */
  val inserted = mutableListOf<ContentValues>()
  /**
   * Every uri passed to delete, recorded even when no item matched.
   */
  val deleted = mutableListOf<Uri>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    // Ids start at 1 and follow the map size, so the first insert in a test gets id 1, the id
    // assertSavedAs reads.
    val id = items.size + 1L
    items[id] = ContentValues(values)
    inserted.add(ContentValues(values))
    files[id] = File.createTempFile("gallery", null)
    return ContentUris.withAppendedId(uri, id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    // The !! throws for an id never inserted; otherwise the new columns overwrite matching keys.
    items[ContentUris.parseId(uri)]!!.putAll(values)
    return 1
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    deleted.add(uri)
    // One row only if the id existed, zero otherwise.
    return if (items.remove(ContentUris.parseId(uri)) != null) 1 else 0
  }

  /**
   * Opens the item's own temp file in the requested mode, so the module's writes and later reads
   * see the same bytes.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(files[ContentUris.parseId(uri)], ParcelFileDescriptor.parseMode(mode))

  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null

  override fun getType(uri: Uri): String? = null
}

/** The system's part of grantUriPermission: records which package was granted which uri. */
@Implements(ActivityManager::class)
class UriGrantRecorder : ShadowActivityManager() {
  /**
   * grants is static and outlives each test, which is why start() clears it.
   */
  companion object {
    val grants = mutableListOf<Pair<String, Uri>>()

    /**
     * Replaces ActivityManager.getService, so the framework's service calls reach this proxy,
     * which keeps grantUriPermission's second and third arguments as (package, uri).
     */
    @Implementation(methodName = "getService")
    @JvmStatic
    fun recordingService(): IActivityManager =
      Proxy.newProxyInstance(IActivityManager::class.java.classLoader, arrayOf(IActivityManager::class.java)) { _, method, args ->
        if (method.name == "grantUriPermission") grants.add(args[1] as String to args[2] as Uri)
        // Every proxied method, grantUriPermission included, returns null.
        null
      } as IActivityManager
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UriGrantRecorder::class])
class AirPigMediaModuleTest {
  private lateinit var activity: ReactActivity
  private lateinit var module: AirPigMediaModule
  private lateinit var gallery: GalleryProvider
  /**
   * Eight bytes opening with the PNG signature's first four; every save, share and copy must
   * reproduce them exactly.
   */
  private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 1, 2, 3)
  /**
   * Port 0 lets the system pick a free port, read back through server.address.port.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  @Before
  fun start() {
    // FileProvider keeps the first root it found, and each test has a cache dir of its own.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    UriGrantRecorder.grants.clear()
    activity = startApp()
    // The app registers exactly one native module, so single() fails if there are more or none.
    module = activity.reactActivityDelegate.nativeModules.single() as AirPigMediaModule
    // Authority "media" is the MediaStore's, so the module's inserts, updates, deletes and opens
    // on MediaStore uris reach this provider.
    gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
    // Only /photo.jpg is served; any other path, such as /missing.png, gets HttpServer's 404.
    server.createContext("/photo.jpg") { exchange ->
      exchange.sendResponseHeaders(200, png.size.toLong())
      exchange.responseBody.use { it.write(png) }
    }
    server.start()
  }

  @After
  fun stop() = server.stop(0)

  private fun pngFile() = File.createTempFile("source", ".png").apply { writeBytes(png) }

  /**
   * Method references such as module::saveImageToGallery fit this shape; the call returns only
   * once the promise settles.
   */
  private fun call(method: (String?, TestPromise) -> Unit, uri: String?) = TestPromise().also { method(uri, it) }.await()

  private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

  /**
   * The item must be inserted with IS_PENDING 1 and end at 0, with its file holding the source
   * bytes, and the promise resolves to the item's uri on the external_primary volume.
   */
  private fun assertSavedAs(promise: TestPromise, extension: String, mimeType: String) {
    val item = gallery.items.getValue(1)
    assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external_primary"), 1).toString(), promise.value)
    assertTrue(item.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("airpiggy_\\d+\\.$extension")))
    assertEquals(mimeType, item.getAsString(MediaStore.Images.Media.MIME_TYPE))
    assertEquals("Pictures/AirPiggy", item.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    assertEquals(1, gallery.inserted.single().getAsInteger(MediaStore.Images.Media.IS_PENDING))
    assertEquals(0, item.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    assertArrayEquals(png, gallery.files.getValue(1).readBytes())
  }

  @Test
  fun savesAPlainPathImageToTheGallery() {
    // Blanks around the path are accepted, and the .png extension gives image/png.
    assertSavedAs(call(module::saveImageToGallery, " " + pngFile().path + " "), "png", "image/png")
  }

  @Test
  fun savesAnHttpImageToTheGallery() {
    // The extension comes from the URL path without its query, so photo.jpg saves as jpg and
    // image/jpeg even though the bytes are PNG.
    assertSavedAs(call(module::saveImageToGallery, "http://127.0.0.1:${server.address.port}/photo.jpg?size=large"), "jpg", "image/jpeg")
  }

  @Test
  fun aFailedSaveRejectsAndDropsTheIncompleteItem() {
    // One missing local file and one 404 from the server; each rejects after its gallery item was
    // made.
    for (uri in listOf("/no/such/image.png", "http://127.0.0.1:${server.address.port}/missing.png")) {
      assertEquals("SAVE_IMAGE_FAILED", call(module::saveImageToGallery, uri).code)
    }
    // Two deletes, one per failed save, leave no item behind.
    assertEquals(2, gallery.deleted.size)
    assertTrue(gallery.items.isEmpty())
  }

  @Test
  fun blankUrisRejectBeforeAnyWork() {
    // Blank, empty and null each reject with their own method's code, and nothing reaches the
    // gallery.
    assertEquals("SAVE_IMAGE_EMPTY_URI", call(module::saveImageToGallery, " ").code)
    assertEquals("SHARE_IMAGE_EMPTY_URI", call(module::shareImage, "").code)
    assertEquals("COPY_IMAGE_EMPTY_URI", call(module::copyImageToClipboard, null).code)
    assertTrue(gallery.items.isEmpty())
  }

  @Test
  fun sharesThroughAChooserFromTheCurrentActivity() {
    val target = ComponentName("com.example.chat", "com.example.chat.ShareActivity")
    shadowOf(activity.packageManager).addActivityIfNotPresent(target)
    shadowOf(activity.packageManager).addIntentFilterForActivity(
      target,
      IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )

    assertEquals(true, call(module::shareImage, pngFile().path).value)

    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("image/png", send.type)
    @Suppress("DEPRECATION")
    val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    // The shared uri comes from the app's FileProvider, not the source path, and is set both as
    // EXTRA_STREAM and as clip data, with read permission.
    assertEquals("com.dalmefen.airpiggyapp.fileprovider", shared.authority)
    assertEquals(shared, send.clipData!!.getItemAt(0).uri)
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertArrayEquals(png, read(shared))
    // Exactly one grant: to the registered target's package, for that same uri.
    assertEquals(listOf("com.example.chat" to shared), UriGrantRecorder.grants)
  }

  @Test
  fun copiesAContentImageToTheClipboard() {
    // Source item id 1, whose file holds the PNG bytes, given as a content uri rather than a path.
    val source = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external_primary"), 1)
    gallery.insert(source, ContentValues())
    gallery.files.getValue(1).writeBytes(png)

    assertEquals(true, call(module::copyImageToClipboard, "$source").value)

    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val copied = clipboard.primaryClip!!.getItemAt(0).uri
    // The clipboard holds a FileProvider uri with the same bytes, not the gallery uri passed in.
    assertEquals("com.dalmefen.airpiggyapp.fileprovider", copied.authority)
    assertArrayEquals(png, read(copied))
  }
}
