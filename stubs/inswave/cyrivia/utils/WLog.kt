// Stand-in for the host framework's logger: the framework is served by no registry.
package inswave.cyrivia.utils

import android.util.Log

object WLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
