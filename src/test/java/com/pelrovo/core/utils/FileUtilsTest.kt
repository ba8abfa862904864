/*
 * Checks that ParcelUtils writes parcels to a file and reads them back, and that FileUtils saves,
 * reads and lists files. Everything happens inside a JUnit temporary folder that is removed after
 * each test.
 */
package com.pelrovo.core.utils

import android.graphics.Point
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun parcelsRoundTripThroughFile() {
        val file = tmp.newFile("points.bin")
        FileOutputStream(file).use { out ->
            ParcelUtils.writeParcel(out, Point(1, 2))
            // Two parcels in one stream, one with a negative and a large coordinate, must read
            // back in order as a list.
            ParcelUtils.writeParcel(out, Point(-300, 70000))
        }
        assertEquals(listOf(Point(1, 2), Point(-300, 70000)), ParcelUtils.readParcelsFromFile(file.path, Point.CREATOR))
    }

    @Test
    fun saveReadAndListDirectoriesFirst() {
        val root = tmp.root
        FileUtils.saveFile(File(root, "a/new/b.txt").path, "第一行\nsecond")
        FileUtils.saveFile(File(root, "c.txt").path, "old")
        FileUtils.saveFile(File(root, "c.txt").path, "new")
        File(root, "z").mkdir()
        assertEquals("第一行\nsecond", FileUtils.readFile(File(root, "a/new/b.txt").path))
        assertEquals("new", FileUtils.readFile(File(root, "c.txt").path))
        // Directories come first, a then z, then the file c.txt; saving into a/new created the
        // missing folders, and the second save replaced old.
        assertEquals(listOf("a", "z", "c.txt"), FileUtils.getFileList(root)!!.map { it.name })
    }
}
