// A small working replacement for the Anko library: doAsync runs on a background executor, uiThread posts to the main Looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Handed to a doAsync task; weakRef holds the object doAsync was called on, so a task does not
 * keep it alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

/**
 * Runs task on a background thread. A throwable from the task goes to exceptionHandler (by
 * default its stack trace is printed), so a failed task ends quietly without its uiThread block.
 */
fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = { it.printStackTrace() },
        task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
        }
    })
}

/**
 * Runs f with the referenced object on the main thread: at once when already there, otherwise
 * posted to the main Looper. Returns false, and runs nothing, when the object is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}
