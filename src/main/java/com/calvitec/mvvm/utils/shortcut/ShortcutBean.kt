package com.calvitec.mvvm.utils.shortcut

import androidx.annotation.DrawableRes
import androidx.core.content.pm.ShortcutInfoCompat

/**
 * description: 快捷方式配置参数
 * @param id     String   快捷方式唯一标识
 * @param jumpCls Class<*> 点击时跳转的Activity
 * @param shortTitle String 短名
 * @param longTitle String 长名
 * @param disableTitle String //禁用后, 显示的提示
 * @param icon Int 快捷方式的icon(ShortcutInfoCompat.Builder.setIcon(IconCompat))
 * @param block Function1<ShortcutInfoCompat.Builder, Unit>?    一些额外参数的封装
 */
data class ShortcutBean(
    val id: String,
    val jumpCls: Class<*>?,
    val shortTitle: String,
    val longTitle: String,
    val disableTitle: String,
    @DrawableRes val icon: Int,
    val block: ((ShortcutInfoCompat.Builder) -> Unit)?
)
