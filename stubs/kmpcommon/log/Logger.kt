// Stand-in for the outside library kmpcommon, which no registry serves: only the members quavefen calls.
package kmpcommon.log

/**
 * A log sink that the caller hands in; each line carries a level, a tag and an optional throwable.
 */
interface Logger {
    enum class Level { DEBUG, INFO }

    fun log(level: Level, tag: String, message: String, throwable: Throwable?)
}
