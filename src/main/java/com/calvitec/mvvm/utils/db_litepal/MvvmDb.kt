/*
 * Wraps the LitePal singleton. The first access to the object initializes LitePal with the app
 * context. setCurrentDb then builds a named, versioned database from a DbBean, registers its model
 * classes, switches to it and opens it.
 */
package com.calvitec.mvvm.utils.db_litepal

import com.calvitec.mvvm.app
import org.litepal.LitePal
import org.litepal.LitePalDB

/**
 * @describe : 数据库管理(迁移、多个...),基于LitePal
 */

object MvvmDb {

    init {
        //初始化LitePal
        getDao().initialize(app)
    }

    /**
     *  数据bean
     */
    data class DbBean(
        val dbName: String,
        val version: Int,
        val cls: List<Class<*>>
    )

    /**
     * 因为LitePal好像是单例,所以总是使用这个单例方法获取对象
     */
    fun getDao(): LitePal {
        return LitePal
    }

    /**
     * 使用数据库
     */
    fun setCurrentDb(db: DbBean) {
        //有迁移需要去创建litePalDb,指定要迁移的版本
        val litePalDb = LitePalDB(db.dbName, db.version)
        //设置类
        db.cls.forEach {
            // Classes are registered by their fully qualified name.
            litePalDb.addClassName(it.name)
        }
        //切换到该数据库
        getDao().use(litePalDb)
        //打开数据库
        getDao().getDatabase()
    }
}
