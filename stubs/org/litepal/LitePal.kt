/*
 * Stand-in for LitePal (not served by any package registry here): the members this project calls.
 * use() picks a database; getDatabase() opens it, creating it at its version with a table for each
 * class added (an id column plus one column per field of a supported type).
 */
package org.litepal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.litepal.crud.LitePalSupport
import java.lang.reflect.Modifier

object LitePal {

    private var context: Context? = null
    private var current: LitePalDB? = null
    private var helper: SQLiteOpenHelper? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun use(litePalDB: LitePalDB) {
        helper?.close()
        helper = null
        current = litePalDB
    }

    fun getDatabase(): SQLiteDatabase {
        // Unlike LitePal, which falls back to the database named in litepal.xml when use() was
        // never called, this stub throws.
        val ctx = context ?: throw IllegalStateException("LitePal.initialize() was not called")
        val db = current ?: throw IllegalStateException("no database chosen with LitePal.use()")
        val openHelper = helper ?: Helper(ctx, db).also { helper = it }
        return openHelper.writableDatabase
    }

    private class Helper(context: Context, private val db: LitePalDB) :
        SQLiteOpenHelper(context, fileName(db.dbName), null, db.version) {

        override fun onCreate(database: SQLiteDatabase) = createTables(database)

        /**
         * Unlike LitePal, whose upgrade also adds columns for new fields to existing tables, this
         * stub only creates tables that are not there yet, so an existing table keeps its old
         * columns.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = createTables(database)

        private fun createTables(database: SQLiteDatabase) {
            db.getClassNames().forEach { database.execSQL(createTableSql(Class.forName(it))) }
        }
    }

    private fun fileName(name: String) = if (name.endsWith(".db")) name else "$name.db"

    internal fun tableName(cls: Class<*>): String = cls.simpleName.lowercase()

    private fun columnType(type: Class<*>): String? = when (type) {
        Int::class.javaPrimitiveType, Int::class.javaObjectType,
        Long::class.javaPrimitiveType, Long::class.javaObjectType,
        Short::class.javaPrimitiveType, Short::class.javaObjectType,
        Byte::class.javaPrimitiveType, Byte::class.javaObjectType,
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "integer"
        Float::class.javaPrimitiveType, Float::class.javaObjectType,
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> "real"
        String::class.java, Char::class.javaPrimitiveType, Char::class.javaObjectType,
        java.util.Date::class.java -> "text"
        ByteArray::class.java -> "blob"
        else -> null
    }

    private fun createTableSql(cls: Class<*>): String {
        val columns = mutableListOf("id integer primary key autoincrement")
        var c: Class<*>? = cls
        while (c != null && c != LitePalSupport::class.java && c != Any::class.java) {
            c.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .filter { !it.name.equals("id", true) }
                .forEach { field -> columnType(field.type)?.let { columns.add("${field.name.lowercase()} $it") } }
            c = c.superclass
        }
        return "create table if not exists ${tableName(cls)} (${columns.joinToString(", ")})"
    }
}
