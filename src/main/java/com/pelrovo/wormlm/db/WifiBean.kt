/*
 * Stores Wi-Fi access points in the WifiInfo table keyed by BSSID, and each instance saves or
 * deletes its own row. The companion holds the column names, a row parser, the table creation that
 * DBHelper calls, and the batch and search queries. Every operation goes through
 * DBHelper.instance, so it does nothing or returns null until init has run.
 */
package com.pelrovo.wormlm.db

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import java.io.Serializable

class WifiBean(
    var bssid: String,
    var ssid: String,
    var mac: String,
    var frequency: Int,
    var capabilities: String,
    var level: Int
) : Serializable {

    fun save() {
        DBHelper.instance?.use {
            // Because bssid is the primary key, SQLiteDatabase.insert rejects a duplicate bssid
            // instead of replacing the row.
            insert(
                TABLE_NAME,
                BSSID to bssid,
                SSID to ssid,
                MAC to mac,
                FREQUENCY to frequency,
                CAPABILITIES to capabilities,
                LEVEL to level
            )
        }
    }

    fun delete() {
        DBHelper.instance?.use {
            // The {bssid} placeholder is filled from the named argument, so only the row with this
            // bssid is deleted.
            delete(TABLE_NAME, "$BSSID = {$BSSID}", BSSID to bssid)
        }
    }

    companion object {

        val TABLE_NAME = "WifiInfo"

        val BSSID = "bssid"

        val SSID = "ssid"

        val MAC = "mac"

        val FREQUENCY = "frequency"

        val CAPABILITIES = "capabilities"

        val LEVEL = "level"

        val parser = object : MapRowParser<WifiBean> {
            override fun parseRow(columns: Map<String, Any?>): WifiBean {
                val bssid = columns[BSSID] as String
                val ssid = columns[SSID] as String
                val mac = columns[MAC] as String
                // SQLite returns INTEGER columns as Long, so they are narrowed to Int here; a NULL
                // text column makes its String cast throw.
                val frequency = (columns[FREQUENCY] as Long).toInt()
                val capabilities = columns[CAPABILITIES] as String
                val level = (columns[LEVEL] as Long).toInt()
                return WifiBean(bssid, ssid, mac, frequency, capabilities, level)
            }
        }

        fun create(db: SQLiteDatabase) {
            db.createTable(TABLE_NAME, true,
                BSSID to TEXT + PRIMARY_KEY,
                SSID to TEXT,
                MAC to TEXT,
                FREQUENCY to INTEGER,
                CAPABILITIES to TEXT,
                LEVEL to INTEGER
            )
        }


        fun saveList(list: List<WifiBean>) {
            DBHelper.instance?.use {
                // All the inserts run in one transaction, so they commit together.
                transaction {
                    list.forEach {
                        it.save()
                    }
                }
            }
        }

        fun getList(): List<WifiBean>? {
            return DBHelper.instance?.use {
                select(TABLE_NAME).parseList(parser)
            }
        }

        fun getListByKey(key: String): List<WifiBean>? {
            return DBHelper.instance?.use {
                // The key is wrapped in %, so it matches anywhere in the SSID: "home" finds
                // "MyHome-5G", because SQLite LIKE ignores ASCII case.
                select(TABLE_NAME).whereSimple("ssid LIKE ?", "%" + key + "%").parseList(parser)

            }
        }

    }

}
