/*
 * Downloads a URL with HTTP GET into a file in app storage and returns that file's absolute path.
 * downloadToPath maps the requested path to a file through resolveTargetFile and ensures the
 * parent directory exists. It then streams the response body into the file. Finally it checks that
 * the file is non-empty and, for .apk names, starts like a ZIP archive.
 */
package com.plugin.mms

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object FileDownloadHelper {

  private const val TAG = "MmsFileDownload"
  private const val BUFFER_SIZE = 1024 * 1024

  fun downloadToPath(context: Context, remoteUrl: String, filePath: String): String {
    val targetFile = resolveTargetFile(context, filePath)
    targetFile.parentFile?.let { parent ->
      if (!parent.exists() && !parent.mkdirs()) {
        throw IllegalStateException("无法创建目录: ${parent.absolutePath}")
      }
    }

    Log.d(TAG, "开始下载: url=$remoteUrl, target=${targetFile.absolutePath}")

    val url = URL(remoteUrl)
    // The connect timeout is 30 s, each read may wait up to 120 s, and redirects are followed.
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 30_000
      readTimeout = 120_000
      instanceFollowRedirects = true
    }

    try {
      val code = connection.responseCode
      // Only 2xx counts as success. A 404, for example, throws before the target file is opened.
      if (code !in 200..299) {
        throw IllegalStateException("下载失败: HTTP $code")
      }

      connection.inputStream.use { input ->
        FileOutputStream(targetFile).use { output ->
          val buffer = ByteArray(BUFFER_SIZE)
          // Copies in 1 MiB chunks until read returns -1 at end of stream.
          while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            output.write(buffer, 0, read)
          }
        }
      }

      if (!targetFile.exists() || targetFile.length() <= 0L) {
        throw IllegalStateException("下载结果为空")
      }

      validateApkFile(targetFile)
      Log.d(TAG, "下载完成: ${targetFile.absolutePath}, size=${targetFile.length()}")
      return targetFile.absolutePath
    } finally {
      connection.disconnect()
    }
  }

  private fun isApkFile(file: File): Boolean {
    return file.name.endsWith(".apk", ignoreCase = true)
  }

  /**
   * Files without an .apk name pass untouched. An .apk must be at least 1024 bytes and yield four
   * header bytes, and the first two of those are compared.
   */
  private fun validateApkFile(file: File) {
    if (!isApkFile(file)) return
    if (file.length() < 1024) {
      throw IllegalStateException("APK 文件无效或下载不完整，请重新下载")
    }
    file.inputStream().use { input ->
      val magic = ByteArray(4)
      val read = input.read(magic)
      if (read != 4) {
        throw IllegalStateException("APK 文件无效或下载不完整，请重新下载")
      }
      // An APK is a ZIP archive, which starts with "PK"
      val isZip = magic[0] == 0x50.toByte() &&
        magic[1] == 0x4B.toByte()
      if (!isZip) {
        throw IllegalStateException("下载的文件不是有效的 APK，请重新下载")
      }
    }
  }

  /**
   * An absolute path is used as given. For a relative path such as userData/a.apk, removing a
   * leading slash changes nothing. The first candidate is then dataDir/userData/a.apk, and it is
   * chosen when that directory exists or mkdirs succeeds.
   */
  private fun resolveTargetFile(context: Context, filePath: String): File {
    val raw = File(filePath)
    if (raw.isAbsolute) {
      raw.parentFile?.mkdirs()
      return raw
    }

    // Relative paths: take the first candidate whose parent directory exists or can be created
    val internalDir = context.applicationInfo.dataDir
    val candidates = listOf(
      File(internalDir, filePath.removePrefix("/")),
      File(internalDir, filePath.removePrefix("userData/")),
      File(File(internalDir, "userData"), filePath.removePrefix("/")),
      File(context.filesDir, filePath.removePrefix("/")),
    )

    for (candidate in candidates) {
      val parent = candidate.parentFile
      if (parent != null && (parent.exists() || parent.mkdirs())) {
        return candidate
      }
    }

    // Reached only when no candidate's parent could be created. This directory may still be
    // missing, and downloadToPath then throws when it cannot create it.
    val fallback = File(File(internalDir, "userData"), filePath.removePrefix("/"))
    fallback.parentFile?.mkdirs()
    return fallback
  }
}
