package com.calvitec.mvvm.utils.file

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.calvitec.mvvm.app
import java.io.File

/**
 * Where a file is saved through the content resolver: its folder relative to the shared storage,
 * and the MediaStore collection it goes into.
 */
enum class SaveFileType(val path: String) {
    Download(Environment.DIRECTORY_DOWNLOADS);

    val contentUri: Uri
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        }
}

private val fileTypes = listOf(
    FileTypeInfo("apk", "application/vnd.android.package-archive", null),
    FileTypeInfo("jpg", "image/jpeg", null),
    FileTypeInfo("jpeg", "image/jpeg", null),
    FileTypeInfo("png", "image/png", null),
    FileTypeInfo("gif", "image/gif", null),
    FileTypeInfo("webp", "image/webp", null),
    FileTypeInfo("mp4", "video/mp4", null),
    FileTypeInfo("mp3", "audio/mpeg", null),
    FileTypeInfo("pdf", "application/pdf", null),
    FileTypeInfo("txt", "text/plain", null),
    FileTypeInfo("html", "text/html", null),
    FileTypeInfo("json", "application/json", null),
    FileTypeInfo("zip", "application/zip", null),
    FileTypeInfo("doc", "application/msword", null),
    FileTypeInfo("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", null),
    FileTypeInfo("xls", "application/vnd.ms-excel", null),
    FileTypeInfo("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", null),
)

/**
 * The type of a file by its extension, or null when the path has none or it is unknown.
 */
fun getFileType(path: String?): FileTypeInfo? {
    val extension = path?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase()
    if (extension.isNullOrEmpty()) return null
    return fileTypes.firstOrNull { it.name == extension }
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { FileTypeInfo(extension, it, null) }
}

/**
 * Adds an entry for a new file to the shared storage and gives back its Uri to write to, or null
 * when the resolver refuses it. [extraValues] are added to the entry's values.
 */
fun insetFileToContentResolver(
    type: SaveFileType,
    mimeType: String,
    displayName: String,
    relativePath: String,
    extraValues: ContentValues?
): Uri? {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(relativePath)
            put(MediaStore.MediaColumns.DATA, File(dir, displayName).path)
        }
        extraValues?.let { putAll(it) }
    }
    return app.contentResolver.insert(type.contentUri, values)
}

private val keyValueStore by lazy { app.getSharedPreferences("mvvm_kv", Context.MODE_PRIVATE) }

/**
 * Reads a persisted value of the type of [default] (String, Int, Long, Float or Boolean).
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> mmkvGetValue(key: String, default: T): T {
    if (!keyValueStore.contains(key)) return default
    return when (default) {
        is String -> keyValueStore.getString(key, default)
        is Int -> keyValueStore.getInt(key, default)
        is Long -> keyValueStore.getLong(key, default)
        is Float -> keyValueStore.getFloat(key, default)
        is Boolean -> keyValueStore.getBoolean(key, default)
        else -> throw IllegalArgumentException("unsupported type: $default")
    } as T
}

/**
 * Persists a value (String, Int, Long, Float or Boolean).
 */
fun mmkvPutValue(key: String, value: Any) {
    keyValueStore.edit().apply {
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Boolean -> putBoolean(key, value)
            else -> throw IllegalArgumentException("unsupported type: $value")
        }
    }.apply()
}
