// Stand-in for RxDownload3's mission and status classes (served by no registry here).
package zlc.season.rxdownload3.core

import java.io.File

class RealMission(val file: File)

open class Status(val downloadSize: Long = 0L, val totalSize: Long = 0L, val chunkFlag: Boolean = false)

class Waiting : Status()

class Downloading(downloadSize: Long, totalSize: Long, chunkFlag: Boolean) : Status(downloadSize, totalSize, chunkFlag)

class Succeed(size: Long) : Status(size, size)

class Failed(val throwable: Throwable) : Status()

class Suspend : Status()

class Deleted : Status()
