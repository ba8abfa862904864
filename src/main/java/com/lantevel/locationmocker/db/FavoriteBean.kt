/*
 * Stores favorite locations as rows of the table DBHelper creates, going through
 * DBHelper.instance. Reads turn each row into a bean with the shared parser, and writes insert or
 * delete one row. saveList runs many inserts inside one transaction.
 */
package com.lantevel.locationmocker.db

import java.io.Serializable

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

class FavoriteBean (
        var id: Long = -1,
        var name: String = "",
        var longitude: Double = 0.0,
        var latitude: Double = 0.0
) : Serializable {

    companion object {
        val TABLE_NAME = "CollectModel"

        val ID = "id"
        val NAME = "name"
        val LONGITUDE = "longitude"
        val LATITUDE = "latitude"

        fun saveList(list: List<FavoriteBean>) {
            DBHelper.instance?.use {
                transaction {
                    // If any insert throws, the transaction is never marked successful, so none of
                    // the list is committed.
                    list.forEach {
                        it.save()
                    }
                }
            }
        }

        fun getList(): List<FavoriteBean>? = DBHelper.instance?.use {
            select(TABLE_NAME).parseList(parser)
        }

        // the key is bound as an escaped argument, not pasted into the SQL
        fun getListByKey(key: String): List<FavoriteBean>? = DBHelper.instance?.use {
            // For key "park" the pattern is "%park%", which matches any name containing park.
            select(TABLE_NAME).whereArgs("name LIKE {key}", "key" to "%$key%").parseList(parser)
        }

        val parser = object : MapRowParser<FavoriteBean> {
            // The casts expect SQLite to return INTEGER columns as Long and REAL columns as
            // Double.
            override fun parseRow(columns: Map<String, Any?>) =
                    FavoriteBean(columns[ID] as Long, columns[NAME] as String, columns[LONGITUDE] as Double, columns[LATITUDE] as Double)
        }

    }

    fun save() {
        DBHelper.instance?.use {
            // The id field is not inserted, so SQLite assigns the row id, and this object's id
            // keeps its old value.
            insert(TABLE_NAME,
                    Pair(NAME, name),
                    Pair(LONGITUDE, longitude),
                    Pair(LATITUDE, latitude))
        }
    }

    fun delete() {
        DBHelper.instance?.use {
            delete(TABLE_NAME,
                    "$ID = {$ID}",
                    Pair(ID, id))
        }
    }
}
