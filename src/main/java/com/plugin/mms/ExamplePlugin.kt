/*
 * Bridges four Tauri commands to helpers. Each parses its arguments into one of the nullable
 * argument classes below and fills defaults for missing fields. ping goes through Example, and the
 * three file commands go to FileOpenHelper, MediaGalleryHelper and FileDownloadHelper. In those
 * three, an exception from the helper becomes a reject carrying its message or a fixed fallback
 * text.
 */
package com.plugin.mms

import android.app.Activity
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

@TauriPlugin
class ExamplePlugin(private val activity: Activity): Plugin(activity) {
    private val implementation = Example()

    @Command
    fun ping(invoke: Invoke) {
        val args = invoke.parseArgs(PingArgs::class.java)

        val ret = JSObject()
        ret.put("value", implementation.pong(args.value ?: "default value :("))
        invoke.resolve(ret)
    }

    @Command
    fun open_file(invoke: Invoke) {
        val args = invoke.parseArgs(OpenFileArgs::class.java)
        val filePath = args.filePath ?: ""
        val mimeType = args.mimeType ?: "application/octet-stream"
        // The open runs on a new named thread, so the command returns at once and the promise is
        // settled later from that thread.
        Thread({
            try {
                FileOpenHelper.openFile(activity, filePath, mimeType)
                invoke.resolve(JSObject())
            } catch (e: Exception) {
                invoke.reject(e.message ?: "打开文件失败")
            }
        }, "MmsFileOpen-Worker").start()
    }

    @Command
    fun save_to_gallery(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(SaveToGalleryArgs::class.java)
            // This runs on the calling thread. A missing file name becomes MMS_ plus the current
            // epoch milliseconds, and a missing media type means image.
            val uri = MediaGalleryHelper.saveToGallery(
                activity.applicationContext,
                args.fileName ?: "MMS_${System.currentTimeMillis()}",
                args.mimeType ?: "application/octet-stream",
                args.mediaType ?: "image",
                args.filePath ?: ""
            )
            val ret = JSObject()
            ret.put("uri", uri)
            invoke.resolve(ret)
        } catch (e: Exception) {
            invoke.reject(e.message ?: "保存到相册失败")
        }
    }

    @Command
    fun download_file(invoke: Invoke) {
        val args = invoke.parseArgs(DownloadFileArgs::class.java)
        val url = args.url ?: ""
        val filePath = args.filePath ?: ""
        // The download runs on its own thread and resolves with the absolute path actually
        // written, which can differ from a relative filePath.
        Thread({
            try {
                val absolutePath = FileDownloadHelper.downloadToPath(
                    activity.applicationContext, url, filePath
                )
                val ret = JSObject()
                ret.put("absolutePath", absolutePath)
                invoke.resolve(ret)
            } catch (e: Exception) {
                invoke.reject(e.message ?: "下载失败")
            }
        }, "MmsFileDownload").start()
    }
}

/**
 * Fields are nullable so that a key absent from the call leaves null, which the commands replace
 * with defaults.
 */
@InvokeArg
class PingArgs {
    var value: String? = null
}

@InvokeArg
class OpenFileArgs {
    var filePath: String? = null
    var mimeType: String? = null
}

@InvokeArg
class SaveToGalleryArgs {
    var fileName: String? = null
    var mimeType: String? = null
    var mediaType: String? = null
    var filePath: String? = null
}

@InvokeArg
class DownloadFileArgs {
    var url: String? = null
    var filePath: String? = null
}
