// Stand-in for RxDownload3's extensions (served by no registry here): actions on a downloaded file.
package zlc.season.rxdownload3.extension

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import zlc.season.rxdownload3.core.RealMission

interface Extension {
    fun action(context: Context, mission: RealMission)
}

/** Starts the package installer for the downloaded APK, shared through the app's FileProvider. */
class ApkInstallExtension : Extension {
    override fun action(context: Context, mission: RealMission) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", mission.file)
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}

/** Opens the app that the downloaded APK installed. */
class ApkOpenExtension : Extension {
    override fun action(context: Context, mission: RealMission) {
        val pm = context.packageManager
        val packageName = pm.getPackageArchiveInfo(mission.file.path, 0)?.packageName ?: return
        pm.getLaunchIntentForPackage(packageName)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
