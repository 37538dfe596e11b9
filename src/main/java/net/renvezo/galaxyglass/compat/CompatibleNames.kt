/*
 * Maps host classes and members to their logical names through DexSymbols, and looks up declared
 * fields and methods by such names, returning them already set accessible. Each extension form
 * only forwards to the function that takes the owner.
 */
package net.renvezo.galaxyglass.compat

import java.lang.reflect.Field
import java.lang.reflect.Method

/** Logical (stock) names and members of host classes that an update may have renamed. */
fun Class<*>.compatibleName(): String = DexSymbols.logicalName(this)

fun compatibleName(method: Method): String = DexSymbols.memberName(method)

/**
 * An extension on Class with one String compiles to the same static JVM signature as this
 * function, so the two need different JVM names.
 */
@JvmName("declaredFieldOf")
fun compatibleDeclaredField(owner: Class<*>, name: String): Field =
    DexSymbols.declaredField(owner, name).apply { isAccessible = true }

fun Class<*>.compatibleDeclaredField(name: String): Field = compatibleDeclaredField(this, name)

@JvmName("declaredMethodOf")
fun compatibleDeclaredMethod(owner: Class<*>, name: String, vararg params: Class<*>): Method =
    DexSymbols.declaredMethod(owner, name, *params).apply { isAccessible = true }

fun Class<*>.compatibleDeclaredMethod(name: String, vararg params: Class<*>): Method =
    compatibleDeclaredMethod(this, name, *params)
