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
    if (!file.exists()) {
        return
    }
    val text = file.readLines()
    val sb = StringBuilder()
    for (line in text) {
        if (replaceText(line, sb, " int ", " String ")
            || replaceText(line, sb, "(int ", "(String ")
            || replaceText(line, sb, " Integer ", " String ")
            || replaceText(line, sb, "(Integer ", "(String ")
            || replaceText(line, sb, " long ", " String ")
            || replaceText(line, sb, "(long ", "(String ")
            || replaceText(line, sb, " double ", " String ")
            || replaceText(line, sb, "(double ", "(String ")
        ) {

        } else {
            sb.append(line + "\n")
        }

    }
    val newText = sb.toString()
    file.writeText(newText)
}


private fun replaceText(text: String, sb: StringBuilder, old: String, new:String): Boolean {
    return if (text.contains(other = old, ignoreCase = true)) {
        sb.append(text.replace(old, new, ignoreCase = true) + "\n")
        true
    } else {
        false
    }
}
