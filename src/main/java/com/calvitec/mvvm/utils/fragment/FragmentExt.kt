/*
 * Extension helpers for fragment transactions, fragment arguments, lifecycle-gated coroutines and
 * dialog dismiss listeners. The Activity and Fragment overloads take their supportFragmentManager
 * or childFragmentManager and hand off to the FragmentManager overloads. Those return silently on
 * a null receiver, run the optional beforeCommit block on the transaction before the add, remove
 * or replace, and commit with commitAllowingStateLoss. navigateTo builds on addFragment: it finds
 * the fragment named by the top back stack entry, adds the new fragment under a hash-code tag,
 * pushes that tag onto the back stack and can hide the previous top.
 */
package com.calvitec.mvvm.utils.fragment

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.base.MvvmDialog
import kotlinx.coroutines.CoroutineScope

/**
 * <p>
 * Fragment相关
 */
fun AppCompatActivity?.addFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    tag: String? = null,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    // A null activity makes the safe call yield a null manager, so the FragmentManager overload
    // runs on null and does nothing.
    this?.supportFragmentManager.addFragment(containerViewId, fragment, tag, beforeCommit)
}

fun Fragment?.addFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    tag: String? = null,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.childFragmentManager.addFragment(containerViewId, fragment, tag, beforeCommit)
}

fun FragmentManager?.addFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    tag: String? = null,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    // A null manager ends the call with no transaction and no error.
    this ?: return
    this.beginTransaction()
        .apply {
            // beforeCommit runs before add, so animations, back stack entries or hides it sets
            // belong to this same transaction.
            beforeCommit?.invoke(this)
        }
        .add(containerViewId, fragment, tag)
        .commitAllowingStateLoss()
}

fun AppCompatActivity?.addFragment(
    tag: String,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.supportFragmentManager.addFragment(tag, fragment, beforeCommit)
}

fun Fragment?.addFragment(
    tag: String,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.childFragmentManager.addFragment(tag, fragment, beforeCommit)
}

fun FragmentManager?.addFragment(
    tag: String,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this ?: return
    // This add has no container id, so the fragment is attached by tag only and gets no place in
    // the view hierarchy.
    this.beginTransaction()
        .apply {
            beforeCommit?.invoke(this)
        }
        .add(fragment, tag)
        .commitAllowingStateLoss()
}

fun Fragment?.removeFragment(
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.childFragmentManager.removeFragment(fragment, beforeCommit)
}

fun AppCompatActivity?.removeFragment(
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.supportFragmentManager.removeFragment(fragment, beforeCommit)
}

fun FragmentManager?.removeFragment(
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this ?: return
    // remove runs after beforeCommit in the same transaction, and the commit still proceeds if the
    // manager's state was already saved.
    this.beginTransaction()
        .apply {
            beforeCommit?.invoke(this)
        }
        .remove(fragment)
        .commitAllowingStateLoss()
}

fun Fragment?.replaceFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.childFragmentManager.replaceFragment(containerViewId, fragment, beforeCommit)
}

fun AppCompatActivity?.replaceFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this?.supportFragmentManager.replaceFragment(containerViewId, fragment, beforeCommit)
}

fun FragmentManager?.replaceFragment(
    @IdRes containerViewId: Int,
    fragment: Fragment,
    beforeCommit: (FragmentTransaction.() -> Unit)? = null
) {
    this ?: return
    // replace takes no tag, so the new fragment cannot be found later by findFragmentByTag.
    this.beginTransaction()
        .apply {
            beforeCommit?.invoke(this)
        }
        .replace(containerViewId, fragment)
        .commitAllowingStateLoss()
}

fun <T : Fragment> T.arguments(
    bundle: Bundle? = null,
    setBundleValue: (Bundle.() -> Unit)? = null
): T = this.also {
    // A passed bundle is filled in place and becomes the arguments, so the caller's Bundle object
    // is the one the fragment holds.
    val arg = bundle ?: Bundle()
    setBundleValue?.invoke(arg)
    this.arguments = arg
}

/**
 * Fragment内部 跳转fragment(会将最上层的fragment hide)
 */
fun <T : Fragment> Fragment?.navigateTo(
    containerViewId: Int,
    fg: T?,
    hideTopStackFragment: Boolean = true,
    beforeCommit: ((fragmentTransaction: FragmentTransaction, lastFg: Fragment?) -> Unit)? = null
): T? = this?.childFragmentManager.navigateTo(containerViewId, fg, hideTopStackFragment, beforeCommit)

/**
 * AppCompatActivity内部 跳转fragment(view中的fragment)注意:view没有id时会自动生成id,有则用view的id进行跳转
 */
fun <T : Fragment> AppCompatActivity?.navigateTo(
    containerView: View,
    fg: T?,
    hideTopStackFragment: Boolean = true,
    beforeCommit: ((fragmentTransaction: FragmentTransaction, lastFg: Fragment?) -> Unit)? = null
): T? {
    // The id is assigned before the null check on the activity, so the view keeps its generated id
    // even when nothing is navigated.
    if (containerView.id == View.NO_ID) {
        containerView.id = View.generateViewId()
    }
    return this?.supportFragmentManager.navigateTo(containerView.id, fg, hideTopStackFragment, beforeCommit)
}

/**
 * Fragment内部 跳转fragment(view中的fragment)注意:view没有id时会自动生成id,有则用view的id进行跳转
 */
fun <T : Fragment> Fragment?.navigateTo(
    containerView: View,
    fg: T?,
    hideTopStackFragment: Boolean = true,
    beforeCommit: ((fragmentTransaction: FragmentTransaction, lastFg: Fragment?) -> Unit)? = null
): T? {
    // Same id rule as the activity overload: an existing id is kept, and otherwise a generated one
    // is set on the view.
    if (containerView.id == View.NO_ID) {
        containerView.id = View.generateViewId()
    }
    return this?.childFragmentManager.navigateTo(containerView.id, fg, hideTopStackFragment, beforeCommit)
}


/**
 * AppCompatActivity内部 跳转fragment(会将最上层的fragment hide)
 */
fun <T : Fragment> AppCompatActivity?.navigateTo(
    containerViewId: Int,
    fg: T?,
    hideTopStackFragment: Boolean = true,
    beforeCommit: ((fragmentTransaction: FragmentTransaction, lastFg: Fragment?) -> Unit)? = null
): T? = this?.supportFragmentManager.navigateTo(containerViewId, fg, hideTopStackFragment, beforeCommit)

/**
 * FragmentManager内部 跳转fragment(会将最上层的fragment hide)
 */
fun <T : Fragment> FragmentManager?.navigateTo(
    containerViewId: Int,
    fg: T?,
    hideTopStackFragment: Boolean = true,
    beforeCommit: ((fragmentTransaction: FragmentTransaction, lastFg: Fragment?) -> Unit)? = null
): T? {
    this ?: return null
    fg ?: return null
    // The top entry's name is used as a fragment tag, which matches because navigateTo names each
    // entry with the same string it tags the fragment with. Entries pushed under other names give
    // null or an unrelated fragment.
    val lastFg: Fragment? = try {
        if (backStackEntryCount > 0) {
            val tag = getBackStackEntryAt(backStackEntryCount - 1).name
            findFragmentByTag(tag)
        } else {
            null
        }
    } catch (e: Throwable) {
        // A failed lookup is swallowed and lastFg becomes null, so nothing is hidden.
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        null
    }
    // For example, a hashCode of 12345 gives "12345" as both fragment tag and back stack name,
    // which a later call reads back at the top-entry lookup.
    val tag = fg.hashCode().toString()
    addFragment(containerViewId, fg, tag) {
        this.setCustomAnimations(
            R.anim.activity_open_enter, R.anim.activity_open_exit,
            R.anim.activity_close_enter, R.anim.activity_close_exit
        )
        // Going back pops this entry, which reverses both the add and the hide of the previous
        // fragment.
        this.addToBackStack(tag)
        if (hideTopStackFragment) {
            lastFg?.also {
                this.hide(it)
            }
        }
        // beforeCommit runs last, after the animations, back stack entry and hide, so it can
        // change any of them. Its lastFg may be null.
        beforeCommit?.invoke(this, lastFg)
    }
    // The same instance is returned even though the commit has not run yet.
    return fg
}

/**
 * 第一次进入生命周期时执行，后续生命周期执行该方法无效
 */
fun <T : Fragment> T.whenFirstCreated(
    block: suspend CoroutineScope.(fg: T) -> Unit
) {
    // Each call starts one coroutine on the fragment's lifecycleScope. It waits until the
    // lifecycle is at least CREATED, runs the block once, and is cancelled when that scope ends.
    lifecycleScope.launchWhenCreated {
        block.invoke(this, this@whenFirstCreated)
    }
}

/**
 * 第一次进入生命周期时执行，后续生命周期执行该方法无效
 */
fun <T : Fragment> T.whenFirstStarted(
    block: suspend CoroutineScope.(fg: T) -> Unit
) {
    // Like whenFirstCreated, but the block waits for STARTED.
    lifecycleScope.launchWhenStarted {
        block.invoke(this, this@whenFirstStarted)
    }
}

/**
 * 第一次进入生命周期时执行，后续生命周期执行该方法无效
 */
fun <T : Fragment> T.whenFirstResumed(
    block: suspend CoroutineScope.(fg: T) -> Unit
) {
    // Like whenFirstCreated, but the block waits for RESUMED.
    lifecycleScope.launchWhenResumed {
        block.invoke(this, this@whenFirstResumed)
    }
}

//=================================================================================
//===                        MvvmDialog相关                                        ===
//=================================================================================

fun <T : MvvmDialog> T.addOnDismissListenerExt(listener: (fg: T) -> Unit): (MvvmDialog) -> Unit {
    // The wrapper passes the typed dialog to the listener. The wrapper is returned because it, not
    // listener, is the instance registered with addOnDismissListener.
    val dialogListener: (MvvmDialog) -> Unit = {
        listener.invoke(this)
    }
    this.addOnDismissListener(dialogListener)
    return dialogListener
}
