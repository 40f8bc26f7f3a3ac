/*
 * Holds an app's display name and icon drawable as a value.
 */
package com.calvitec.mvvm.utils.shortcut

import android.graphics.drawable.Drawable

data class AppInfoBean(
    val name: CharSequence,
    val icon: Drawable
)
