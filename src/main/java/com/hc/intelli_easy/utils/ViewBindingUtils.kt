/*
 * Gets a ViewBinding for a class by reading the binding type from the class's generic superclass
 * chain and calling that binding's generated static bind or inflate method through reflection. All
 * three public methods first resolve the class with getViewBindingClass and then differ only in
 * which static method signature they look up and invoke.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ViewBindingUtils {

    /**
     * Only the first parameterized ancestor and its first type argument are used, so for class A :
     * Base<ActivityMainBinding>() the result is ActivityMainBinding. The binding must be the first
     * generic parameter of that superclass.
     */
    private fun <VB : ViewBinding> getViewBindingClass(clazz: Class<*>): Class<VB> {
        var superClass: Type? = clazz.genericSuperclass

        // 遍历继承链找到第一个 ParameterizedType
        while (superClass !is ParameterizedType) {
            // Reaching null or Any means there is no generic superclass. A type that is not a
            // Class cannot be walked any further.
            if (superClass == null || superClass == Any::class.java) {
                throw IllegalArgumentException("Cannot find ViewBinding type parameter for class: $clazz")
            }
            if (superClass !is Class<*>) {
                throw IllegalArgumentException("Unexpected type: $superClass for class: $clazz")
            }
            superClass = superClass.genericSuperclass
        }

        val typeArguments = superClass.actualTypeArguments
        if (typeArguments.isEmpty()) {
            throw IllegalArgumentException("No type arguments found for class: $clazz")
        }

        val type = typeArguments[0]
        // This fails when the argument is a type variable (a subclass that is still generic) or
        // itself a parameterized type.
        if (type !is Class<*>) {
            throw IllegalArgumentException("ViewBinding type parameter is not a Class: $type for class: $clazz")
        }

        @Suppress("UNCHECKED_CAST")
        return type as Class<VB>
    }

    fun <VB : ViewBinding> bind(view: View, clazz: Class<*>): VB {
        val viewBindingClass = getViewBindingClass<VB>(clazz)
        // getMethod finds the public static bind(View), and it is invoked with a null receiver.
        // Lookup or invocation errors propagate to the caller.
        val bindMethod = viewBindingClass.getMethod("bind", View::class.java)
        @Suppress("UNCHECKED_CAST")
        return bindMethod.invoke(null, view) as VB
    }

    fun <VB : ViewBinding> inflateBinding(inflater: LayoutInflater, clazz: Class<*>): VB {
        val viewBindingClass = getViewBindingClass<VB>(clazz)
        val inflateMethod = viewBindingClass.getMethod(
            "inflate",
            LayoutInflater::class.java
        )
        @Suppress("UNCHECKED_CAST")
        return inflateMethod.invoke(null, inflater) as VB
    }

    /**
     * attachToParent is passed as false, so the caller must add the root view itself. container
     * may be null and is then only absent for layout params.
     */
    fun <VB : ViewBinding> inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        clazz: Class<*>
    ): VB {
        val viewBindingClass = getViewBindingClass<VB>(clazz)
        val inflateMethod = viewBindingClass.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.javaPrimitiveType
        )
        @Suppress("UNCHECKED_CAST")
        return inflateMethod.invoke(null, inflater, container, false) as VB
    }
}
