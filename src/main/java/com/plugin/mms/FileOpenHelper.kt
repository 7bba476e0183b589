/*
 * Opens an app-stored file in another app on Android by finding it, staging it where FileProvider
 * can serve it, and starting a view or install intent. openFile drives the flow. resolveSourceFile
 * locates the file and validateApkFile checks APK headers. prepareShareableFile then links or
 * copies it, a content URI is built, read access is granted to listed packages, and the intent is
 * started. Every launch and settings redirect runs through runOnMainThread, which blocks until the
 * main-thread block finishes and rethrows its exception. Devices matched by isHarmonyDevice get
 * pinned video launches and a different install intent.
 */
package com.plugin.mms

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object FileOpenHelper {

    private const val TAG = "MmsFileOpen"

    private const val SHARE_DIR_NAME = "shared_open"
    private const val APK_STAGE_DIR_NAME = "apk_stage"

    /** 打开外部媒体应用前回调 */
    var onBeforeExternalMediaOpen: ((Activity) -> Unit)? = null

    /**
     * Invoked with the application context, before onBeforeExternalMediaOpen, and only when
     * launchHarmonyVideo runs; null means it is skipped.
     */
    var onStartKeepAlive: ((Context) -> Unit)? = null

    /**
     * Used to reach the main thread when runOnMainThread gets a context that is not an Activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Tried in this order by launchHarmonyVideo, and granted read access for videos when
     * isHarmonyDevice is true.
     */
    private val harmonyVideoPackages = listOf(
        "com.huawei.himovie.local",
        "com.huawei.hwvod",
        "com.android.mediacenter",
        "com.huawei.android.internal.app",
        "com.android.gallery3d",
        "com.google.android.apps.photos"
    )

    /**
     * Granted read access for APK URIs on every device; other devices get two extra installer
     * packages appended.
     */
    private val harmonyInstallerPackages = listOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.huawei.android.packageinstaller",
        "com.hihonor.android.packageinstaller",
        "com.huawei.packageinstaller"
    )

    internal fun isHarmonyDevice(): Boolean {
        // A null manufacturer or brand becomes empty, so the check returns false instead of
        // failing.
        val m = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
        val b = Build.BRAND?.lowercase(Locale.ROOT) ?: ""
        return m.contains("huawei") || m.contains("honor") ||
            b.contains("huawei") || b.contains("honor")
    }

    private fun runOnMainThread(context: Context, block: () -> Unit) {
        // Already on the main thread, so the block runs inline; posting it and then waiting on
        // get() would block the thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        // Wrapping the block in a FutureTask lets the caller wait for completion and see any
        // exception the block threw.
        val task = FutureTask { block() }
        val activity = context as? Activity
        if (activity != null) {
            activity.runOnUiThread(task)
        } else {
            mainHandler.post(task)
        }
        try {
            task.get()
        } catch (e: ExecutionException) {
            // Unwraps the ExecutionException so callers catch the block's own
            // IllegalStateException, as openFile expects.
            throw e.cause ?: e
        }
    }

    /**
     * 解析实际文件路径，支持绝对路径、userData 相对路径、应用数据目录、外部文件目录等多种位置
     */
    private fun resolveSourceFile(context: Context, filePath: String): File {
        val file = File(filePath)
        // An absolute path that exists is used as is; otherwise the path is tried against app
        // directories.
        if (file.isAbsolute && file.exists() && file.isFile) {
            Log.d(TAG, "命中绝对路径: ${file.absolutePath}")
            return file
        }

        // fileName drops directories, so a path like "docs/a.pdf" can still match "a.pdf" directly
        // under filesDir, cacheDir or the external files dir.
        val fileName = file.name.ifBlank { filePath.substringAfterLast('/') }
        val dataDir = context.applicationInfo.dataDir
        val filesDir = context.filesDir

        // The first existing regular file wins. For "userData/x.pdf", the first candidate is
        // dataDir/userData/x.pdf and the second is dataDir/x.pdf. If getExternalFilesDir returns
        // null, File treats the child as a path on its own.
        val candidates = listOf(
            File(dataDir, filePath.removePrefix("/")),
            File(dataDir, filePath.removePrefix("userData/")),
            File(File(dataDir, "userData"), filePath.removePrefix("/")),
            File(filesDir, filePath.removePrefix("/")),
            File(filesDir, fileName),
            File(context.cacheDir, fileName),
            File(context.getExternalFilesDir(null), filePath.removePrefix("/")),
            File(context.getExternalFilesDir(null), fileName)
        )

        for (candidate in candidates) {
            if (candidate.exists() && candidate.isFile) {
                Log.d(TAG, "命中候选路径: ${candidate.absolutePath}")
                return candidate
            }
        }

        Log.e(TAG, "文件不存在, 原始路径=$filePath, dataDir=$dataDir, filesDir=${filesDir.absolutePath}")
        // Thrown as IllegalArgumentException so openFile rethrows it unwrapped.
        throw IllegalArgumentException("文件不存在: $filePath")
    }

    private fun isApkFile(file: File): Boolean = file.name.endsWith(".apk", ignoreCase = true)

    private fun isVideoMimeType(mimeType: String): Boolean =
        mimeType.startsWith("video/", ignoreCase = true)

    private fun resolveMimeType(file: File, mimeType: String): String {
        if (isApkFile(file)) {
            return "application/vnd.android.package-archive"
        }
        return mimeType.ifBlank { "*/*" }
    }

    /**
     * getUriForFile throws IllegalArgumentException when the file lies outside every path
     * configured for this authority, so success means the file can be shared in place.
     */
    private fun canExposeViaFileProvider(context: Context, file: File): Boolean {
        return try {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    private fun linkOrCopyToDir(source: File, stageDir: File, label: String): File {
        if (!stageDir.exists() && !stageDir.mkdirs()) {
            throw IllegalStateException("无法创建共享目录: ${stageDir.absolutePath}")
        }

        val target = File(stageDir, source.name)
        // Equal length and modification time are taken as the same content, so repeated opens
        // reuse the staged file. Copies receive the source time below so this match holds next
        // time.
        if (target.exists() && target.isFile && target.length() == source.length() &&
            target.lastModified() == source.lastModified()
        ) {
            Log.d(TAG, "复用已存在的共享文件: ${target.absolutePath}")
            return target
        }
        // A stale target must be removed first, because Os.link fails when the target name exists.
        if (target.exists() && !target.delete()) {
            throw IllegalStateException("无法清理旧的共享文件: ${target.absolutePath}")
        }

        try {
            // A hard link shares the data without copying. If linking fails, for example across
            // file systems, control falls through to the copy.
            Os.link(source.absolutePath, target.absolutePath)
            Log.d(TAG, "已硬链接到 $label: ${target.absolutePath}")
            return target
        } catch (e: ErrnoException) {
            Log.d(TAG, "硬链接失败，回退复制: ${e.message}")
        }

        // Copies in 1 MiB buffers.
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output, 1024 * 1024)
            }
        }
        target.setLastModified(source.lastModified())
        Log.d(TAG, "已复制到 $label: ${target.absolutePath}")
        return target
    }

    /**
     * 优先尝试现有 file_paths，否则硬链接/复制到 FileProvider 可枚举目录再分享 URI。
     */
    private fun prepareShareableFile(context: Context, source: File, isApk: Boolean): File {
        if (canExposeViaFileProvider(context, source)) {
            Log.d(TAG, "原路径可直接通过 FileProvider 分享: ${source.absolutePath}")
            return source
        }

        // APKs are staged under cacheDir, other files under filesDir.
        val stageDir = if (isApk) {
            File(context.cacheDir, APK_STAGE_DIR_NAME)
        } else {
            File(context.filesDir, SHARE_DIR_NAME)
        }
        val dirLabel = if (isApk) APK_STAGE_DIR_NAME else SHARE_DIR_NAME
        Log.d(TAG, "原路径不在 FileProvider 白名单，准备链接或复制到 $dirLabel: ${source.absolutePath}")
        return linkOrCopyToDir(source, stageDir, dirLabel)
    }

    private fun ensureInstallPermission(context: Context) {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        // Returns without doing anything when the app may already request package installs.
        if (pm.canRequestPackageInstalls()) {
            return
        }

        Log.w(TAG, "缺少安装未知应用权限，跳转系统设置")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${appContext.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Opens this package's settings page on the main thread and waits for it; a missing
        // settings activity is only logged.
        runOnMainThread(context) {
            try {
                if (context is Activity) {
                    context.startActivity(intent)
                } else {
                    appContext.startActivity(intent)
                }
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "无法打开安装权限设置页", e)
            }
        }
        // Thrown after the redirect, so the install stops here and the user retries after granting
        // permission.
        throw IllegalStateException("请在设置中允许本应用安装未知应用，然后返回重新点击安装")
    }

    private fun buildApkInstallIntent(appContext: Context, uri: Uri): Intent {
        // Matching devices get ACTION_VIEW with the package-archive type; others get
        // ACTION_INSTALL_PACKAGE with the URI only. Both carry the URI in clipData with the
        // read-grant flag, plus NEW_TASK, since they may start from the application context.
        return if (isHarmonyDevice()) {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addCategory(Intent.CATEGORY_DEFAULT)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newUri(appContext.contentResolver, "apk", uri)
            }
        } else {
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newUri(appContext.contentResolver, "apk", uri)
            }
        }
    }

    private fun buildOpenIntent(
        appContext: Context,
        uri: Uri,
        mimeType: String,
        isApk: Boolean
    ): Intent {
        if (isApk) {
            return buildApkInstallIntent(appContext, uri)
        }
        val viewMime = if (isVideoMimeType(mimeType)) "video/*" else mimeType
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, viewMime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // No NEW_TASK here; launchIntentAsync adds it when it must start from the application
            // context.
            clipData = ClipData.newUri(appContext.contentResolver, "file", uri)
        }
    }

    private fun grantUriToPackages(context: Context, uri: Uri, packages: List<String>) {
        for (pkg in packages) {
            try {
                // A failing package is logged and skipped, so the remaining packages still get
                // access.
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                Log.w(TAG, "授权 URI 给 $pkg 失败", e)
            }
        }
    }

    private fun grantUriToKnownPackages(
        context: Context,
        uri: Uri,
        isApk: Boolean,
        isVideo: Boolean
    ) {
        // APKs grant to installer packages on every device and videos only on matching devices.
        // Other types get no explicit grants and rely on the intent's flag.
        when {
            isApk -> {
                val pkgs = if (isHarmonyDevice()) harmonyInstallerPackages
                else harmonyInstallerPackages + listOf(
                    "com.miui.packageinstaller",
                    "com.samsung.android.packageinstaller"
                )
                grantUriToPackages(context, uri, pkgs)
            }
            isVideo && isHarmonyDevice() -> grantUriToPackages(context, uri, harmonyVideoPackages)
        }
    }

    /** 鸿蒙：直接指定视频应用包名拉起，不依赖 resolveActivity */
    private fun launchHarmonyVideo(activity: Activity, intent: Intent) {
        // Both callbacks run on the main thread, because launchIntentAsync calls this inside
        // runOnMainThread.
        onStartKeepAlive?.invoke(activity.applicationContext)
        onBeforeExternalMediaOpen?.invoke(activity)
        for (pkg in harmonyVideoPackages) {
            try {
                // Each attempt copies the intent and pins it to one package;
                // ActivityNotFoundException moves on to the next package.
                val launchIntent = Intent(intent).apply {
                    setPackage(pkg)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                activity.startActivity(launchIntent)
                Log.d(TAG, "已用 $pkg 打开视频")
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
        // If no listed package handles the intent, the unpinned intent goes to any handler; if
        // none exists, the exception reaches launchIntentAsync.
        val fallback = Intent(intent).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        activity.startActivity(fallback)
        Log.d(TAG, "已用系统默认应用打开视频")
    }

    private fun launchIntentAsync(
        context: Context,
        intent: Intent,
        useChooser: Boolean,
        chooserTitle: String,
        isApk: Boolean,
        isVideo: Boolean
    ) {
        val appContext = context.applicationContext
        val activity = context as? Activity
        // The chooser takes the inner intent's clipData, so the content URI is carried on the
        // outer intent as well.
        val launchIntent = if (useChooser) {
            Intent.createChooser(intent, chooserTitle).apply {
                clipData = intent.clipData
            }
        } else {
            intent
        }

        runOnMainThread(context) {
            try {
                // APK intents always take the last branch, as does any launch without an Activity.
                // That branch starts from the application context with NEW_TASK.
                if (activity != null && isVideo && isHarmonyDevice()) {
                    launchHarmonyVideo(activity, launchIntent)
                } else if (activity != null && !isApk) {
                    activity.startActivity(launchIntent)
                } else {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(launchIntent)
                }
                Log.d(TAG, "已启动外部应用处理文件, action=${launchIntent.action}")
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "没有应用可处理该文件", e)
                // Both failures become IllegalStateException, which runOnMainThread rethrows to
                // openFile's caller.
                throw IllegalStateException("没有可用的应用打开此文件类型", e)
            } catch (e: SecurityException) {
                Log.e(TAG, "打开文件权限不足", e)
                throw IllegalStateException("没有权限打开此文件", e)
            }
        }
    }

    /**
     * Non-APK files pass without checks.
     */
    private fun validateApkFile(file: File) {
        if (!isApkFile(file)) {
            return
        }
        // Files under 1024 bytes are rejected as truncated.
        if (file.length() < 1024) {
            throw IllegalArgumentException("APK 文件无效或下载不完整，请重新下载")
        }
        file.inputStream().use { stream ->
            val header = ByteArray(4)
            if (stream.read(header) != header.size) {
                throw IllegalArgumentException("APK 文件无效或下载不完整，请重新下载")
            }
            // APKs are ZIP archives, whose header begins with the bytes 'P' 'K'.
            if (header[0] != 'P'.code.toByte() || header[1] != 'K'.code.toByte()) {
                throw IllegalArgumentException("下载的文件不是有效的 APK，请重新下载")
            }
        }
    }

    /**
     * 使用系统应用打开文件
     * @param context 上下文
     * @param filePath 文件路径
     * @param mimeType MIME 类型，如 "application/pdf"
     */
    fun openFile(context: Context, filePath: String, mimeType: String) {
        val appContext = context.applicationContext
        try {
            val sourceFile = resolveSourceFile(appContext, filePath)
            val isApk = isApkFile(sourceFile)
            // Validation runs before staging, so a broken APK is never linked or copied.
            validateApkFile(sourceFile)

            val file = prepareShareableFile(appContext, sourceFile, isApk)
            // Permission is checked after staging, so the staged file already exists when the user
            // retries with permission granted.
            if (isApk) {
                ensureInstallPermission(context)
            }

            val authority = "${appContext.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(appContext, authority, file)
            val resolvedMime = resolveMimeType(file, mimeType)
            Log.d(
                TAG,
                "打开文件: path=${file.absolutePath}, mime=$resolvedMime, uri=$uri, isApk=$isApk, " +
                    "harmony=${isHarmonyDevice()}, thread=${Thread.currentThread().name}"
            )

            val isVideo = isVideoMimeType(resolvedMime)
            val intent = buildOpenIntent(appContext, uri, resolvedMime, isApk)
            // Explicit grants come before the launch, so pinned video packages and installers can
            // read the URI.
            grantUriToKnownPackages(appContext, uri, isApk, isVideo)
            // A chooser is shown only for files that are neither APK nor video.
            val useChooser = !isApk && !isVideo
            launchIntentAsync(
                context = context,
                intent = intent,
                useChooser = useChooser,
                chooserTitle = "打开文件",
                isApk = isApk,
                isVideo = isVideo
            )
        } catch (e: IllegalStateException) {
            // IllegalStateException and IllegalArgumentException already carry user-facing
            // messages and pass through unchanged. Anything else, such as an I/O failure while
            // copying, is wrapped with its message or class name.
            throw e
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "打开文件失败", e)
            throw IllegalStateException("打开文件失败: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }
}
