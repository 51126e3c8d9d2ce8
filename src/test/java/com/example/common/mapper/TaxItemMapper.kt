/*
 * Test fixture: an entity whose nullable fields let the batch update skip unset columns, a mapper
 * that inherits the injected statements, and a factory that builds a working mapper.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.annotation.DbType
import com.baomidou.mybatisplus.core.MybatisConfiguration
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor
import java.math.BigDecimal
import java.util.UUID
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource
import org.apache.ibatis.mapping.Environment
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory

data class TaxItem(
    var id: Long? = null,
    var name: String? = null,
    var taxAmount: BigDecimal? = null,
    var status: Int? = null,
)

interface TaxItemMapper : CustomerBaseMapper<TaxItem>

/**
 * Wires MyBatis-Plus as the application does, on a new H2 database in memory with table tax_item.
 */
fun taxItemMapper(): TaxItemMapper {
    /**
     * A random name gives each call its own in-memory database. DATABASE_TO_LOWER makes table and
     * column names lower case, matching tax_item.
     */
    val url = "jdbc:h2:mem:${UUID.randomUUID()};MODE=MySQL;DATABASE_TO_LOWER=TRUE"
    val config = MybatisConfiguration(Environment("h2", JdbcTransactionFactory(), UnpooledDataSource("org.h2.Driver", url, "sa", "")))
    config.addInterceptor(MybatisPlusInterceptor().apply { addInnerInterceptor(PaginationInnerInterceptor(DbType.H2)) })
    /**
     * The injector must be in the global config before addMapper, because statements are injected
     * when the mapper is registered.
     */
    GlobalConfigUtils.setGlobalConfig(config, GlobalConfigUtils.defaults().setSqlInjector(CustomerSqlInjector()))
    config.addMapper(TaxItemMapper::class.java)
    /**
     * Opens an auto-commit session. The returned mapper runs on this session's connection, and
     * that open connection keeps the in-memory database alive.
     */
    val session = MybatisSqlSessionFactoryBuilder().build(config).openSession(true)
    session.connection.createStatement().use {
        it.execute("CREATE TABLE tax_item (id BIGINT PRIMARY KEY, name VARCHAR(50), tax_amount DECIMAL(12, 2), status INT)")
    }
    return session.getMapper(TaxItemMapper::class.java)
}
