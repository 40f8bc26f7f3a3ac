/*
 * Base download callback that turns AsyncThread.AsyncThreadCall's generic progress arrays into
 * three-value calls. Its other overrides only forward to the interface defaults, so subclasses can
 * override them.
 */
package com.calvitec.mvvm.utils.download

import com.calvitec.mvvm.utils.thread.AsyncThread

/**
 * 下载监听
 */
abstract class DownListener :AsyncThread.AsyncThreadCall<Long, DownloadBean?> {
    final override fun onProgressUpdate(values: Array<out Long>) {
        super.onProgressUpdate(values)
        // The array needs at least three values, read in order as downloaded size, total size and
        // progress; fewer would throw.
        onProgressUpdate(values[0],values[1],values[2])
    }
    open fun onProgressUpdate(downloadSize : Long ,totalSize :Long ,progress :Long){
    }

    final override fun onProgressUpdateInIoThread(values: Array<out Long>) {
        super.onProgressUpdateInIoThread(values)
        onProgressUpdateInIoThread(values[0],values[1],values[2])
    }
    open fun onProgressUpdateInIoThread(downloadSize : Long ,totalSize :Long ,progress :Long){
    }

    override fun onComplete(result: DownloadBean?) {
        super.onComplete(result)
    }
    override fun onCancelled(result: DownloadBean?) {
        super.onCancelled(result)
    }
    override fun onCancelled() {
        super.onCancelled()
    }
    override fun onError(error: Throwable) {
        super.onError(error)
    }
    override fun onStart() {
        super.onStart()
    }
}
