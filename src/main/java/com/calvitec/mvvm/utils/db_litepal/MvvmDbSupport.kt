package com.calvitec.mvvm.utils.db_litepal

import org.litepal.crud.LitePalSupport

/**
 * 本地数据库表的基类,实现一些暴露和方法
 */
open class MvvmDbSupport: LitePalSupport(){
    /**
     * 将基类的id（别人私有化）换成 dbId 暴露出来
     */
    var dbId: Long
        get() = baseObjId
        set(value) {assignBaseObjId(value)}
}
