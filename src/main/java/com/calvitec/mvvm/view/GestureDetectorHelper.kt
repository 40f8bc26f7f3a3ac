package com.calvitec.mvvm.view

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Feeds a view's touches to a GestureDetector. With [consumeTouchEvent] the view keeps the whole
 * gesture for the detector; otherwise the touch goes on to the view's own handling.
 */
@SuppressLint("ClickableViewAccessibility")
class GestureDetectorHelper(view: View, private val consumeTouchEvent: Boolean) {

    private var onDoubleClickListener: ((MotionEvent) -> Unit)? = null

    private val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleClickListener?.invoke(e)
            return onDoubleClickListener != null
        }
    })

    init {
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            consumeTouchEvent
        }
    }

    fun setOnDoubleClickListener(l: (MotionEvent) -> Unit) {
        onDoubleClickListener = l
    }
}
