/*
 * Creates the SQLite schema for saved favorite locations, using FavoriteBean's table and column
 * names. init stores one helper in the companion, and callers reach the database through that
 * shared instance.
 */
package com.lantevel.locationmocker.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class DBHelper(ctx: Context, name: String, version: Int) : ManagedSQLiteOpenHelper(ctx, name, null, version) {

    companion object {
        var instance: DBHelper? = null

        fun init(ctx: Application) {
            // Until this runs, instance is null, so every FavoriteBean call made through
            // instance?.use does nothing and returns null.
            instance = DBHelper(ctx, dbName, dbVersion)
        }

        const val dbName = "hcz.map.module.db"
        const val dbVersion = 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(FavoriteBean.TABLE_NAME, true, Pair(FavoriteBean.ID, INTEGER + PRIMARY_KEY),
                Pair(FavoriteBean.NAME, TEXT),
                Pair(FavoriteBean.LATITUDE, REAL),
                Pair(FavoriteBean.LONGITUDE, REAL))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

}
