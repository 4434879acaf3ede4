/*
 * Callback through which an implementer is told that the given thread has completed.
 */
package com.aldero.utils;

public interface ThreadCompleteListener {

    void notifyOfThreadComplete(final Thread thread);
}
