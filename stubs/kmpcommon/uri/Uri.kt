// Stand-in for the kmpcommon URI type, which can't be had here: a small working replacement with
// only the members this project calls, handing the parsing on to java.net.URI.
package kmpcommon.uri

import java.net.URI

class Uri private constructor(private val uri: URI) {
    /** The scheme, e.g. `file` or `https`; null for a relative reference. */
    val scheme: String? get() = uri.scheme

    /** The decoded path, e.g. `/tmp/a b.png` for `file:///tmp/a%20b.png`. */
    val path: String? get() = uri.path

    override fun toString(): String = uri.toString()

    companion object {
        fun parse(string: String): Uri = Uri(URI(string))
    }
}
