package com.example.common.mapper

import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import java.math.BigDecimal
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaType

/**
 * A page of records that also carries the column sums of every row matching the query.
 */
class CustomerPage<T>(page: Page<T>) : Page<T>(page.current, page.size, page.total) {
    var sum: Map<String, Any>? = null

    init {
        records = page.records
    }
}

fun <T : Any> getBigDecimalFieldNames(clazz: KClass<T>): List<String> {
    return clazz.memberProperties
        .filter { it.returnType.javaType == BigDecimal::class.java }
        .map { camelToSnakeCase(it.name) }
}

fun camelToSnakeCase(camelCase: String): String {
    // Inserts an underscore at each lower-to-upper boundary, e.g. "taxAmount" becomes
    // "tax_amount".
    return camelCase.replace("([a-z])([A-Z])".toRegex(), "$1_$2").lowercase()
}

fun <T : Any> getWhereSegment(wrapper: KtQueryWrapper<T>, alias: String): String {
    // Prefixes each bare column before =, IN, NOT IN, LIKE, NOT LIKE, > and < with the alias, e.g.
    // "status =" becomes "a.status =" for alias "a".
    val aliased = wrapper.getSqlSegment().replace("(\\w+) =".toRegex(), "$alias.$1 =")
        .replace("(\\w+)( NOT)? IN".toRegex(), "$alias.$1$2 IN")
        .replace("(\\w+)( NOT)? LIKE".toRegex(), "$alias.$1$2 LIKE")
        .replace("(\\w+) >".toRegex(), "$alias.$1 >")
        .replace("(\\w+) <".toRegex(), "$alias.$1 <")
    // Drops the trailing ORDER BY so the segment can serve as a WHERE clause; with no ORDER BY the
    // whole segment is returned.
    return aliased.substringBeforeLast("ORDER BY", aliased)
}

/**
 * Sums only BigDecimal properties of T; when T has none the page is returned unchanged and no
 * count query runs.
 */
inline fun <reified T : Any, V : Any> calculateSum(p: Page<T>, cond: KtQueryWrapper<V>, req: BaseListReq, mapper: CustomerBaseMapper<V>): Page<T> {
    val columns = getBigDecimalFieldNames(T::class)
    return if (columns.isNotEmpty()) {
        CustomerPage(p).apply {
            sum = mapper.selectByCount(cond, getWhereSegment(cond, "a"), req.snakeCase, columns)
        }
    } else {
        p
    }
}

/**
 * Keys are converted to snake case, so two keys that convert to the same name keep only the later
 * value.
 */
fun LinkedHashMap<String, String>.c2s(): Map<String, String> {
    return map { camelToSnakeCase(it.key) to it.value }.toMap()
}
