/*
 * Changes int, Integer, long and double type words to String in Java bean source, starting from
 * one fixed path. main calls startCheckFile, checkFile recurses into directories, and changeBean
 * rewrites each plain file it reaches in place.
 */
package com.calvitec.script

import java.io.File

fun main() {
    startCheckFile()

}

private val path = "E:\\20200521\\project\\someuser\\LlMusic\\app\\src\\main\\java\\com\\exampleco\\ll\\music\\bean\\migu"
private fun startCheckFile() {
    val filePath = "E:\\20200521\\project\\someuser\\LlMusic\\app\\src\\main\\java\\com\\exampleco\\ll\\music\\bean\\netease\\NeteaseTrendPlaylistBean.java"
    val file = File(filePath)
    checkFile(file)
}

private fun checkFile(file: File) {
    if (file.isDirectory) {
        file.listFiles()?.forEach {
            if (file.isDirectory) {
                checkFile(it)
            } else {
                changeBean(file)
            }
        }
    } else {
        changeBean(file)
    }
}

// Rewrites numeric field and parameter types in a bean source file to String.
private fun changeBean(file: File) {
    // A missing path is skipped without error.
    if (!file.exists()) {
        return
    }
    val text = file.readLines()
    val sb = StringBuilder()
    for (line in text) {
        // Every kind on the line is rewritten, not only the first one found
        var newLine = line
        for ((old, new) in listOf(" int " to " String ", "(int " to "(String ", " Integer " to " String ",
            "(Integer " to "(String ", " long " to " String ", "(long " to "(String ",
            " double " to " String ", "(double " to "(String ")) {
            // Because ignoreCase is true, "private Long id;" matches " long " and becomes "private
            // String id;".
            newLine = newLine.replace(old, new, ignoreCase = true)
        }
        // readLines drops the original line endings, so every line, including the last, is written
        // back ending in "\n".
        sb.append(newLine + "\n")
    }
    // The whole file is replaced.
    file.writeText(sb.toString())
}

