/*
 * Robolectric tests of WifiBean storage: save, list, search by part of a field, and delete. A
 * second test checks that DBHelper upgrades a version-1 database, moving its CollectModel rows
 * into FavoriteBean entries and creating the WifiInfo table.
 */
package com.pelrovo.wormlm.db

import android.database.sqlite.SQLiteDatabase
import com.lantevel.locationmocker.db.FavoriteBean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WifiBeanTest {

    @Test
    fun saveListSearchAndDelete() {
        WifiBean("aa:01", "HomeNet", "m1", 2412, "[WPA2]", -40).save()
        val office = WifiBean("aa:02", "OfficeNet", "m2", 5180, "[ESS]", -70)
        office.save()
        // Rows come back in save order, HomeNet first.
        assertEquals(listOf("HomeNet", "OfficeNet"), WifiBean.getList()!!.map { it.ssid })
        // A fragment of the SSID is enough for getListByKey to find the row.
        assertEquals(listOf("aa:02"), WifiBean.getListByKey("ffice")!!.map { it.bssid })
        office.delete()
        assertEquals(listOf("aa:01"), WifiBean.getList()!!.map { it.bssid })
    }

    @Test
    fun upgradeFromVersion1MovesFavoritesToMapDatabase() {
        val app = RuntimeEnvironment.getApplication()
        // The file is built by hand at version 1 with the old table, so opening it with DBHelper
        // at dbVersion runs the upgrade.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }, null).apply {
            execSQL("CREATE TABLE CollectModel(id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL)")
            execSQL("INSERT INTO CollectModel(name, latitude, longitude) VALUES ('公司', 39.9, 116.4)")
            version = 1
            close()
        }
        // the upgrade also creates the WifiInfo table (the query throws without it)
        DBHelper(app, "old.db", DBHelper.dbVersion).use { query(WifiBean.TABLE_NAME, null, null, null, null, null, null).close() }
        // Exactly one favourite must exist, keeping the old row's name and longitude.
        val moved = FavoriteBean.getList()!!.single()
        assertEquals("公司" to 116.4, moved.name to moved.longitude)
    }
}
