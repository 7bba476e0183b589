// Stand-in for RxDownload3's DownloadConfig (served by no registry here). Missions live for this process:
// there is no database and no service, and a mission starts when it is subscribed.
package zlc.season.rxdownload3.core

import android.content.Context
import zlc.season.rxdownload3.extension.Extension
import zlc.season.rxdownload3.notification.NotificationFactory

object DownloadConfig {
    internal lateinit var config: Builder

    fun init(builder: Builder) {
        config = builder
    }

    class Builder private constructor(internal val context: Context) {
        internal var defaultPath: String = context.cacheDir.path
        internal var notification = false
        internal var notificationFactory: NotificationFactory? = null
        internal val extensions = mutableListOf<Class<out Extension>>()

        fun enableDb(enable: Boolean) = this

        fun enableService(enable: Boolean) = this

        fun enableAutoStart(enable: Boolean) = this

        fun enableNotification(enable: Boolean) = apply { notification = enable }

        fun setNotificationFactory(factory: NotificationFactory) = apply { notificationFactory = factory }

        fun setDefaultPath(path: String) = apply { defaultPath = path }

        fun addExtension(type: Class<out Extension>) = apply { extensions += type }

        companion object {
            fun create(context: Context) = Builder(context.applicationContext)
        }
    }
}
