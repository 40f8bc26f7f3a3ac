/*
 * Makes sure the target file and its missing parent folders exist, then opens a FileOutputStream
 * on it and wraps it in a DownloadToOutputStream that does nothing until start() is called.
 */
package com.calvitec.mvvm.utils.file

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

/**
 * 下载文件
 * @param scope 协程Scope，如果在主线程调用此方法默认会使用协程线程去下载
 * @param url 下载链接地址
 * @param file 保存的文件，如果文件所在目录不存在，则创建所有文件夹
 */
fun downloadFile(scope: CoroutineScope, url: String, file: File): DownloadToOutputStream {
    if (file.isDirectory) {
        throw IllegalArgumentException("需要一个文件，但是${file.path}是一个文件夹")
    }

    if (!file.exists()) {
        // The name is the text after the last separator, and removing it as a suffix leaves the
        // parent path; for example, a/b/c.txt gives name c.txt and parent a/b/.
        val fileName = file.path.split("${File.separator}").last()
        val parent = File(file.path.removeSuffix(fileName))
        if (!parent.exists()) {
            parent.mkdirs()
        }
        file.createNewFile()
    }

    return DownloadToOutputStream(
        scope,
        url,
        FileOutputStream(file)
    )
}

/**
 * 下载文件
 * @param scope 协程Scope，如果在主线程调用此方法默认会使用协程线程去下载
 * @param url 下载链接地址
 * @param filePath 保存的文件路径，如果文件所在目录不存在，则创建所有文件夹
 */
fun downloadFile(scope: CoroutineScope, url: String, filePath: String): DownloadToOutputStream =
    downloadFile(scope, url, file = File(filePath))
