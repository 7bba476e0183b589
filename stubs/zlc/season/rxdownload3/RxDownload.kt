// Stand-in for RxDownload3 (served by no registry here): downloads a URL over HTTP into the configured path,
// emitting each Status and posting its notification, and runs the extensions added to the DownloadConfig.
package zlc.season.rxdownload3

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import zlc.season.rxdownload3.core.DownloadConfig
import zlc.season.rxdownload3.core.Downloading
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.RealMission
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.core.Succeed
import zlc.season.rxdownload3.core.Waiting
import zlc.season.rxdownload3.extension.Extension
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Each subscription to the Flowable from create starts a new download of the URL, streaming every
 * chunk into the mission file as a Downloading status; extension later looks up that mission by
 * URL, so create must come first for that URL.
 */
object RxDownload {
    private val missions = ConcurrentHashMap<String, RealMission>()

    fun create(url: String): Flowable<Status> {
        val config = DownloadConfig.config
        val mission = RealMission(File(config.defaultPath, Uri.parse(url).lastPathSegment ?: "download"))
        missions[url] = mission
        return Flowable.create<Status>({ emitter ->
            val notificationManager = config.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            fun post(status: Status) {
                if (config.notification) {
                    config.notificationFactory?.build(config.context, mission, status)
                        ?.let { notificationManager.notify(mission.hashCode(), it) }
                }
                emitter.onNext(status)
            }
            post(Waiting())
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                val total = connection.contentLengthLong
                var done = 0L
                connection.inputStream.use { input ->
                    mission.file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            post(Downloading(done, total, total < 0))
                        }
                    }
                }
                post(Succeed(done))
            } catch (e: IOException) {
                post(Failed(e))
            }
            emitter.onComplete()
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
    }

    fun extension(url: String, type: Class<out Extension>): Maybe<Any> = Maybe.fromCallable {
        val config = DownloadConfig.config
        check(type in config.extensions) { "${type.simpleName} is not added to the DownloadConfig" }
        type.getDeclaredConstructor().newInstance().action(config.context, missions.getValue(url))
        url
    }
}
