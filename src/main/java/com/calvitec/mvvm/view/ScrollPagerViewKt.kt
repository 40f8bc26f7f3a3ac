package com.calvitec.mvvm.view

/*
 * 只能有一个子View, 该子View会显示在第一屏。
 * 如果设置了[onDismissListener]监听, 则在[contentView]滚动到顶部再次下拉或者滚动到底部继续上拉后调用[onDismissListener]
 * 要显示主界面方向调用[dismiss], 子界面调用[show]
 */
