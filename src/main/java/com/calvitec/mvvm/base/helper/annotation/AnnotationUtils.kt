package com.calvitec.mvvm.base.helper.annotation

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.calvitec.mvvm.base.livedata.getAppCompatActivity
import java.lang.reflect.Field

fun Fragment?.dealViewModelAnnotation() {
    dealViewModelAnnotation(this, this?.getAppCompatActivity())
}

fun AppCompatActivity?.dealViewModelAnnotation() {
    dealViewModelAnnotation(null, this)
}


/** The fields this class declares and those it inherits */
fun Any.getAllFields(): Array<Field> {
    return generateSequence<Class<*>>(javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList().toTypedArray()
}

/**
 * Creates the ViewModel for each field of this activity/fragment annotated with
 * @MvvmViewModel or @MvvmActivityViewModel.
 * @param [fragment] The fragment, or null when called for an activity.
 * @param [activity] The activity hosting the fields.
 */
private fun Any?.dealViewModelAnnotation(
    fragment: Fragment?,
    activity: AppCompatActivity?,
) {
    this?.let { target ->
        val fields = target.getAllFields()
        fields.forEach {
            if (it.getAnnotation(MvvmViewModel::class.java) != null) {
                val owner: ViewModelStoreOwner? = fragment ?: activity
                target.createViewModel(it, owner)
            } else if (it.getAnnotation(MvvmActivityViewModel::class.java) != null) {
                val owner = if (fragment != null) fragment.getAppCompatActivity() else activity
                target.createViewModel(it, owner)
            }
        }
    }
}

/**
 * Constructs the ViewModel for an annotated field and assigns it to this object.
 *
 * @param field     The field.
 * @param owner     The owner of the scope of the ViewModel to be instantiated; nothing happens when null.
 */
private fun Any.createViewModel(field: Field, owner: ViewModelStoreOwner?) {
    owner?.run {
        field.isAccessible = true
        val provider = ViewModelProvider(this)
        val vm: ViewModel = provider[field.type as Class<ViewModel>]
        field.set(this@createViewModel, vm)

        // Fill in the @MvvmModel fields of the new view model
        (vm as? com.calvitec.mvvm.base.MvvmViewModel)?.apply {
           autoCreateModel()
        }
    }
}

/**
 * Constructs a Data Model for each field annotated with @MvvmModel.
 */
fun com.calvitec.mvvm.base.MvvmViewModel?.autoCreateModel() {
    this?.let {
        val fields = it.getAllFields()
        fields.forEach { field ->
            if (null != field.getAnnotation(MvvmModel::class.java)) {
                field.isAccessible = true

                val fieldType = field.type
                val dataModel = it.createModel(fieldType);
                field.set(it, dataModel)
            }
        }
    }

}
