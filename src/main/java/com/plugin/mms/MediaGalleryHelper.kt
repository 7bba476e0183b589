/*
 * Copies a file from app storage into the shared media store and returns the new entry's content
 * URI as a string. saveToGallery finds the source through resolveSourceFile and inserts a row in
 * the image or video collection. It then streams the bytes into that row and makes the entry
 * visible. On Android 10 and later it does this by clearing the pending flag. On older versions it
 * asks the media scanner to index the written path.
 */
package com.plugin.mms

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream

object MediaGalleryHelper {

  /**
   * An absolute path that does not exist falls through to the same search. For example, tmp/a.jpg
   * tries filesDir/tmp/a.jpg, filesDir/gallery-temp/a.jpg, cacheDir/a.jpg and
   * cacheDir/gallery-temp/a.jpg in that order.
   */
  private fun resolveSourceFile(context: Context, filePath: String): File {
    val raw = File(filePath)
    if (raw.isAbsolute && raw.exists() && raw.isFile) return raw

    val baseName = raw.name.ifBlank { filePath.substringAfterLast('/') }
    val candidates = listOf(
      File(context.filesDir, filePath.removePrefix("/")),
      File(context.filesDir, "gallery-temp/$baseName"),
      File(context.cacheDir, baseName),
      File(context.cacheDir, "gallery-temp/$baseName"),
    )

    for (candidate in candidates) {
      if (candidate.exists() && candidate.isFile) return candidate
    }

    throw IllegalArgumentException("文件不存在: $filePath")
  }

  fun saveToGallery(
    context: Context,
    fileName: String,
    mimeType: String,
    mediaType: String,
    filePath: String,
  ): String {
    val sourceFile = resolveSourceFile(context, filePath)
    if (sourceFile.length() <= 0L) {
      throw IllegalArgumentException("文件内容为空")
    }

    // Only "video", in any letter case, selects the video collection and Movies. Every other value
    // is stored as an image under Pictures.
    val isVideo = mediaType.equals("video", ignoreCase = true)
    val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      MediaStore.VOLUME_EXTERNAL_PRIMARY
    } else {
      MediaStore.VOLUME_EXTERNAL
    }
    val collection = if (isVideo) {
      MediaStore.Video.Media.getContentUri(volume)
    } else {
      MediaStore.Images.Media.getContentUri(volume)
    }

    val directory = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
    val relativePath = "$directory/MMS"

    // On API 29 and later the entry goes to Pictures/MMS or Movies/MMS and is inserted as pending,
    // which hides it from other apps until the copy is done. Older versions get neither column.
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
    }

    val resolver = context.contentResolver
    val uri = resolver.insert(collection, values)
      ?: throw IllegalStateException("无法创建相册文件")

    resolver.openOutputStream(uri)?.use { output ->
      FileInputStream(sourceFile).use { input ->
        input.copyTo(output)
      }
      output.flush()
    } ?: throw IllegalStateException("无法写入相册文件")

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val pendingComplete = ContentValues().apply {
        put(MediaStore.MediaColumns.IS_PENDING, 0)
      }
      resolver.update(uri, pendingComplete, null, null)
    } else {
      // Before API 29 the row's DATA column holds the file path, which is passed to the media
      // scanner. If the query returns no row, no scan is requested.
      val savedPath = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
      savedPath?.let {
        MediaScannerConnection.scanFile(
          context,
          arrayOf(it),
          arrayOf(mimeType),
          null,
        )
      }
    }

    return uri.toString()
  }
}
