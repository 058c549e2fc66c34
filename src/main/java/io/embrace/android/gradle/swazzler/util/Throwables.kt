package io.embrace.android.gradle.swazzler.util

/**
 * The innermost cause of this throwable, or the throwable itself when it has none.
 */
fun Throwable.findRootCause(): Throwable {
    var rootCause = this
    // The identity check stops at a throwable that names itself as its cause.
    while (rootCause.cause != null && rootCause.cause !== rootCause) {
        rootCause = rootCause.cause!!
    }
    return rootCause
}
