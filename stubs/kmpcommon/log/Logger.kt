// Stand-in for the kmpcommon logger, which can't be had here: a small working replacement with
// only the members this project calls. Lines go to standard error.
package kmpcommon.log

/** Writes one line per [log] call: the level, this logger's name, the message and the throwable. */
class Logger(private val name: String) {
    enum class Level { DEBUG, WARN }

    /** A child logger whose lines carry `parent/child` as their name. */
    fun fork(name: String): Logger = Logger("${this.name}/$name")

    fun log(level: Level, message: String, throwable: Throwable? = null) {
        System.err.println("$level [$name] $message" + (throwable?.let { ": $it" } ?: ""))
    }
}
