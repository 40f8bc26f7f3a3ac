/*
 * Result of one download: file, source URL, save path, size.
 */
package com.calvitec.mvvm.utils.download

import java.io.File

data class DownloadBean(val fileName: String, val downloadUrl :String, val file : File, val savePath :String, val size :Long, val isNewDownloadFile :Boolean)
