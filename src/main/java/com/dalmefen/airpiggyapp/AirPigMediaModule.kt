/*
 * Exposes three promise-based React Native methods that take an image location and either save it
 * to the gallery, open a share chooser for it, or put it on the clipboard. The location can be an
 * http/https URL, a content or file URI, or a bare path. Each call rejects a blank URI at once and
 * otherwise does its I/O on a new background thread. Sharing and copying first copy the bytes into
 * the app cache, expose that copy through a FileProvider URI, and then switch to the UI queue
 * thread for the intent or clipboard work. Saving uses MediaStore on Android 10 and above, and a
 * public Pictures file plus a media scan below that.
 */
package com.dalmefen.airpiggyapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

@ReactModule(name = AirPigMediaModule.NAME)
class AirPigMediaModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun saveImageToGallery(uri: String?, promise: Promise) {
    // A null or blank URI is rejected on the calling thread, before any worker thread is started.
    if (uri.isNullOrBlank()) {
      promise.reject("SAVE_IMAGE_EMPTY_URI", "Image uri is empty")
      return
    }

    // Downloading and copying run on a new worker thread, and the promise is settled from that
    // thread.
    Thread {
      try {
        // Resolves with the MediaStore content URI string on Android 10+, or with the absolute
        // file path on older versions.
        promise.resolve(saveImage(uri.trim()))
      } catch (error: Exception) {
        promise.reject("SAVE_IMAGE_FAILED", error.message, error)
      }
    }.start()
  }

  @ReactMethod
  fun shareImage(uri: String?, promise: Promise) {
    if (uri.isNullOrBlank()) {
      promise.reject("SHARE_IMAGE_EMPTY_URI", "Image uri is empty")
      return
    }

    Thread {
      try {
        val imageFile = cacheImage(uri.trim())
        val contentUri = getShareUri(imageFile)
        val mimeType = guessMimeType(imageFile.name)

        // Failures inside this UI-thread block are caught by the inner catch, because the outer
        // try has already finished by the time it runs.
        reactContext.runOnUiQueueThread {
          try {
            val shareIntent =
              Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // ClipData and the read-grant flag carry the URI permission to the chosen target,
                // and grantReadPermission also grants it directly to each activity that resolves
                // the send intent.
                clipData = ClipData.newUri(reactContext.contentResolver, "AirPiggy image", contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              }
            grantReadPermission(shareIntent, contentUri)

            val chooser = Intent.createChooser(shareIntent, "Share image")
            // Without a current activity, the chooser is started from the application context,
            // which requires FLAG_ACTIVITY_NEW_TASK.
            val currentActivity = currentActivity

            if (currentActivity != null) {
              currentActivity.startActivity(chooser)
            } else {
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              reactContext.applicationContext.startActivity(chooser)
            }

            // Resolves true as soon as the chooser is launched, not when the user finishes
            // sharing.
            promise.resolve(true)
          } catch (error: Exception) {
            promise.reject("SHARE_IMAGE_FAILED", error.message, error)
          }
        }
      } catch (error: Exception) {
        promise.reject("SHARE_IMAGE_FAILED", error.message, error)
      }
    }.start()
  }

  @ReactMethod
  fun copyImageToClipboard(uri: String?, promise: Promise) {
    if (uri.isNullOrBlank()) {
      promise.reject("COPY_IMAGE_EMPTY_URI", "Image uri is empty")
      return
    }

    Thread {
      try {
        val imageFile = cacheImage(uri.trim())
        val contentUri = getShareUri(imageFile)

        // The clipboard is set on the UI queue thread, using the same FileProvider URI as sharing.
        reactContext.runOnUiQueueThread {
          try {
            val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
              ClipData.newUri(reactContext.contentResolver, "AirPiggy image", contentUri),
            )
            promise.resolve(true)
          } catch (error: Exception) {
            promise.reject("COPY_IMAGE_FAILED", error.message, error)
          }
        }
      } catch (error: Exception) {
        promise.reject("COPY_IMAGE_FAILED", error.message, error)
      }
    }.start()
  }

  /**
   * The extension, and therefore the MIME type, comes from the URI text, not from the downloaded
   * bytes.
   */
  private fun saveImage(uri: String): String {
    val fileName = buildFileName(uri)
    val mimeType = guessMimeType(fileName)

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      saveImageByMediaStore(uri, fileName, mimeType)
    } else {
      saveImageByPublicFile(uri, fileName, mimeType)
    }
  }

  private fun saveImageByMediaStore(uri: String, fileName: String, mimeType: String): String {
    val resolver = reactContext.contentResolver
    // The entry stays pending until its bytes are fully written.
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
      put(MediaStore.Images.Media.MIME_TYPE, mimeType)
      // The item lands under Pictures/AirPiggy on the primary external volume.
      put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/AirPiggy")
      put(MediaStore.Images.Media.IS_PENDING, 1)
    }

    val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val contentUri = resolver.insert(collection, values)
      ?: throw IllegalStateException("Cannot create gallery item")

    try {
      openInputStream(uri).use { input ->
        resolver.openOutputStream(contentUri)?.use { output ->
          input.copyTo(output)
        } ?: throw IllegalStateException("Cannot open gallery output stream")
      }

      // Clearing values leaves only IS_PENDING=0, so the update changes nothing but the pending
      // state, and the finished item becomes visible.
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(contentUri, values, null, null)
      return contentUri.toString()
    } catch (error: Exception) {
      // Drop the incomplete gallery entry.
      resolver.delete(contentUri, null, null)
      throw error
    }
  }

  private fun saveImageByPublicFile(uri: String, fileName: String, mimeType: String): String {
    // FileOutputStream overwrites any existing file in Pictures/AirPiggy that has the same name.
    val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AirPiggy")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Cannot create gallery directory")
    }

    val outputFile = File(directory, fileName)
    openInputStream(uri).use { input ->
      FileOutputStream(outputFile).use { output ->
        input.copyTo(output)
      }
    }

    // The scan has a null callback, so the path is returned before the gallery may list the file.
    MediaScannerConnection.scanFile(
      reactContext,
      arrayOf(outputFile.absolutePath),
      arrayOf(mimeType),
      null,
    )

    return outputFile.absolutePath
  }

  private fun cacheImage(uri: String): File {
    // Copies are kept under cacheDir/image-share with timestamped names and are not removed by
    // this class.
    val directory = File(reactContext.cacheDir, "image-share")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Cannot create image cache directory")
    }

    val outputFile = File(directory, buildFileName(uri))
    openInputStream(uri).use { input ->
      FileOutputStream(outputFile).use { output ->
        input.copyTo(output)
      }
    }

    return outputFile
  }

  /**
   * The authority is "<packageName>.fileprovider", and getUriForFile throws unless a provider with
   * that authority covers the cache directory.
   */
  private fun getShareUri(imageFile: File): Uri =
    FileProvider.getUriForFile(
      reactContext,
      "${reactContext.packageName}.fileprovider",
      imageFile,
    )

  /**
   * Queries the activities that match the intent with MATCH_DEFAULT_ONLY, using the long-flags
   * overload on Android 13+ and the int overload before that.
   */
  private fun grantReadPermission(intent: Intent, contentUri: Uri) {
    val resolveInfos =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.packageManager.queryIntentActivities(
          intent,
          PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
        )
      } else {
        @Suppress("DEPRECATION")
        reactContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
      }

    resolveInfos.forEach { resolveInfo ->
      reactContext.grantUriPermission(
        resolveInfo.activityInfo.packageName,
        contentUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION,
      )
    }
  }

  private fun openInputStream(uri: String): InputStream {
    return when {
      // Scheme checks ignore case; HTTP waits up to 15 s to connect and 20 s per read, and it
      // follows redirects.
      uri.startsWith("http://", true) || uri.startsWith("https://", true) -> {
        val connection = URL(uri).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.instanceFollowRedirects = true
        connection.inputStream
      }

      uri.startsWith("content://", true) || uri.startsWith("file://", true) -> {
        reactContext.contentResolver.openInputStream(Uri.parse(uri))
          ?: throw IllegalStateException("Cannot open image uri")
      }

      else -> FileInputStream(File(uri))
    }
  }

  private fun buildFileName(uri: String): String {
    // Query and fragment are cut first, then the text after the last "/" and its last "." is
    // taken; e.g. ".../photo.WEBP?x=1#y" gives "webp", while ".../image" or ".../a.bmp" falls back
    // to "jpg".
    val cleanPath = uri.substringBefore("?").substringBefore("#")
    val extension =
      cleanPath
        .substringAfterLast("/", "")
        .substringAfterLast(".", "")
        .lowercase(Locale.ROOT)
        .takeIf { it in setOf("jpg", "jpeg", "png", "gif", "webp") }
        ?: "jpg"

    // The name depends only on the current millisecond, so two calls in the same millisecond
    // produce the same name.
    return "airpiggy_${System.currentTimeMillis()}.$extension"
  }

  /**
   * Anything other than png, gif or webp, including jpg and jpeg, maps to image/jpeg.
   */
  private fun guessMimeType(fileName: String): String =
    when (fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)) {
      "png" -> "image/png"
      "gif" -> "image/gif"
      "webp" -> "image/webp"
      else -> "image/jpeg"
    }

  companion object {
    /**
     * JavaScript looks the module up under this name.
     */
    const val NAME = "AirPigMedia"
  }
}
