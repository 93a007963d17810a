// Stand-in for the host framework's coroutine extension: the framework is served by no registry.
package inswave.cyrivia.extension

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [schedule] in this scope and hands whatever it throws to [onException]. */
fun CoroutineScope.launchSafety(schedule: suspend CoroutineScope.() -> Unit, onException: (Throwable) -> Unit): Job =
    launch {
        try {
            schedule()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onException(e)
        }
    }
