/*
 * Adds batch insert, always-update by id, a batch update by id, paged and list selects and a
 * column-sum select to every mapper that the default injector builds. Each added AbstractMethod
 * turns the table metadata into a MyBatis script once, when the mapper is registered. The page and
 * list selects share one SQL body and differ only in the statement name. The where text and the
 * sort and column names go in through ${}, so they are spliced into the SQL as text rather than
 * bound as parameters.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.core.injector.AbstractMethod
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector
import com.baomidou.mybatisplus.core.metadata.TableInfo
import com.baomidou.mybatisplus.extension.injector.methods.AlwaysUpdateSomeColumnById
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn
import org.apache.ibatis.mapping.MappedStatement
import org.apache.ibatis.session.Configuration

/**
 * SQL 注入器：给每个 Mapper 加上 CustomerBaseMapper 的方法
 */
class CustomerSqlInjector : DefaultSqlInjector() {

    override fun getMethodList(configuration: Configuration, mapperClass: Class<*>, tableInfo: TableInfo): List<AbstractMethod> {
        // These are added after the defaults. Each statement id must match a method the mapper
        // calls, as the tests call selectByPage, selectByList, selectByCount and batchUpdate.
        return super.getMethodList(configuration, mapperClass, tableInfo) + listOf(
            InsertBatchSomeColumn(),
            AlwaysUpdateSomeColumnById(),
            BatchUpdate(),
            SelectByWhere("selectByPage"),
            SelectByWhere("selectByList"),
            SelectByCount(),
        )
    }
}

/** 别名 a 下的 where 文本，为空时不加 WHERE */
private const val ALIASED_WHERE = "<if test=\"where != null and where != ''\"> WHERE \${where}</if>"

/**
 * 按 id 逐条更新非空字段，语句以 ; 连接（MySQL 需要 allowMultiQueries=true）
 */
private class BatchUpdate : AbstractMethod("batchUpdate") {
    override fun injectMappedStatement(mapperClass: Class<*>, modelClass: Class<*>, tableInfo: TableInfo): MappedStatement {
        // Writes one UPDATE per list element, joined by ';'. The set clause reads item.-prefixed
        // properties and skips nulls, so in the test TaxItem(1, name = "kiwi") leaves tax_amount
        // and status unchanged. The table's logic-delete condition, if it has one, is appended to
        // each WHERE.
        val sql = "<script><foreach collection=\"list\" item=\"item\" separator=\";\">UPDATE ${tableInfo.tableName} " +
            sqlSet(tableInfo.isWithLogicDelete, false, tableInfo, false, "item", "item.") +
            " WHERE ${tableInfo.keyColumn}=#{item.${tableInfo.keyProperty}}${tableInfo.getLogicDeleteSql(true, true)}" +
            "</foreach></script>"
        // Registered as an update statement against the model class.
        return addUpdateMappedStatement(mapperClass, modelClass, createSqlSource(configuration, sql, modelClass))
    }
}

/**
 * SELECT a.* 加 where 文本，按 sort 的顺序排序
 */
private class SelectByWhere(methodName: String) : AbstractMethod(methodName) {
    override fun injectMappedStatement(mapperClass: Class<*>, modelClass: Class<*>, tableInfo: TableInfo): MappedStatement {
        // The table is aliased a so the text from getWhereSegment(cond, "a") resolves. The sort
        // map is walked in order, giving e.g. ORDER BY a.tax_amount desc, and an empty map adds no
        // ORDER BY.
        val sql = "<script>SELECT a.* FROM ${tableInfo.tableName} a$ALIASED_WHERE" +
            "<foreach collection=\"sort\" index=\"key\" item=\"value\" open=\" ORDER BY \" separator=\",\">" +
            "a.\${key} \${value}</foreach></script>"
        // Rows map to the table's entity. Paging comes from the pagination interceptor wrapping
        // this SQL.
        return addSelectMappedStatementForTable(mapperClass, createSqlSource(configuration, sql, modelClass), tableInfo)
    }
}

/**
 * columns 中每列的合计，键为列名，没有匹配的行时为 0
 */
private class SelectByCount : AbstractMethod("selectByCount") {
    override fun injectMappedStatement(mapperClass: Class<*>, modelClass: Class<*>, tableInfo: TableInfo): MappedStatement {
        // COALESCE turns a sum over no rows into 0 instead of NULL. Each alias repeats the column
        // name, so keys are the snake-case columns, e.g. tax_amount.
        val sql = "<script>SELECT <foreach collection=\"columns\" item=\"column\" separator=\",\">" +
            "COALESCE(SUM(a.\${column}), 0) AS \${column}</foreach> FROM ${tableInfo.tableName} a$ALIASED_WHERE</script>"
        // The result type is Map, so the single row comes back as a map from column name to sum.
        return addSelectMappedStatementForOther(mapperClass, createSqlSource(configuration, sql, modelClass), Map::class.java)
    }
}
