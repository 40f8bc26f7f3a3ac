/*
 * Wraps a possibly null value and chains mappings over it, with each step returning a new wrapper
 * instead of changing the current one. input() starts the chain, and get and its variants apply a
 * Kotlin Function1 only when a value is present or a fallback is given. output() ends the chain,
 * optionally with a default. A null at any step passes through later get calls without their
 * mappers being invoked.
 */
package com.calvitec.mvvm.utils.null_option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function1;

public final class NullOption<T> {

    private NullOption(@Nullable T value) {
        this.value = value;
    }

    /**
     *赋值
     */
    public static <T> NullOption<T> input(@Nullable T input) {
        return new NullOption<>(input);
    }

    /**
     * 赋值，如果input为null，则使用defaultInput
     */
    public static <T> NullOption<T> input(@Nullable T input, @Nullable T defaultInput) {
        // For example, input(null, "a") wraps "a", input("b", "a") wraps "b", and input(null,
        // null) wraps null.
        if (input == null) {
            return new NullOption<>(defaultInput);
        } else {
            return input(input);
        }
    }

    /**
     * 参数为T，返回参数为U，效果为：传入方法的值直接作为返回参数，如果为null则不调用
     */
    public <U> NullOption<U> get(Function1<? super T, ? extends U> mapper) {
        // The mapper is skipped on null, and a mapper that itself returns null also yields an
        // empty wrapper.
        if (value == null) {
            return new NullOption<>(null);
        } else {
            return new NullOption<>(mapper.invoke(value));
        }
    }

    /**
     * 参数为T，返回参数为U，效果为：当前值不为null时用当前值调用mapper；当前值为null时用input调用mapper；
     * input为null时等同于get
     */
    public <U> NullOption<U> getOrElseInput(Function1<? super T, ? extends U> mapper, @Nullable T input) {
        // The fallback is used only when value is null: with a null value and input 5, the mapper
        // receives 5.
        if (input == null) {
            return get(mapper);
        }
        if (value == null) {
            return new NullOption<>(mapper.invoke(input));
        } else {
            return new NullOption<>(mapper.invoke(value));
        }
    }

    /**
     * 参数为T，返回参数为U，效果为：当前值不为null时用当前值调用mapper；当前值为null时直接返回output；
     * output为null时等同于get
     */
    public <U> NullOption<U> getOrElseOutput(Function1<? super T, ? extends U> mapper, @Nullable U output) {
        // Unlike getOrElseInput, the fallback here is returned as is and never passes through the
        // mapper.
        if (output == null) {
            return get(mapper);
        }
        if (value == null) {
            return new NullOption<>(output);
        } else {
            return new NullOption<>(mapper.invoke(value));
        }
    }

    /**
     * 获取返回值
     */
    @Nullable
    public T output() {
        return value;
    }

    /**
     * 获取返回值，如果为空则返回默认值
     */
    @NonNull
    public T output(@NonNull T defaultOutput) {
        // The default replaces only null; any non-null value is returned unchanged.
        if (value == null) {
            return defaultOutput;
        }
        return output();
    }

    /**
     * Final and set only in the private constructor, so each instance keeps one fixed value.
     */
    @Nullable
    private final T value;

}
