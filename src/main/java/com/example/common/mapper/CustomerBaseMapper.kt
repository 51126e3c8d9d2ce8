/*
 * Extends the MyBatis-Plus BaseMapper for entity type T with batch writes and wrapper-driven
 * queries; each argument reaches the statement under its @Param name, and the three query methods
 * share the same ew, where and sort parameters.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.core.mapper.BaseMapper
import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import org.apache.ibatis.annotations.Param

/**
 * Mapper 父类
 *
 * @param <T> 泛型
 */
interface CustomerBaseMapper<T : Any> : BaseMapper<T> {

    /**
     * Takes the whole list under the name list and, unlike insertBatchSomeColumn, returns no row
     * count.
     */
    fun batchUpdate(@Param("list") models: List<T>)

    /**
     * 批量插入
     *
     * @param target 实体列表
     * @return 影响行数
     */
    fun insertBatchSomeColumn(@Param("list") target: List<T>): Int

    /**
     * 根据 ID 更新一条数据（选择字段更新）
     *
     * @param entity 实体对象
     */
    fun alwaysUpdateSomeColumnById(@Param("et") entity: T): Int

    fun <V : Any> selectByPage(
        page: Page<Any>,
        @Param("ew") wrapper: KtQueryWrapper<T>,
        @Param("where") where: String,
        @Param("sort") sort: Map<String, String>,
    ): Page<V>

    fun <V : Any> selectByList(@Param("ew") wrapper: KtQueryWrapper<T>, @Param("where") where: String, @Param("sort") sort: Map<String, String>): List<V>

    /**
     * Unlike the other queries, takes a list of column names and returns a single string-keyed map
     * rather than rows.
     */
    fun selectByCount(
        @Param("ew") wrapper: KtQueryWrapper<T>,
        @Param("where") where: String,
        @Param("sort") sort: Map<String, String>,
        @Param("columns") columns: List<String>,
    ): Map<String, Any>
}
