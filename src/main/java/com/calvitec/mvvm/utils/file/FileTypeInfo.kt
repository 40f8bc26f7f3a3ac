/*
 * Holds a file type's name, MIME type and an optional typeHead.
 */
package com.calvitec.mvvm.utils.file

data class FileTypeInfo(
    var name: String,
    var mimeType: String,
    var typeHead: String?
)
