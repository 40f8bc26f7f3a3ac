/*
 * Draws a gauge: a background arc whose gap is centred on the bottom, a gradient progress arc over
 * it, tick marks that fade beyond the progress, a dot and an optional pointer bitmap at the
 * progress end, and then the inherited text on top. Progress is stored as an angle in degrees
 * along the drawn sweep. The public properties read and write it as a percentage or as a 0–1
 * ratio, and a ValueAnimator moves a separate drawn angle toward the stored one. Styling
 * properties redraw on change once the init block has finished reading XML attributes. When a drag
 * listener is set, a touch that starts near the end dot becomes a clockwise angle from the arc
 * start; that angle is checked against a maximum jump and offered to the listener, which decides
 * whether the new ratio is applied.
 */
package com.calvitec.mvvm.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent

import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.BaseTextView

/**
 * 仪表盘
 */
@Suppress("unused", "NAME_SHADOWING")
open class DashboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseTextView(context, attrs, defStyleAttr) {
    //按固定3倍密度换算
    fun dip(value: Int): Int = value * 3

    /**
     * Sizes are in raw pixels with a fixed factor of 3, not the device density; for example,
     * dip(24f) gives 72 px.
     */
    fun dip(value: Float): Float = value * 3

    //圆环背景宽
    var ringBackgroundWidth = dip(24f)
        set(value) {
            field = value
            // isInit stays true while the init block assigns XML values, so those assignments do
            // not trigger redraws; after init every setter invalidates.
            if (!isInit) invalidate()
        }

    //圆环宽
    var ringWidth = dip(6f)
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //圆环背景颜色
    var ringBackgroundColor = Color.BLACK
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //圆环颜色
    //渐变色,添加第二个就形成渐变色
    var ringColor = intArrayOf(Color.GRAY, Color.GREEN)
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    /* 刻度线颜色 */
    var calibrationColor = Color.GRAY
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //刻度线宽
    var calibrationWidth = dip(1f)
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //长刻度线宽
    var calibrationLongWidth = calibrationWidth
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //刻度线个数
    var calibrationCount = 20
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //是否绘制起点处的刻度线
    var isDrawFirstCalibration = false
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //是否绘制最后点处的刻度线
    var isDrawLastCalibration = false
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //尾部刻度线不绘制个数,多用于分段式刻度线
    //用法:结合calibrationUnDrawAngle属性,如需将整图分为两段,一大一小
    var calibrationUnDrawCount = 0
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //刻度线样式
    //长刻度线长度
    var calibrationLongLineWidth = dip(6f)
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //短刻度线长度
    var calibrationShortLineWidth = dip(3f)
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //刻度线距离画布(左侧)的边距
    var calibrationMargin = 0F
        set(value) {
            field = value
            if (!isInit) invalidate()
        }
    //圆环距离画布的边距
    var ringMargin = 0F
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //是否两种刻度线都在圆内
    //短刻度线如果在圆中，那么长刻度线也将在圆中
    var isCalibrationMoreLineInCircle = false
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //第几个为长刻度线
    var calibrationLongSpace = 3
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //未绘制的圆环的角度
    var unDrawAngle = 90F
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //刻度不绘制角度
    //刻度以圆形为准
    var calibrationUnDrawAngle = unDrawAngle
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //点的样式
    var ringCap = PAINT_CAP_ROUND
        set(value) {
            field = value
            when (field) {
                // Values other than the three constants are stored but leave the paint's current
                // cap unchanged.
                PAINT_CAP_ROUND -> paint.strokeCap = Paint.Cap.ROUND
                PAINT_CAP_BUTT -> paint.strokeCap = Paint.Cap.BUTT
                PAINT_CAP_SQUARE -> paint.strokeCap = Paint.Cap.SQUARE
            }
            if (!isInit) invalidate()
        }

    //指针图
    var pointerBitmap: Bitmap? = null
        set(value) {
            field = value
            if (!isInit) invalidate()
        }
    /**
     * One Paint is shared by every drawing step, so each step sets its own color, stroke width,
     * style or shader before drawing.
     */
    private val paint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND // ringCap 的默认值
        }
    }

    //当前进度,调整为绘制百分比，而非绘制角度
    //但是仪表盘的显示的仍旧为角度，且通过角度
    var currentProgress: Float = 45f
        get() = field * 100 / (360 - unDrawAngle)
        set(value) {
            // The percentage is capped at 100 and converted into degrees of the visible sweep. For
            // example, with unDrawAngle 90 the sweep is 270, so 50 is stored as 135°. The getter
            // divides by the current unDrawAngle, so changing unDrawAngle later changes the
            // percentage that is reported.
            field = (360 - unDrawAngle) * Math.min(value, 100f) / 100f
            // The animation starts from the angle currently drawn, not from the old stored value,
            // so a change made mid-animation continues smoothly.
            if (canAnimChangeProgress && !isInit) {
                //进度有变化,重新执行动画
                progressAnim.cancel()
                progressAnim.setFloatValues(_currentProgress, field)
                progressAnim.start()
            } else {
                // During init, and while a drag has animation turned off, the drawn angle jumps
                // straight to the target.
                _currentProgress = field
                if (!isInit) invalidate()
            }
        }

    //当前进度比例
    var currentProgressRatio: Float
        get() = currentProgress / 100f
        set(value) {
            // Only the upper bound is clamped here; 0.5 becomes 50 percent, which is 135° when the
            // sweep is 270.
            currentProgress = value.coerceAtMost(1f) * 100f
        }

    //是否动画改变进度
    var canAnimChangeProgress = true
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //结束点的颜色
    var endPointColor = Color.RED
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //结束的圆圈的大小
    var endPointWidth = ringWidth
        set(value) {
            field = value
            if (!isInit) invalidate()
        }

    //允许seekbar滑动的最大范围比例
    //如果滑动过快，当手指滑动起点与结束点比例让相差超过allowSlidingMaxRatio，则认为没力度
    //(0f,1f)
    var allowSlidingMaxRatio = 0.2f

    //指针超过圆圈多少拖动时,也可以拖动
    var fingerBeyondTheBorder = 24

    //拖动结果回调
    private var onDragEndPointListener: ((progressRatio: Float, isUp: Boolean) -> Boolean)? = null

    /**
     * The listener gets the clamped ratio under the finger and whether the event is ACTION_UP.
     * Progress is changed only when it returns true, and while it is null the view keeps the
     * default touch handling.
     */
    fun setOnDragEndPointListener(onDragEndPointListener: ((progressRatio: Float, isUp: Boolean) -> Boolean)?) {
        this.onDragEndPointListener = onDragEndPointListener
    }

    companion object {
        private const val PAINT_CAP_ROUND = 1
        private const val PAINT_CAP_BUTT = 2
        private const val PAINT_CAP_SQUARE = 3
    }

    /**
     * Stays true until the end of the init block and suppresses invalidate() and animation in
     * every setter.
     */
    private var isInit = true
    /**
     * The angle actually drawn by the ring, the end dot, the pointer and the tick shading. The
     * animator moves it toward the stored currentProgress angle.
     */
    private var _currentProgress = 45f//动画实际进度角度（与currentProgress的初始角度一致）
    /**
     * Each frame writes the animated angle and redraws; the start and end values are replaced in
     * the currentProgress setter before every start.
     */
    private val progressAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 0f).apply {
        duration = 1000
        addUpdateListener {
            _currentProgress = it.animatedValue as Float
            invalidate()
        }
    }
    /**
     * Reset on every draw to rotate the sweep gradient; the initial 90° is always overwritten.
     */
    private val shaderMatrix: Matrix = Matrix().apply {
        setRotate(90f)
    }
    private val circleRectF: RectF = RectF()

    private val pointTemp: PointF = PointF()
    private val startPointF: PointF = PointF()
    /**
     * cenPointF and startPointF are filled on ACTION_DOWN and reused by every later MOVE and UP of
     * the same drag. endPointF holds the latest finger position.
     */
    private val cenPointF: PointF = PointF()
    private val endPointF: PointF = PointF()
    private var _isMoveByFinger = false
    /**
     * Keeps the caller's animation setting while a drag turns animation off, so it can be restored
     * on UP or CANCEL.
     */
    private var _canAnimChangeProgressTemp = canAnimChangeProgress

    /**
     * Attributes fall back to the current property values, and the setters run without redraws
     * because isInit is still true.
     */
    init {
        attrs?.let {
            var array = context.obtainStyledAttributes(it, R.styleable.DashboardView)
            ringBackgroundWidth =
                array.getDimension(R.styleable.DashboardView_ringBackgroundWidth, ringBackgroundWidth)
            ringWidth = array.getDimension(R.styleable.DashboardView_ringWidth, ringWidth)
            ringBackgroundColor =
                array.getColor(R.styleable.DashboardView_ringBackgroundColor, ringBackgroundColor)
            ringColor = intArrayOf(
                array.getColor(R.styleable.DashboardView_ringStartColor, Color.GRAY),
                array.getColor(R.styleable.DashboardView_ringEndColor, Color.GREEN)
            )
            calibrationColor =
                array.getColor(R.styleable.DashboardView_calibrationColor, calibrationColor)
            calibrationWidth =
                array.getDimension(R.styleable.DashboardView_calibrationWidth, calibrationWidth)
            calibrationLongWidth =
                array.getDimension(R.styleable.DashboardView_calibrationLongWidth, calibrationLongWidth)
            calibrationCount = array.getInt(R.styleable.DashboardView_calibrationCount, calibrationCount)
            calibrationLongLineWidth = array.getDimension(
                R.styleable.DashboardView_calibrationLongLineWidth,
                calibrationLongLineWidth
            )
            calibrationShortLineWidth = array.getDimension(
                R.styleable.DashboardView_calibrationShortLineWidth,
                calibrationShortLineWidth
            )
            calibrationMargin = array.getDimension(
                R.styleable.DashboardView_calibrationMargin,
                calibrationMargin
            )
            ringMargin = array.getDimension(R.styleable.DashboardView_ringMargin, ringMargin)
            isCalibrationMoreLineInCircle = array.getBoolean(
                R.styleable.DashboardView_isCalibrationMoreLineInCircle,
                isCalibrationMoreLineInCircle
            )
            calibrationLongSpace =
                array.getInt(R.styleable.DashboardView_calibrationLongSpace, calibrationLongSpace)
            // unDrawAngle must be read before the progress attributes, because the
            // percentage-to-angle conversion uses it.
            unDrawAngle = array.getFloat(R.styleable.DashboardView_unDrawAngle, unDrawAngle)
            calibrationUnDrawAngle = array.getFloat(
                R.styleable.DashboardView_calibrationUnDrawAngle,
                calibrationUnDrawAngle
            )
            currentProgress = array.getFloat(R.styleable.DashboardView_currentProgress, currentProgress)
            // The default is the percentage just set, so a missing ratio attribute re-applies the
            // same value, while a present one overrides currentProgress.
            currentProgressRatio = array.getFloat(R.styleable.DashboardView_currentProgressRatio, currentProgress / 100f)
            canAnimChangeProgress =
                array.getBoolean(R.styleable.DashboardView_canAnimChangeProgress, canAnimChangeProgress)
            (array.getDrawable(R.styleable.DashboardView_pointerBitmap) as? BitmapDrawable)?.let { bitmapDrawable ->
                pointerBitmap = bitmapDrawable.bitmap
            }
            ringCap = array.getInt(R.styleable.DashboardView_ringCap, ringCap)
            endPointColor = array.getColor(R.styleable.DashboardView_endPointColor, endPointColor)
            endPointWidth = array.getDimension(R.styleable.DashboardView_endPointWidth, endPointWidth)
            isDrawFirstCalibration = array.getBoolean(
                R.styleable.DashboardView_isDrawFirstCalibration,
                isDrawLastCalibration
            )
            isDrawLastCalibration = array.getBoolean(R.styleable.DashboardView_isDrawLastCalibration, isDrawLastCalibration)
            calibrationUnDrawCount = array.getInt(
                R.styleable.DashboardView_calibrationUnDrawCount,
                calibrationUnDrawCount
            )
            array.recycle()
        }
        // From here on, setters redraw and progress changes animate.
        isInit = false
    }

    /* 设置表盘值范围和表盘值 */
    fun setProgress(min: Float?, max: Float?, current: Float?, animChange: Boolean = true) {
        // Goes through the setter, which also invalidates; a null current value resets the
        // progress to 0 whatever the flag.
        canAnimChangeProgress = animChange
        if (current == null) {
            currentProgressRatio = 0f
            return
        }
        val min = min ?: 0f
        val max = max ?: 0f
        // Example: min 0, max 200, current 50, 20 ticks gives off 10 and totalValue 200, so the
        // ratio is 0.25. Values above max are capped at the full sweep by the ratio setter.
        val off = (max - min) / calibrationCount
        //防止除数为0,无法显示
        val totalValue = off * calibrationCount
        currentProgressRatio = if (totalValue == 0f) {
            0f//0f不绘制
        } else {
            (current - min) / totalValue//可能最大范围与实际最大值有浮点数据差
        }
    }

    /* 获取开始角度 */
    private fun getStartAngle(): Float = 90f + unDrawAngle / 2

    /* 获取真实圆圈距离四边的边距 */
    private fun getRealCirclePadding() = Math.max(ringBackgroundWidth, ringWidth) / 2 + ringMargin

    //<editor-fold desc="绘制相关">
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Only a wrap_content size in both directions is replaced, with 144 × 144 px; any other
        // spec keeps the measurement from super.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(dip(48), dip(48))
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        val cenX = width / 2f
        val cenY = height / 2f
        // Drawing order sets the layering: the ring first, then the ticks, then the end dot, with
        // the text and then the pointer on top.
        drawCircle(canvas, cenX, cenY)
        drawCalibration(canvas, cenX, cenY)
        drawEndPoint(canvas, cenX, cenY)
        //super要在绘制仪表盘等后面，否则文字会被遮住
        super.onDraw(canvas)
        drawPointer(canvas, cenX, cenY)
    }


    /**
     * 绘制指针
     */
    private fun drawPointer(canvas: Canvas, cenX: Float, cenY: Float) {
        pointerBitmap ?: return
        canvas.save()
        // The bitmap is drawn pointing up from the centre, at the −90° direction. Adding 90
        // therefore makes it point at startAngle + progress, which is the end of the arc.
        canvas.rotate(getStartAngle() + _currentProgress + 90, cenX, cenY)
        val dx = cenX - (pointerBitmap!!.width / 2f)
        val dy = cenY - pointerBitmap!!.height
        canvas.drawBitmap(pointerBitmap!!, dx, dy, paint)
        canvas.restore()
    }

    /* 绘制终点圆 */
    private fun drawEndPoint(canvas: Canvas, cenX: Float, cenY: Float) {
        if (endPointWidth <= 0) return
        canvas.save()
        val style = paint.style
        canvas.rotate(getStartAngle() + _currentProgress + 90, cenX, cenY)
        paint.color = endPointColor
        paint.style = Paint.Style.FILL_AND_STROKE
        // The dot is placed at the top of the ring, at y equal to the ring padding, and the same
        // +90 rotation used by the pointer carries it to the arc end.
        canvas.drawCircle(cenX, getRealCirclePadding(), endPointWidth / 2, paint)
        canvas.restore()
        paint.style = style
    }

    /* 绘制圆环 */
    private fun drawCircle(canvas: Canvas, cenX: Float, cenY: Float) {
        //背景圆环
        paint.color = ringBackgroundColor
        paint.strokeWidth = ringBackgroundWidth.toFloat()
        // Half the thicker stroke plus ringMargin keeps both strokes inside the view; with the
        // defaults this is 72 / 2 = 36 px.
        val padding = Math.max(ringBackgroundWidth, ringWidth) / 2 + ringMargin
        circleRectF.set(
            padding,
            padding,
            cenX * 2 - padding,
            cenY * 2 - padding
        )
        // The start angle is 90 + unDrawAngle / 2 with 0° at 3 o'clock and angles growing
        // clockwise. With 90 this starts at 135° and sweeps 270° to 45°, leaving the gap centred
        // on 6 o'clock.
        canvas.drawArc(circleRectF, getStartAngle(), 360 - unDrawAngle, false, paint)
        //圆环
        paint.strokeWidth = ringWidth.toFloat()
        val radial = SweepGradient(cenX, cenY, ringColor, null)
        // The seam where the last gradient color meets the first sits 10° before the arc start,
        // outside the drawn sweep.
        shaderMatrix.setRotate(getStartAngle() - 10, cenX, cenY)
        radial.setLocalMatrix(shaderMatrix)
        paint.shader = radial
        // A minimum sweep of 0.1° keeps something drawn at zero progress, which a round or square
        // cap turns into a visible dot.
        val currentProgress = _currentProgress.coerceAtLeast(0.1f)
        canvas.drawArc(circleRectF, getStartAngle(), currentProgress, false, paint)
        // Cleared so that the ticks and the end dot drawn next are not tinted by the gradient.
        paint.shader = null
    }

    /* 绘制表盘刻度线 */
    private fun drawCalibration(canvas: Canvas, cenX: Float, cenY: Float) {
        canvas.save()
        val calibrationUnDrawAngle = calibrationUnDrawAngle
        // Example: with calibrationUnDrawAngle 90 and 20 ticks, consecutive ticks are 13.5° apart.
        val degree = (360 - calibrationUnDrawAngle) / calibrationCount
        // Each tick is a horizontal line at the left edge, which is the 9 o'clock direction.
        // Rotating by −(90 − angle / 2) moves it to 90 + angle / 2, the start of the arc when both
        // gap angles are equal.
        canvas.rotate(-(90f - calibrationUnDrawAngle / 2), cenX, cenY)
        // The range is inclusive, so count + 1 positions are visited and the last one lands on the
        // arc end.
        for (i in 0..calibrationCount) {
            //是否绘制该刻度线
            val isDrawLine = when (i) {
                // Example: with 20 ticks and calibrationUnDrawCount 5, ticks 1–14 are drawn, 15–19
                // are skipped, and ends 0 and 20 follow their own flags.
                0 -> isDrawFirstCalibration
                calibrationCount -> isDrawLastCalibration
                else -> i < calibrationCount - calibrationUnDrawCount
            }
            if (!isDrawLine) {
                // A skipped tick still advances the rotation, so later ticks keep their angles.
                canvas.rotate(degree.toFloat(), cenX, cenY)
                continue
            }
            // against the ring as drawn (animated), at the tick's own share of the dial
            if (i / calibrationCount.toFloat() <= _currentProgress / (360 - unDrawAngle)) {
                // Example: a drawn angle of 135 out of 270 is a share of 0.5, so with 20 ticks,
                // ticks 0–10 use the full color and the rest use 40% alpha.
                paint.color = calibrationColor
            } else {
                paint.color = getColorWithAlpha(0.4f, calibrationColor)
            }
            val longSpace = calibrationLongSpace
            // calibrationLongSpace must be nonzero, because integer modulo by zero throws. With 3,
            // ticks 0, 3, 6 and so on are long.
            val value = i % longSpace
            if (value == 0) {
                //长刻度线
                paint.strokeWidth = calibrationLongWidth.toFloat()
                canvas.drawLine(
                    calibrationMargin,
                    cenY,
                    calibrationMargin + calibrationLongLineWidth,
                    cenY,
                    paint
                )
            } else {
                //短刻度线
                paint.strokeWidth = calibrationWidth.toFloat()
                var startX: Float
                // In this mode the short tick starts at calibrationMargin like the long one;
                // otherwise both ticks end at calibrationMargin + calibrationLongLineWidth.
                if (isCalibrationMoreLineInCircle) {
                    startX = calibrationMargin
                } else {
                    startX =
                        calibrationMargin + calibrationLongLineWidth - calibrationShortLineWidth
                }
                canvas.drawLine(
                    startX,
                    cenY,
                    startX + calibrationShortLineWidth,
                    cenY,
                    paint
                )
            }
            canvas.rotate(degree.toFloat(), cenX, cenY)
        }
        canvas.restore()
    }

    /* 获取带有透明度的颜色 */
    private fun getColorWithAlpha(alpha: Float, baseColor: Int): Int {
        // The alpha is clamped to 0–255 and placed in the top byte. For example, 0.4 gives 102, so
        // 0xFF888888 becomes 0x66888888.
        val a = 255.coerceAtMost(0.coerceAtLeast((alpha * 255).toInt())) shl 24
        val rgb = 0x00ffffff and baseColor
        return a + rgb
    }

    //</editor-fold>

    //<editor-fold desc="手指点击交互">
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Without a listener no drag state is kept, and the event goes to the inherited handling.
        if (onDragEndPointListener == null) {
            _isMoveByFinger = false
            return super.onTouchEvent(event)
        }
        event ?: return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                cenPointF.y = height.toFloat() / 2
                cenPointF.x = width.toFloat() / 2
                // The arc start on the ring, the angle from which every later finger position is
                // measured.
                getCirclePoint(getStartAngle().toDouble(), startPointF)
                val endPoint = PointF()
                getCirclePoint(_currentProgress.toDouble() + getStartAngle(), endPoint)
                val p = fingerBeyondTheBorder
                // The end dot's bounds grown by fingerBeyondTheBorder pixels on every side; with
                // 24, a touch up to 24 px outside the dot still starts a drag.
                val endRect = RectF(
                    endPoint.x - endPointWidth / 2 - p,
                    endPoint.y - endPointWidth / 2 - p,
                    endPoint.x + endPointWidth / 2 + p,
                    endPoint.y + endPointWidth / 2 + p
                )
                if (endRect.contains(event.x, event.y)) {
                    //手指点击位置在点的圆圈内
                    _isMoveByFinger = true
                    _canAnimChangeProgressTemp = canAnimChangeProgress
                    // With animation off, the progress follows the finger directly instead of
                    // restarting the 1000 ms animation on each move.
                    canAnimChangeProgress = false
                    reDraw(event)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // only a drag of the end point saved the flag, so only it gives it back
                if (_isMoveByFinger) {
                    reDraw(event)
                    // Restoring after the final reDraw keeps the last progress change immediate.
                    canAnimChangeProgress = _canAnimChangeProgressTemp
                }
                _isMoveByFinger = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (_isMoveByFinger) reDraw(event)
            }
        }
        // While dragging, the parent is kept from intercepting, so a scrolling container does not
        // take over the gesture.
        parent.requestDisallowInterceptTouchEvent(_isMoveByFinger)
        // Returning true while a listener is set keeps the later MOVE and UP events coming to this
        // view.
        return true
    }

    //重绘
    private fun reDraw(event: MotionEvent) {
        endPointF.x = event.x
        endPointF.y = event.y
        val progressCurAngle = 360 - unDrawAngle
        val rotation = getRotation(cenPointF, startPointF, endPointF)
        // Example: with a 270° sweep and a finger rotation of 135, the ratio is 0.5. It is
        // accepted when the current ratio is 0.4, since 0.1 ≤ 0.2, but rejected at 0.2, which
        // blocks jumps across the gap.
        val progressRatioAngle = rotation.toFloat() / progressCurAngle
        /* 规定移动区间
		* 每次移动的角度不能超过某个值，作为力度的一种控制方式
		* 因为手指所触碰的点并非一个点，所以在快速滑动中容易出现超过图形的范围滑动，因此使用此方法
		* 当然也有可能会出现用户故意快速滑动越过规定区间，为防止这种情况出现，
		* 也可以通过计算前后两次的手势安全距离范围，超过某个值便丢弃此次的手势*/
        if (Math.abs(progressRatioAngle - currentProgressRatio) > allowSlidingMaxRatio) return
        val value = progressRatioAngle.coerceAtLeast(0.0f).coerceAtMost(1.0f)
        // The listener can veto the change; a null listener or a false return leaves the progress
        // as it is.
        onDragEndPointListener?.invoke(value, event.action == MotionEvent.ACTION_UP)?.let {
            if (it) currentProgressRatio = value
        }
    }

    private fun getRotation(cen: PointF, first: PointF, second: PointF): Double {
        // The reference is the 9 o'clock direction from the centre, so getAngle gives each point's
        // unsigned angle from the left, between 0 and 180.
        pointTemp.set(0f, cen.y)
        return if (first.y >= cen.y) {
            val angleFirst: Double = getAngle(cen, pointTemp, first)
            val angleSecond: Double = getAngle(cen, pointTemp, second)
            if (second.y >= cen.y) {
                // Example with the start at 135°, which is 45 from the left: a finger at 45°
                // (bottom right) is 135 from the left, giving 45 + 225 = 270. A finger at 150°
                // gives 45 − 30 = 15. A finger at 270° (top) gives 45 + 90 = 135. A finger inside
                // the gap goes negative, and reDraw clamps it to 0.
                if (second.x >= cen.x) {
                    // 第四象限
                    angleFirst + (360 - angleSecond)
                } else {
                    // 第三象限
                    angleFirst - angleSecond
                }
            } else {
                // 第二象限
                angleFirst + angleSecond
            }
        } else {
            // When the start lies above the centre, the result is only the unsigned angle between
            // start and finger, from 0 to 180.
            getAngle(cen, startPointF, second)
        }
    }

    /**
     * 获得start-cen-end夹角(角度)
     */
    private fun getAngle(cen: PointF, p1: PointF, p2: PointF): Double {
        var cosfi = 0.0
        var fi: Double
        val dsx = p1.x - cen.x
        val dsy = p1.y - cen.y
        val dex = p2.x - cen.x
        val dey = p2.y - cen.y
        // Cosine of the angle from the dot product divided by the product of lengths. If either
        // point coincides with cen the norm is zero and the result is NaN.
        cosfi = (dsx * dex + dsy * dey).toDouble()
        val norm = ((dsx * dsx + dsy * dsy) * (dex * dex + dey * dey)).toDouble()
        cosfi /= Math.sqrt(norm)
        // Rounding can push the cosine slightly past ±1, which would make acos return NaN, so
        // those cases return 0 or 180 directly.
        if (cosfi >= 1.0) return 0.0
        if (cosfi <= -1.0) return 180.0
        fi = Math.acos(cosfi)
        return Math.toDegrees(fi)
    }

    /**
     * 根据角度获得一个圆圈上的点坐标
     *
     * @param angle 角度
     */
    private fun getCirclePoint(angle: Double, pointF: PointF) {
        val cenX = cenPointF.x
        val cenY = cenPointF.y
        // The radius is taken from the horizontal half-width minus the ring padding, and the angle
        // uses the canvas convention, clockwise from 3 o'clock with y downward.
        val radius = cenX - getRealCirclePadding()
        pointF.set(
            (cenX + radius * Math.cos(Math.toRadians(angle))).toFloat(),
            (cenY + radius * Math.sin(Math.toRadians(angle))).toFloat()
        )
    }

    //</editor-fold>
}
