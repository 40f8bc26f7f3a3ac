/*
 * Extension functions for Android views: finding the hosting activity, fragment or lifecycle
 * owner; building styled text; toggling visibility; converting dp and sp to pixels; wiring
 * edit-text listeners and input filters; scale-on-touch animation; Glide pausing; and Material
 * badges. Most functions take a nullable receiver and return early on null, so callers can use
 * them on views that may be absent. They mostly stand alone apart from short chains: setGone and
 * setInvisible go through gone, visible and invisible; the dp and sp properties go through dip and
 * sp; setIcon by resource goes through setIcon by drawable; onSearch goes through onAction;
 * setMaxLength and allCaps go through addFilters; and textFromSpanBean goes through the private
 * setSpan. The only state kept is the scroll flag inside each listener that enableAutoGlideLoad
 * adds.
 */
package com.calvitec.mvvm.utils.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.badge.ExperimentalBadgeUtils
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.helper.SingleClickListener
import com.calvitec.mvvm.utils.`object`.ScreenAdaptationObj
import com.calvitec.mvvm.view.GestureDetectorHelper

/**
 * Checks for Activity before ContextWrapper because an Activity is itself a ContextWrapper. Wrappers
 * are unwrapped until the Activity, so a nested theme or a themed dialog still finds it. The result
 * is null when the activity is not a T.
 */
inline fun <reified T : Activity> View?.getActivity(): T? {
    var activity: Activity? = null
    val ctx = this?.context
    if (ctx != null) {
        activity = if (ctx is Activity) {
            ctx
        } else if (ctx is ContextWrapper) {
            generateSequence(ctx.baseContext) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as? Activity
        } else {
            ctx as? Activity
        }
    }
    return activity as? T
}

/** The FragmentActivity the view belongs to, by the same lookup as getActivity. */
fun View?.getFragmentActivity(): FragmentActivity? = getActivity<FragmentActivity>()


/**
 * Same lookup as getActivity, but a plain Activity that is not an AppCompatActivity yields null.
 */
fun View?.getAppCompatActivity(): AppCompatActivity? = getActivity<AppCompatActivity>()


/**
 * Prefers the enclosing fragment and falls back to the activity. The view must already be attached
 * for either lookup to find anything.
 */
fun View?.getLifecycleOwner(): LifecycleOwner? {
    return this?.findFragment<Fragment>() ?: getAppCompatActivity()
}


fun TextView?.setTextResColor(@ColorRes colorRes: Int) {
    this?.setTextColor(getResColor(colorRes))
}


/**
 * Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a missing
 * leading '#'. Only null is filtered out here.
 */
fun TextView?.setTextStringColor(colorStr: String?) {
    if (colorStr == null) return
    this?.setTextColor(Color.parseColor(colorStr))
}


fun TextView?.textFrom(@StringRes strRes: Int?) {
    if (this == null) return
    strRes ?: return
    // An id with no matching resource makes getText throw. The catch then shows the number itself,
    // so an id of 0 displays "0".
    val text: CharSequence = try {
        context.getText(strRes)
    } catch (e: Throwable) {
        strRes.toString()
    }
    setText(text)
}


fun TextView?.textFrom(str: CharSequence?) {
    this?.text = str
}


/**
 * Passing a null block clears the click listener instead of installing a SingleClickListener.
 * clickSpace is handed on unchanged.
 */
fun View?.onClick(clickSpace: Long? = null, onSingleClick: (View.() -> Unit)?) {
    this?.setOnClickListener(
        if (onSingleClick == null) {
            null
        } else {
            SingleClickListener(clickSpace) { onSingleClick(it) }
        }
    )
}


/**
 * Builds one SpannableStringBuilder per bean, applies its spans to the bean's whole text, and
 * appends the pieces in list order. Beans with null text are skipped.
 */
fun TextView?.textFromSpanBean(textList: List<SpanBean>) {
    if (this == null) return
    val ssb = SpannableStringBuilder()
    textList.forEach { spanBean ->
        spanBean.text ?: return@forEach
        val sbText = SpannableStringBuilder(spanBean.text)
        val url = spanBean.url?.first
        if (url != null) {
            // Link and clickable spans only react to taps when LinkMovementMethod is installed.
            movementMethod = LinkMovementMethod.getInstance()
            val span = object : URLSpan(url) {
                override fun onClick(widget: View) {
                    // Either the bean's listener or goToWeb runs, so the URL opens once at most.
                    val listener = spanBean.url?.second
                    if (listener == null) {
                        widget.context.goToWeb(url)
                    } else {
                        listener.onClick(widget)
                    }
                }
            }
            setSpan(sbText, span, spanBean)
        }
        val drawable = spanBean.drawable
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val span = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
            // The bean's text is replaced with the single character "0" so the ImageSpan has one
            // character to cover. The change is written into the bean itself, so every later span
            // of this bean covers length 1, and later calls with the same bean see "0". A link set
            // above is set again over that character, so the image stays clickable.
            val linkSpans = sbText.getSpans(0, sbText.length, URLSpan::class.java)
            spanBean.text = "0"
            sbText.clear()
            sbText.append(spanBean.text)
            linkSpans.forEach { setSpan(sbText, it, spanBean) }
            setSpan(sbText, span, spanBean)
        }
        val textClickListener = spanBean.textClickListener
        if (textClickListener != null) {
            movementMethod = LinkMovementMethod.getInstance()
            // The clickable span applies the bean's color and underline through updateDrawState.
            // The plain ForegroundColorSpan in the else branch is therefore only needed when there
            // is no click listener.
            val span = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    textClickListener(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    spanBean.textColor?.let(ds::setColor)
                    spanBean.isUnderlineText?.let(ds::setUnderlineText)
                }
            }
            setSpan(sbText, span, spanBean)
        } else {
            val textColor = spanBean.textColor
            if (textColor != null) {
                val colorSpan = object : ForegroundColorSpan(textColor) {
                    override fun updateDrawState(textPaint: TextPaint) {
                        super.updateDrawState(textPaint)
                        spanBean.isUnderlineText?.let(textPaint::setUnderlineText)
                    }
                }
                setSpan(sbText, colorSpan, spanBean)
            }
        }
        spanBean.textSize?.let {
            // The second argument true makes the size a dp value rather than pixels.
            val span = AbsoluteSizeSpan(it, true)
            setSpan(sbText, span, spanBean)
        }
        spanBean.typeface?.let {
            val span = StyleSpan(it)
            setSpan(sbText, span, spanBean)
        }
        if (spanBean.strikethroughSpan == true) {
            setSpan(sbText, StrikethroughSpan(), spanBean)
        }
        spanBean.backgroundColor?.let {
            val span = BackgroundColorSpan(it)
            setSpan(sbText, span, spanBean)
        }
        spanBean.spanWhatList?.forEach {
            setSpan(sbText, it, spanBean)
        }
        ssb.append(sbText)
    }
    text = ssb
    // Clears the highlight that LinkMovementMethod draws behind a pressed span.
    highlightColor = Color.TRANSPARENT
}


/**
 * Covers the bean's whole current text. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
 * outside the span. A null text skips the span entirely.
 */
private fun setSpan(sb: SpannableStringBuilder, what: CharacterStyle, spanBean: SpanBean) {
    sb.setSpan(
        what, 0,
        spanBean.text?.length ?: return,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}


fun View?.gone() {
    if (this == null) return
    // Writes visibility only when it changes. This avoids a redundant assignment when the view is
    // already gone.
    if (visibility != View.GONE) visibility = View.GONE
}


fun View?.setGone(visible: Boolean) {
    if (this == null) return
    if (visible) {
        visible()
    } else {
        gone()
    }
}


fun View?.setInvisible(visible: Boolean) {
    if (this == null) return
    if (visible) {
        visible()
    } else {
        invisible()
    }
}


fun View?.visible() {
    if (this == null) return
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}


fun View?.invisible() {
    if (this == null) return
    if (visibility != View.INVISIBLE) visibility = View.INVISIBLE
}


fun View?.isVisible(): Boolean {
    if (this == null) return false
    return visibility == View.VISIBLE
}


/**
 * A null view counts as invisible and as gone, but not as visible.
 */
fun View?.isInVisible(): Boolean {
    if (this == null) return true
    return visibility == View.INVISIBLE
}


fun View?.isGone(): Boolean {
    if (this == null) return true
    return visibility == View.GONE
}


/**
 * The result is truncated toward zero. With a density of 2.75, dip(3) gives 8.25, which becomes 8.
 */
fun dip(value: Int): Int = (value * ScreenAdaptationObj.density).toInt()


fun dip(value: Double): Double = value * ScreenAdaptationObj.density


fun sp(value: Float): Float = value * ScreenAdaptationObj.scaledDensity


fun dip(value: Float): Float = value * ScreenAdaptationObj.density


val Int.dp: Int
    get() = dip(this)

val Float.dp: Float
    get() = dip(this)


val Double.dp: Double
    get() = dip(this)

/**
 * Converts through Float and truncates the same way. A scaledDensity of 3.0 turns 14.sp into 42.
 */
val Int.sp
    get() = sp(this.toFloat()).toInt()


val Float.sp
    get() = sp(this.toFloat())


val Double.sp
    get() = sp(this.toFloat()).toDouble()


/**
 * Unlike dip and sp, this uses the DisplayMetrics found by requireDisplayMetrics, not
 * ScreenAdaptationObj, so the two paths can give different pixel values.
 */
fun Any?.sp2Px(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, requireDisplayMetrics())
}


fun Any?.dp2Px(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, requireDisplayMetrics())
}


fun Any?.dp2Px(value: Int): Int {
    return dp2Px(value.toFloat()).toInt()
}

fun Any?.requireDisplayMetrics(): DisplayMetrics {
    // A Fragment's resources property requires the fragment to be attached to a context. Any other
    // receiver, including null, uses app.resources.
    val displayMetrics: DisplayMetrics = when (this) {
        is Context -> resources.displayMetrics
        is View -> resources.displayMetrics
        is Fragment -> resources.displayMetrics
        is PopupWindow -> {
            // A PopupWindow with no content view yet falls back to the application resources.
            val resources = contentView?.resources ?: app.resources
            resources.displayMetrics
        }
        else -> app.resources.displayMetrics
    }
    return displayMetrics
}

fun ViewGroup.inflate(@LayoutRes id: Int, isAttach: Boolean = false): View {
    // With isAttach true, LayoutInflater returns this parent rather than the inflated root. Only
    // the default false returns the new view.
    return LayoutInflater.from(context).inflate(id, this, isAttach)
}


@SuppressLint("RtlHardcoded")
fun TextView?.setIcon(
    @DrawableRes
    drawableRes: Int?,
    gravity: Int = Gravity.START,
    drawablePaddingDip: Int = -1,
) {
    if (this == null) return
    if (drawableRes == null) {
        // A null resource clears all four compound drawables, not just the one at the given
        // gravity.
        setCompoundDrawables(null, null, null, null)
        return
    }
    val drawable = context.getResDrawable(drawableRes)
    setIcon(drawable, gravity, drawablePaddingDip)
}


fun TextView?.setIcon(
    drawable: Drawable?,
    gravity: Int = Gravity.START,
    drawablePaddingDip: Int = -1,
) {
    if (this == null) return
    if (drawable == null) {
        setCompoundDrawables(null, null, null, null)
        return
    }
    // setCompoundDrawables draws with the drawable's own bounds, so intrinsic bounds must be set
    // first or the icon would have zero size.
    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    // The default of -1 leaves the existing padding untouched. A value of 0 sets the padding to
    // zero.
    if (drawablePaddingDip >= 0) {
        compoundDrawablePadding = drawablePaddingDip.dp
    }
    // setCompoundDrawables uses absolute left and right slots. END and RIGHT both go to the right,
    // even in right-to-left layouts. START, LEFT and any unknown gravity go to the left.
    when (gravity) {
        Gravity.RIGHT,
        Gravity.END -> setCompoundDrawables(null, null, drawable, null)
        Gravity.TOP -> setCompoundDrawables(null, drawable, null, null)
        Gravity.BOTTOM -> setCompoundDrawables(null, null, null, drawable)
        else -> setCompoundDrawables(drawable, null, null, null)
    }
}


fun EditText?.afterTextChanged(onAfterTextChanged: (Editable?) -> Unit) {
    if (this == null) return
    // Every call adds another watcher and nothing removes it, so calling this twice runs both
    // blocks on each change.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            onAfterTextChanged(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}


fun EditText?.beforeTextChanged(
    beforeTextChangedBlock: (CharSequence?, Int, Int, Int) -> Unit,
) {
    if (this == null) return
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChangedBlock(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}


fun EditText?.onTextChanged(onTextChangedBlock: (CharSequence?, Int, Int, Int) -> Unit) {
    if (this == null) return
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChangedBlock(s, start, before, count)
        }
    })
}


fun EditText?.onSearch(isHideKeyboard: Boolean = true, search: (String) -> Unit) {
    onAction(EditorInfo.IME_ACTION_SEARCH, isHideKeyboard, search)
}


fun EditText?.onAction(
    imeOptions: Int,
    isHideKeyboard: Boolean = true,
    search: (String) -> Unit,
) {
    if (this == null) return
    // The editor is made single-line so that the keyboard shows the action key instead of a
    // newline.
    setImeOptions(imeOptions)
    setSingleLine()
    setOnEditorActionListener(fun(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == imeOptions) {
            val ctx = context
            if (isHideKeyboard && ctx is Activity) {
                ctx.hiddenKeyboard()
            }
            search(v.text.toString())
        }
        // The listener returns true for every action, including ones that do not match imeOptions,
        // so those actions are consumed without running search.
        return true
    })
}


/**
 * The length filter replaces any length filter already present; the other filters stay.
 */
fun EditText?.setMaxLength(max: Int) {
    if (this == null) return
    filters = filters.filterNot { it is InputFilter.LengthFilter }.toTypedArray()
    addFilters(InputFilter.LengthFilter(max))
}


fun EditText?.allCaps() {
    addFilters(InputFilter.AllCaps())
}


/**
 * 添加Filter
 */
fun EditText?.addFilters(vararg filter: InputFilter) {
    if (this == null) return
    if (filter.isEmpty()) return
    // Keeps the existing filters first and appends the new ones after them, in argument order.
    filters = arrayOf(*filters, *filter)
}


fun EditText?.phoneNumberFormattingTextWatcher() {
    this?.addTextChangedListener(PhoneNumberFormattingTextWatcher())
}


fun EditText?.visiblePassword(visible: Boolean) {
    if (this == null) return
    transformationMethod = if (visible) {
        HideReturnsTransformationMethod.getInstance()
    } else {
        PasswordTransformationMethod.getInstance()
    }
    // 切换后将EditText光标置于末尾
    setSelection(text.length)
}


fun View?.setOnDoubleClickListener(l: (MotionEvent) -> Unit) {
    if (this == null) return
    GestureDetectorHelper(this, true).setOnDoubleClickListener(l)
}


fun View?.hadScrollToTop(): Boolean {
    if (this == null) return false
    // A view that cannot scroll at all reports true from all four of these checks. A null view
    // reports false.
    return !canScrollVertically(-1)
}


fun View?.hadScrollToBottom(): Boolean {
    if (this == null) return false
    return !canScrollVertically(1)
}


fun View?.hadScrollToStart(): Boolean {
    if (this == null) return false
    return !canScrollHorizontally(-1)
}


fun View?.hadScrollToEnd(): Boolean {
    if (this == null) return false
    return !canScrollHorizontally(1)
}


/**
 * Pauses Glide requests while the list is dragged or settling and resumes them when it goes idle.
 * Glide.with(view) returns the request manager of the hosting fragment or activity, so the pause
 * affects every load under that manager.
 */
fun RecyclerView.enableAutoGlideLoad() {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        // Records whether this listener has seen scrolling. Idle only resumes after a drag or
        // settle, so a paused state set elsewhere is left alone while the list is still.
        var sIsScrolling = false
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            //newState -> SCROLL_STATE_IDLE 静止不动，SCROLL_STATE_DRAGGING拖拽中，SCROLL_STATE_SETTLING 滑动中
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (sIsScrolling && Glide.with(this@enableAutoGlideLoad).isPaused) {
                        Glide.with(this@enableAutoGlideLoad).resumeRequests()
                    }
                    sIsScrolling = false
                }
                RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                    if (!sIsScrolling && !Glide.with(this@enableAutoGlideLoad).isPaused) {
                        Glide.with(this@enableAutoGlideLoad).pauseRequests()
                    }
                    sIsScrolling = true
                }
            }
        }
    })
}


fun <F : Fragment> View.findFragment(): F? {
    // FragmentManager.findFragment throws when the view does not belong to a fragment. Here that
    // case becomes null, with a stack trace only in debug builds.
    val fragment: Fragment? = try {
        FragmentManager.findFragment(this)
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        null
    }
    // F is erased, so this cast does not check the actual type. A fragment of another class gets
    // through and fails only where the caller uses it as F.
    @Suppress("UNCHECKED_CAST")
    return fragment as? F
}


fun <F : Fragment> FragmentContainerView?.getBindFragment(fragment: Fragment?): F? {
    if (this == null) return null
    // Looks up the fragment by this container's id in the given fragment's child manager. A null
    // fragment gives null.
    return fragment?.childFragmentManager.findFragment(id)
}


fun <F : Fragment> FragmentContainerView?.getBindFragment(activity: AppCompatActivity?): F? {
    if (this == null) return null
    return activity?.supportFragmentManager.findFragment(id)
}


fun <F : Fragment> FragmentManager?.findFragment(@IdRes id: Int): F? {
    return this?.findFragmentById(id) as? F
}


@SuppressLint("ClickableViewAccessibility")
fun View.scaleAnimByTouchListener() {
    setOnTouchListener { v, event ->
        v.scaleAnimByMotionEvent(event)
        // Returning false leaves the touch event unconsumed, so click and long-click handling
        // still run after the animation starts.
        false
    }
}


fun View.scaleAnimByMotionEvent(
    ev: MotionEvent?,
    smallScale: Float = 0.8f,
    bigScale: Float = 1f,
    build: (ViewPropertyAnimator.() -> Boolean)? = null,
) {
    // Only down, up and cancel are handled. A finger moving off the view keeps it shrunk until up
    // or cancel arrives.
    when (ev?.action) {
        MotionEvent.ACTION_DOWN -> {
            startScaleAnim(smallScale, build)
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            startScaleAnim(bigScale, build)
        }
    }
}


fun View.startScaleAnim(endScale: Float, build: (ViewPropertyAnimator.() -> Boolean)?) {
    with(animate()) {
        // Cancelling first lets the new animation start from the current scale instead of queuing
        // behind the old one.
        cancel()
        // These set the view's pivot, since the animator has no pivot property, so the view scales
        // around its centre.
        pivotX = width.toFloat() / 2
        pivotY = height.toFloat() / 2
        val anim = scaleX(endScale).scaleY(endScale).setDuration(200)
        // build receives the animator already set up with scale and a 200 ms duration. Returning
        // true means the caller starts it. Returning false, or passing no build, starts it here.
        if (build?.invoke(anim) != true) anim.start()
    }
}


fun ViewPager2.overScrollNever(){
    // ViewPager2 keeps its paging RecyclerView as a direct child, so disabling over-scroll on that
    // child removes the edge glow.
    children.forEach {
        if(it is RecyclerView){
            it.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }
    }
}


@ExperimentalBadgeUtils
fun View.attachBadgeDawable(
    badgeDrawable: BadgeDrawable? = null,
    customBadgeParent: FrameLayout? = null,
): BadgeDrawable {
    // Creates a default badge when none is given and forces it visible. The returned drawable is
    // what the detach functions need later.
    val drawable = badgeDrawable ?: BadgeDrawable.create(context)
    drawable.isVisible = true
    BadgeUtils.attachBadgeDrawable(drawable, this, customBadgeParent)
    return drawable
}


@ExperimentalBadgeUtils
fun Toolbar.attachBadgeDawable(
    @IdRes menuItemId: Int,
    badgeDrawable: BadgeDrawable? = null,
    customBadgeParent: FrameLayout? = null,
): BadgeDrawable {
    val drawable = badgeDrawable ?: BadgeDrawable.create(context)
    drawable.isVisible = true
    // Anchors the badge to the toolbar menu item with menuItemId instead of to the toolbar view
    // itself.
    BadgeUtils.attachBadgeDrawable(drawable, this, menuItemId, customBadgeParent)
    return drawable
}


@ExperimentalBadgeUtils
fun Toolbar.detachBadgeDawable(
    @IdRes menuItemId: Int,
    badgeDrawable: BadgeDrawable?,
) {
    // To remove the badge, pass the drawable that attachBadgeDawable returned along with the same
    // menu item id.
    BadgeUtils.detachBadgeDrawable(badgeDrawable, this, menuItemId)
}


@ExperimentalBadgeUtils
fun View.detachBadgeDawable(badgeDrawable: BadgeDrawable?) {
    BadgeUtils.detachBadgeDrawable(badgeDrawable, this)
}
