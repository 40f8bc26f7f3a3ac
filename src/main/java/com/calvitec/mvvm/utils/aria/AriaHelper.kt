/*
 * Sets up Aria once for the app: the init block runs Aria.init, and each lazy receiver is built
 * only on its first read.
 */
package com.calvitec.mvvm.utils.aria

import com.arialyy.aria.core.Aria
import com.calvitec.mvvm.app
import com.calvitec.mvvm.utils.aria.download.MvvmDownload
import com.calvitec.mvvm.utils.aria.download_group.MvvmDownloadGroup
import com.calvitec.mvvm.utils.aria.upload.MvvmUpload

object AriaHelper {
    val aria by lazy { Aria.get(app) }
    val download by lazy { Aria.download(MvvmDownload) }
    val downloadGroup by lazy { Aria.download(MvvmDownloadGroup) }
    val upload by lazy { Aria.upload(MvvmUpload) }

    /**
     * Runs before any lazy property can be read.
     */
    init {
        Aria.init(app)
    }
}
