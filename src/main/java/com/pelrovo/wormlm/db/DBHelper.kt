/*
 * Opens the app's SQLite database through an Anko managed helper and keeps one shared instance,
 * set by init, that the bean classes query; upgrades carry over version-1 favorites.
 */
package com.pelrovo.wormlm.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.lantevel.locationmocker.db.FavoriteBean
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class DBHelper(
    ctx: Context,
    name: String,
    version: Int
) : ManagedSQLiteOpenHelper(ctx, name, version = version) {

    override fun onCreate(db: SQLiteDatabase) {
        WifiBean.create(db)
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // Version 1 databases: read the favorites and store them again
        if (oldVersion == 1) {
            val list = db.select(FavoriteBean.TABLE_NAME).parseList(FavoriteBean.parser)
            FavoriteBean.saveList(list)
        }
        // An upgrade from 1 to dbVersion 2 lands here, and create skips the table if it already
        // exists.
        if (newVersion <= 2) {
            WifiBean.create(db)
        }
    }

    companion object {
        const val dbVersion = 2
        /**
         * Stays null until init runs, so callers using ?. do nothing before then.
         */
        var instance: DBHelper? = null
        fun init(ctx: Application, name: String) {
            instance = DBHelper(ctx, name, dbVersion)
        }
    }

}
