/*
 * Standalone helpers with no shared state: code-to-name lookups for modes and states, hash
 * combiners, accessors that pass one indexed element to a function, null-checked accessors, map
 * helpers that install a fresh list under a key, and two single-entry provider iterators for the
 * coroutine main dispatcher and exception handler. The file-level opt-in and suppression let the
 * code name kotlinx.coroutines internal classes such as AndroidDispatcherFactory and
 * AndroidExceptionPreHandler.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alrevo.game

import android.graphics.RectF
import java.util.Arrays
import java.util.ServiceConfigurationError
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.android.AndroidDispatcherFactory
import kotlinx.coroutines.android.AndroidExceptionPreHandler
import kotlinx.coroutines.internal.MainDispatcherFactory

/** Returns [mode] when it is one of 1..4, otherwise throws. */
fun validateMode(mode: Int): Int {
    if (mode == 1) return 1
    if (mode == 2) return 2
    if (mode == 3) return 3
    // Any value outside 1..4, including 0 and negatives, ends here as a NullPointerException.
    if (mode != 4) throw NullPointerException()
    return 4
}

fun modeName(mode: Int): String {
    if (mode == 1) return "BASE"
    // Only 1 and 2 have names; 3, 4 or any other code throws NullPointerException, so this accepts
    // fewer codes than validateMode.
    if (mode != 2) throw NullPointerException()
    return "REALTIME"
}

fun combineHash(index: Int, state: Int, seed: Int): Int {
    // Int.hashCode() is the value itself, so index 3, state 5, seed 31 gives (3 + 5) * 31 = 248;
    // large products wrap silently in Int arithmetic.
    return (index.hashCode() + state) * seed
}

/** Checks the receiver and [transform] for null, reporting the given names, and returns the length. */
fun CharSequence?.checkedLength(receiverName: String, transform: Function1<*, *>?, transformName: String): Int {
    // checkNotNullParameter throws NullPointerException naming receiverName or transformName, so
    // the !! below cannot fail; transform is only checked, never called.
    Intrinsics.checkNotNullParameter(this, receiverName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return this!!.length
}

fun combineStringHash(value: String, state: Int, seed: Int): Int {
    return (value.hashCode() + state) * seed
}

fun addUInt(value: UInt, plus: Int): UInt {
    // toUInt reinterprets the bits, so a negative plus wraps: 5u with plus -1 gives 4u, and 0u
    // with -1 gives UInt.MAX_VALUE.
    return value + plus.toUInt()
}

fun addToRangeEnd(range: IntRange, plus: Int): Int {
    // Only the end is read, so 1..10 with plus 2 gives 12, and an empty range such as 5..1 still
    // yields 1 + plus.
    return range.endInclusive + plus
}

fun CharSequence.mapCharAt(index: Int, predicate: (Char) -> Any?): Any? {
    return predicate(get(index))
}

fun mapUByteAt(unsignedArray: UByteArray, index: Int, predicate: (UByte) -> Any?): Any? {
    return predicate(unsignedArray[index])
}

fun mapUIntAt(unsignedArray: UIntArray, index: Int, predicate: (UInt) -> Any?): Any? {
    return predicate(unsignedArray[index])
}

fun mapULongAt(unsignedArray: ULongArray, index: Int, predicate: (ULong) -> Any?): Any? {
    return predicate(unsignedArray[index])
}

fun mapUShortAt(unsignedArray: UShortArray, index: Int, predicate: (UShort) -> Any?): Any? {
    return predicate(unsignedArray[index])
}

fun String.concatBuilder(suffix: StringBuilder): String {
    return StringBuilder(this).append(suffix).toString()
}

fun putNewListLinked(map: LinkedHashMap<Any?, ArrayList<Any>>, key: Any?): ArrayList<Any> {
    val list = arrayListOf<Any>()
    // Replaces any list already stored under key, dropping it from the map; a LinkedHashMap keeps
    // the key's original insertion position when its value is replaced.
    map.put(key, list)
    return list
}

fun putNewList(map: MutableMap<Any?, ArrayList<Any>>, key: Any?): ArrayList<Any> {
    val list = arrayListOf<Any>()
    map.put(key, list)
    return list
}

/** Fixed provider list used in place of a service-loader lookup. */
fun loadCoroutineProviders(): Iterator<Any> {
    return try {
        // The iterator yields exactly one AndroidDispatcherFactory; if building it throws, the
        // error is rewrapped as ServiceConfigurationError keeping its message and cause.
        Arrays.asList(*arrayOf<MainDispatcherFactory>(AndroidDispatcherFactory())).iterator()
    } catch (t: Throwable) {
        throw ServiceConfigurationError(t.message, t)
    }
}

/** Checks the receiver and [transform] for null, reporting the given names, and returns an iterator. */
fun Iterable<*>?.iterateChecked(receiverName: String, transform: Function1<*, *>?, transformName: String): Iterator<*> {
    Intrinsics.checkNotNullParameter(this, receiverName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return this!!.iterator()
}

/** Checks the receiver and [transform] for null, reporting the given names, and returns an iterator. */
fun Sequence<*>?.iterateSequenceChecked(receiverName: String, transform: Function1<*, *>?, transformName: String): Iterator<*> {
    Intrinsics.checkNotNullParameter(this, receiverName)
    Intrinsics.checkNotNullParameter(transform, transformName)
    return this!!.iterator()
}

fun setRectWithScaledBottom(scaleY: Float, sizeX: Float, sizeY: Float, rect: RectF, left: Float, top: Float, right: Float) {
    // Only the bottom edge is computed: scaleY 2, sizeX 10, sizeY 5 gives bottom 25, with no check
    // that it lies below top.
    rect.set(left, top, right, scaleY * sizeX + sizeY)
}

fun checkNullObject(value: Any?) {
    // Only null passes; any non-null value, whatever its type, throws ClassCastException.
    if (value == null) return else throw ClassCastException()
}

fun checkNullElement(element: CoroutineContext.Element?) {
    if (element == null) return else throw ClassCastException()
}

/** Fixed provider list used in place of a service-loader lookup. */
fun loadAuxiliaryProviders(): Iterator<Any> {
    return try {
        Arrays.asList(*arrayOf<CoroutineExceptionHandler>(AndroidExceptionPreHandler())).iterator()
    } catch (t: Throwable) {
        throw ServiceConfigurationError(t.message, t)
    }
}

/** Unknown states map to the literal text "null". */
fun stateName(state: Int): String {
    // Codes 1 to 4 map in order; this never throws, unlike modeName.
    return if (state == 1) "IDLE" else if (state == 2) "QUEUING" else if (state == 3) "QUEUED" else if (state == 4) "RUNNING" else "null"
}
