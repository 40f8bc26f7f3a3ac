/*
 * Builds view holders and view bindings by reflection, and runs calls with their errors swallowed.
 * For a holder class, the superclass chain is searched for its generic arguments. The second
 * argument is taken as the binding class. That class's static inflate(LayoutInflater, ViewGroup,
 * Boolean) builds the binding, which is then passed to the holder's one-argument constructor.
 */
package com.calvitec.mvvm.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.activity.toast
import java.lang.reflect.ParameterizedType

/**
 * 创建RecyclerView.ViewHolder类的实例对象。通过反射方式实现。
 */
fun <Holder : MvvmHolder<*, *>> Class<Holder>.createHolderInstance(
    inflater: LayoutInflater,
    parent: ViewGroup? = null,
    attach: Boolean = false
): Holder {
    val parameterizedType = getParameterizedType(this)
    // 第二个泛型参数为ViewBinding的实现类
    @Suppress("UNCHECKED_CAST")
    val bindingCls = parameterizedType?.actualTypeArguments?.get(1) as? Class<ViewBinding>
    val bindingObj = bindingCls?.createViewBindingInstance(inflater, parent, attach)

    if (bindingObj != null) {
        // getConstructor needs a public constructor whose single parameter type is exactly the
        // binding class; otherwise reflection throws.
        return getConstructor(bindingCls).newInstance(bindingObj)
    }

    // Reached when no generic superclass is found, the second argument is not a plain Class, or
    // inflate failed.
    throw IllegalArgumentException("通过viewHolder类（${this.name}）创建ViewHolder对象失败")
}

/**
 * 获取泛型的实际实现类
 */
internal fun getParameterizedType(clazz: Class<*>?): ParameterizedType? {
    if (clazz == null) {
        return null
    }
    val type = clazz.genericSuperclass
    return if (type is ParameterizedType) {
        type
    } else {
        // The nearest generic superclass wins; passing the top of the chain, whose superclass is
        // null, ends with null.
        getParameterizedType(clazz.superclass)
    }
}

/**
 * 创建ViewBinding类的实例对象。通过反射方式实现。<br>
 * <Binding : ViewBinding> 类型是“ViewBinding的实现类”
 */
fun <Binding : ViewBinding> Class<Binding>.createViewBindingInstance(
    inflater: LayoutInflater,
    parent: ViewGroup? = null,
    attach: Boolean = false
): Binding? {
    var view: ViewBinding? = null
    kotlin.runCatching {
        val method = this@createViewBindingInstance.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        )
        // A null receiver is used because inflate is called as a static method; a result that is
        // not a ViewBinding becomes null.
        view = method.invoke(null, inflater, parent, attach) as? ViewBinding
    }.onFailure {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
    }

    @Suppress("UNCHECKED_CAST")
    return view as? Binding
}

/**
 * 执行任意方法，如果发生异常，则忽略
 * @param isToast 发生错误时是否以吐司形式提示错误信息
 */
inline fun <T : Any?> ignoreError(
    isToast: Boolean = false,
    call: () -> T?
): T? {
    // Returns null both on failure and when call itself returns null, so callers cannot tell these
    // apart.
    return runCatching {
        call()
    }.getOrElse {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
        if (isToast) {
            it.message.toast()
        }
        null
    }
}
