/*
 * Runs a subclass's drawing on a dedicated single-thread coroutine scope while keeping UI-thread
 * redraws separate. The scope is created lazily by getScope and torn down by cancelScope when the
 * surface is destroyed or the view detaches. The holder callback draws once through drawOnUi when
 * the surface is created or needs a redraw, then restarts any job that was started earlier.
 * startJob launches startDraw once or in a loop, as isDrawOnThreadLoop decides, and only when
 * isEnableDrawJob is true. startDraw locks the canvas, passes it to drawOnThread and always posts
 * it back.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.calvitec.mvvm.utils.coroutine.createCoroutine
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 1. 每个子类都可以启动或停止各自的[startJob] [stopJob]任务。
 *
 * 2. 需先将[isEnableDrawJob]设为true，[startJob]才会生效。
 *
 * 3. 重写[drawOnUi]时建议手动清空画布，可使用[clearCanvas]。
 *
 * 4. 重写[drawOnThread],实现子线程运行的动画。
 */
abstract class BaseSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    SurfaceView(context, attrs, defStyleAttr) {
    /**
     * Set on attach and detach; the drawing loop reads it to wait instead of drawing while
     * detached.
     */
    private var isAttachedWindow = false   //屏幕是否添加到窗口？
    var isEnableDrawJob = false
        set(value) {
            field = value
            // Turning it off also nulls drawJob through stopJob, so checkLastStatus will not
            // restart the job on the next attach or surface creation.
            if (!value) {
                stopJob()
            }
        }

    private val callback = object : SurfaceHolder.Callback2 {
        override fun surfaceCreated(holder: SurfaceHolder) {
            holder.setFormat(PixelFormat.TRANSPARENT)
            drawOnUi(holder)
            // Resumes a job that was started before the surface was lost, since cancelScope keeps
            // the drawJob reference.
            checkLastStatus()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The draw thread ends here, but drawJob keeps its reference so surfaceCreated can
            // relaunch it.
            cancelScope()
        }

        override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
            holder.setFormat(PixelFormat.TRANSPARENT)
            drawOnUi(holder)
        }

        override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
            super.surfaceRedrawNeededAsync(holder, drawingFinished)
            holder.setFormat(PixelFormat.TRANSPARENT)
            // A one-off draw on the draw thread that is not stored in drawJob, so stopJob does not
            // cancel it.
            if (isEnableDrawJob) {
                getScope().launch {
                    startDraw(this)
                }
            }
        }

    }

    init {
        holder.addCallback(callback)
    }

    /**
     * Runs on the scope's single thread with the canvas already locked; the canvas is posted after
     * it returns or throws.
     */
    abstract suspend fun CoroutineScope.drawOnThread(canvas: Canvas)

    /**
     * 请手动清空画布，使用[clearCanvas]。
     */
    open fun drawOnUi(canvas: SurfaceHolder) {}


    /**
     * true 循环绘制直到任务停止，未添加到窗口时只等待不绘制
     * false 只绘制一次
     */
    abstract fun isDrawOnThreadLoop(): Boolean


    override fun onDetachedFromWindow() {
        isAttachedWindow = false
        // Ends the draw thread before the view leaves the window; onAttachedToWindow restarts a
        // remembered job.
        cancelScope()
        super.onDetachedFromWindow()

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttachedWindow = true
        checkLastStatus()
    }

    private var drawJob: Job? = null
    private var coroutineScope: CoroutineScope? = null

    /**
     * drawJob is non-null only after startJob and before stopJob; the old job was cancelled, so
     * startJob sees it as inactive and launches a new one.
     */
    private fun checkLastStatus() {
        if (drawJob != null) {
            startJob()
        }
    }

    // the scope's thread, ended with the scope
    private var dispatcher: ExecutorCoroutineDispatcher? = null

    private fun cancelScope() {
        drawJob?.cancel()
        coroutineScope?.cancel()
        coroutineScope = null
        // Closing the dispatcher ends its executor thread; the next getScope call builds a fresh
        // thread and scope.
        dispatcher?.close()
        dispatcher = null
    }

    //按需创建单线程作用域
    private fun getScope(): CoroutineScope {
        // Reuses the live scope, so all drawing for one surface lifetime shares one thread.
        return coroutineScope ?: createCoroutine(
            Executors.newSingleThreadExecutor().asCoroutineDispatcher().also { dispatcher = it }
        ).also {
            coroutineScope = it
        }
    }

    /**
     * 绘制方法
     */
    internal suspend fun startDraw(coroutineScope: CoroutineScope) {
        val holder = holder
        // With no valid surface it waits 100 ms, so a looping job polls about ten times a second
        // instead of spinning.
        if (holder.surface?.isValid == true) {
            // lockCanvas can return null; the call then ends without drawing.
            val canvas = holder.lockCanvas() ?: return
            // posted however the drawing ends, so the canvas is never left locked
            try {
                coroutineScope.drawOnThread(canvas)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        } else {
            delay(100)
        }
    }

    /**
     * 启动子线程的绘制任务
     */
    fun startJob() {
        if (isEnableDrawJob) {
            // Prevents a second concurrent job; a cancelled or finished job is replaced.
            if (drawJob?.isActive == true) return
            drawJob = getScope().launch {
                if (!isDrawOnThreadLoop()) {
                    startDraw(this)
                } else {
                    // Not drawJob != null: this may start before drawJob is assigned; stopJob cancels.
                    while (isActive) {
                        // While detached the loop checks again every 32 ms without touching the
                        // canvas.
                        if (isAttachedWindow) startDraw(this)
                        else delay(32)
                    }
                }
            }
        }
    }

    /**
     * 停止子线程的绘制任务
     */
    fun stopJob() {
        if (drawJob?.isActive == true) {
            drawJob?.cancel()
        }
        // Clearing the reference stops checkLastStatus from relaunching the job later.
        drawJob = null
    }

    /**
     * 清空的画布
     */
    fun clearCanvas(canvas: Canvas?) {
        // CLEAR mode replaces every pixel with transparent instead of blending, so earlier frames
        // do not show through.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }




}
