// A small working replacement for the Anko library's SQLite helpers, on Android's own SQLite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement

/**
 * use { } opens the writable database and closes it when the outermost use on this helper ends,
 * so nested calls (a save inside a transaction) share one open database.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (openCount++ == 0) db = writableDatabase
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openCount == 0) {
            db?.close()
            db = null
        }
    }
}

/** A column type; `+` joins a type and its modifiers, as in INTEGER + PRIMARY_KEY. */
class SqlType(val definition: String) {
    operator fun plus(other: SqlType) = SqlType("$definition ${other.definition}")
    override fun toString() = definition
}

val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

/** Turns one row, column name to value (Long, Double, String, ByteArray or null), into a T. */
interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

private fun quote(name: String) = "`" + name.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot${quote(tableName)} (", ")") {
        "${quote(it.first)} ${it.second.definition}"
    })
}

/** Returns the new row id, or -1 when the row could not be stored (e.g. a duplicate key). */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val cv = ContentValues()
    values.forEach { (key, value) ->
        when (value) {
            null -> cv.putNull(key)
            is Boolean -> cv.put(key, value)
            is Byte -> cv.put(key, value)
            is Short -> cv.put(key, value)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            is Float -> cv.put(key, value)
            is Double -> cv.put(key, value)
            is ByteArray -> cv.put(key, value)
            else -> cv.put(key, value.toString())
        }
    }
    return insert(tableName, null, cv)
}

/**
 * Each `{name}` in the clause becomes a `?`, and the value given under that name is bound to it
 * in order; values never enter the SQL text.
 */
private fun bindNamed(clause: String, args: Array<out Pair<String, Any>>): Pair<String, List<Any>> {
    val named = args.toMap()
    val values = ArrayList<Any>()
    val sql = Regex("\\{([^{}]+)\\}").replace(clause) {
        val key = it.groupValues[1]
        values.add(named[key] ?: throw IllegalArgumentException("No value given for {$key}"))
        "?"
    }
    return Pair(sql, values)
}

private fun SQLiteStatement.bindValue(index: Int, value: Any) {
    when (value) {
        is Boolean -> bindLong(index, if (value) 1 else 0)
        is Byte, is Short, is Int, is Long -> bindLong(index, (value as Number).toLong())
        is Float, is Double -> bindDouble(index, (value as Number).toDouble())
        is ByteArray -> bindBlob(index, value)
        else -> bindString(index, value.toString())
    }
}

/** Returns the number of rows deleted; an empty clause deletes every row. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (where, values) = bindNamed(whereClause, args)
    val sql = "DELETE FROM ${quote(tableName)}" + if (where.isEmpty()) "" else " WHERE $where"
    return compileStatement(sql).use { statement ->
        values.forEachIndexed { i, value -> statement.bindValue(i + 1, value) }
        statement.executeUpdateDelete()
    }
}

/** Commits when code returns normally; a throw rolls everything back and is passed on. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /** select is plain SQL with `?` for each of args. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    /** select names its values as `{name}`; they are bound as parameters, not pasted in. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, values) = bindNamed(select, args)
        selection = sql
        selectionArgs = values.map { if (it is Boolean) (if (it) "1" else "0") else it.toString() }.toTypedArray()
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T =
            db.query(tableName, null, selection, selectionArgs, null, null, null).use { it.f() }
}

fun <T> SelectQueryBuilder.parseList(parser: MapRowParser<T>): List<T> = exec { readRows(parser) }

private fun <T> Cursor.readRows(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>()
    while (moveToNext()) {
        val row = HashMap<String, Any?>()
        for (i in 0 until columnCount) {
            row[getColumnName(i)] = when (getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_STRING -> getString(i)
                Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                else -> null
            }
        }
        list.add(parser.parseRow(row))
    }
    return list
}
