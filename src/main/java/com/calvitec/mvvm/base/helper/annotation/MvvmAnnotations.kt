package com.calvitec.mvvm.base.helper.annotation

/** A field filled with a ViewModel of the activity's, fragment's or dialog's own scope. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MvvmViewModel

/** A field filled with a ViewModel of the hosting activity's scope. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MvvmActivityViewModel

/** A field of an MvvmViewModel filled with a model from MvvmViewModel.createModel. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MvvmModel
