/*
 * Converts java.time values to Date in the JVM's default zone and formats dates. It also turns a
 * bean into a map by reflection, recursing through nested objects and lists.
 */
package com.example.common.utils

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.Temporal
import java.util.Date
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/**
 * Uses midnight in the system default zone, so the resulting instant depends on the JVM's zone
 * setting.
 */
fun LocalDate.toDate(): Date = Date.from(atStartOfDay(ZoneId.systemDefault()).toInstant())

fun LocalDateTime.toDate(): Date = Date.from(atZone(ZoneId.systemDefault()).toInstant())

fun Date.format(pattern: String): String = SimpleDateFormat(pattern).format(this)

fun LocalDate.format2(): String = format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

fun LocalDateTime.format2(): String = format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/**
 * 对象转Map，嵌套的对象（包括列表里的）也转为Map；字符串、数字、日期、枚举保持原样
 */
fun Any.convertBeanToMap(): Map<*, *> {
    // A Map is returned as it is, which also ends recursion at map values.
    if (this is Map<*, *>) {
        return this
    }
    return this::class.memberProperties
        .filter { it.visibility == KVisibility.PUBLIC }
        .associate { it.name to convertValue(it.getter.call(this)) }
}

/**
 * Leaf types pass through unchanged. Iterables become lists, converted element by element, and any
 * other object becomes a map again.
 */
private fun convertValue(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean, is Char, is Date, is Temporal, is Enum<*> -> value
    is Iterable<*> -> value.map { convertValue(it) }
    else -> value.convertBeanToMap()
}
