/*
 * Holds an ordered sort of property name to direction, and gives it with snake-case keys.
 */
package com.example.common.mapper

/**
 * 列表查询请求的父类
 */
open class BaseListReq {
    /** 属性名 to asc/desc，按顺序排序 */
    var sort: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Recomputed on each read, so later changes to sort show up; the keys keep their insertion
     * order.
     */
    val snakeCase: Map<String, String>
        get() = sort.c2s()
}
