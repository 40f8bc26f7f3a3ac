package com.calvitec.mvvm.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows the stack trace of an uncaught exception. It runs in a process of its own, since
 * CrashHelper ends the app's process right after starting it.
 */
class UncaughtExceptionActivity : Activity() {

    companion object {
        const val EXTRA_STACK_TRACE = "stackTrace"

        fun start(context: Context, thread: Thread, throwable: Throwable) {
            val trace = "Thread: ${thread.name}\n${Log.getStackTraceString(throwable)}"
            context.startActivity(Intent(context, UncaughtExceptionActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(EXTRA_STACK_TRACE, trace)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(ScrollView(this).apply {
            addView(TextView(this@UncaughtExceptionActivity).apply {
                setPadding(padding, padding, padding, padding)
                setTextIsSelectable(true)
                text = intent.getStringExtra(EXTRA_STACK_TRACE)
            })
        })
    }
}
