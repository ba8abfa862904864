/*
 * File helpers that list a directory and write or read a whole file as text; write and read
 * failures are swallowed, giving a silent no-op or "" instead of exceptions.
 */
package com.pelrovo.core.utils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Arrays
import java.util.Collections

object FileUtils {

    /**
     * Returns null for a plain file, a missing path or an unlistable directory; for [b.txt, c/,
     * a/] the sort below gives [a/, c/, b.txt].
     */
    fun getFileList(file: File): List<File>? {
        if (file.isFile) return null
        val files = file.listFiles() ?: return null
        // Arrays.asList wraps the array in a fixed-size list, which can still be sorted in place.
        val list = Arrays.asList(*files)
        // directories first, then by name
        Collections.sort(list) { lhs, rhs ->
            when {
                lhs.isDirectory && rhs.isFile -> -1
                lhs.isFile && rhs.isDirectory -> 1
                else -> lhs.name.compareTo(rhs.name)
            }
        }
        return list
    }

    fun saveFile(path: String, content: String) {
        try {
            val file = File(path)
            // Creates missing parent directories so FileWriter can open the path; any existing
            // content is replaced.
            if (!file.exists()) {
                file.parentFile.mkdirs()
            }
            BufferedWriter(FileWriter(path)).use {
                it.write(content)
                it.flush()
            }
        } catch (e: Exception) {
            return
        }
    }

    fun readFile(path: String): String {
        try {
            val file: File = File(path)
            // A missing path or a directory reads as empty text, the same as a read error.
            if (!file.exists() || !file.isFile) {
                return ""
            }
            val reader = BufferedReader(FileReader(path))
            return reader.use { it.readText() }
        } catch (e: Exception) {
            return ""
        }
    }
}
