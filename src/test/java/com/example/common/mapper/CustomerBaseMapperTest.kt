/*
 * Tests the injected statements against a fresh H2 table: batch insert, the null-skipping batch
 * update, always-update, paged and list selects with an aliased where and a sort, column sums, and
 * the where-segment and snake-case helpers. JUnit builds a new instance per test, so
 * taxItemMapper() runs again each time and rows never carry over between tests.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomerBaseMapperTest {
    private val mapper = taxItemMapper()

    /**
     * Inserts five rows, four with status 1. Papaya has status 0 and is there to be filtered out.
     */
    private fun insertRows() = mapper.insertBatchSomeColumn(
        listOf(
            TaxItem(1, "apple", BigDecimal("10.50"), 1),
            TaxItem(2, "banana", BigDecimal("30.00"), 1),
            TaxItem(3, "grape", BigDecimal("20.25"), 1),
            TaxItem(4, "papaya", BigDecimal("99.00"), 0),
            TaxItem(5, "cherry", BigDecimal("5.00"), 1),
        )
    )

    @Test
    fun `batch insert, batch update and always update`() {
        assertEquals(5, insertRows())
        assertEquals(TaxItem(4, "papaya", BigDecimal("99.00"), 0), mapper.selectById(4))

        // Only non-null fields are written. Row 1 keeps its amount and status, row 2 keeps its
        // name, and row 3 is not in the list and stays as inserted.
        mapper.batchUpdate(listOf(TaxItem(1, name = "kiwi"), TaxItem(2, taxAmount = BigDecimal("1.00"), status = 2)))
        assertEquals(TaxItem(1, "kiwi", BigDecimal("10.50"), 1), mapper.selectById(1))
        assertEquals(TaxItem(2, "banana", BigDecimal("1.00"), 2), mapper.selectById(2))
        assertEquals(TaxItem(3, "grape", BigDecimal("20.25"), 1), mapper.selectById(3))

        // Unlike batchUpdate, this writes every column, so the null amount and status overwrite
        // 20.25 and 1.
        assertEquals(1, mapper.alwaysUpdateSomeColumnById(TaxItem(3, "fig")))
        assertEquals(TaxItem(3, "fig", null, null), mapper.selectById(3))
    }

    @Test
    fun `page, list and sums with an aliased where and a sort`() {
        insertRows()
        val cond = KtQueryWrapper(TaxItem::class.java)
            .eq(TaxItem::status, 1)
            .like(TaxItem::name, "a")
            .`in`(TaxItem::id, 1, 2, 3, 4)
        val req = BaseListReq().apply { sort["taxAmount"] = "desc" }
        val where = getWhereSegment(cond, "a")

        // Apple, banana and grape match. Sorted 30.00, 20.25, 10.50, the first page of two holds
        // ids 2 and 3.
        val page = mapper.selectByPage<TaxItem>(Page(1, 2), cond, where, req.snakeCase)
        assertEquals(3, page.total)
        assertEquals(listOf(2L, 3L), page.records.map { it.id })
        assertEquals(listOf(2L, 3L, 1L), mapper.selectByList<TaxItem>(cond, where, req.snakeCase).map { it.id })

        val summed = calculateSum(page, cond, req, mapper) as CustomerPage
        assertEquals(page.records, summed.records)
        assertEquals(3, summed.total)
        // The sum spans all three matches, 10.50 + 30.00 + 20.25 = 60.75, not just the page.
        // compareTo ignores differences in scale.
        assertEquals(0, BigDecimal("60.75").compareTo(summed.sum!!["tax_amount"] as BigDecimal))

        val none = KtQueryWrapper(TaxItem::class.java).eq(TaxItem::status, 7)
        // No row has status 7, so COALESCE yields 0.
        val empty = calculateSum(Page<TaxItem>(1, 2), none, req, mapper) as CustomerPage
        assertEquals(0, BigDecimal.ZERO.compareTo(empty.sum!!["tax_amount"] as BigDecimal))

        val plain = Page<String>(1, 2)
        // For a Page<String>, calculateSum returns the same object it was given.
        assertSame(plain, calculateSum(plain, cond, req, mapper))
    }

    @Test
    fun `where segment, snake case and sort keys`() {
        val cond = KtQueryWrapper(TaxItem::class.java)
            .eq(TaxItem::status, 1)
            .`in`(TaxItem::id, 1, 2)
            .notIn(TaxItem::id, 3)
            .like(TaxItem::name, "a")
            .notLike(TaxItem::name, "z")
            .gt(TaxItem::taxAmount, 1)
            .lt(TaxItem::taxAmount, 9)
            .orderByDesc(TaxItem::id)
        // Every column must carry the alias, and orderByDesc must be left out, because
        // SelectByWhere builds its own ORDER BY.
        val where = getWhereSegment(cond, "a")
        listOf("a.status =", "a.id IN", "a.id NOT IN", "a.name LIKE", "a.name NOT LIKE", "a.tax_amount >", "a.tax_amount <").forEach {
            assertTrue(where.contains(it), it)
        }
        assertFalse(where.contains("ORDER BY"))

        assertEquals("tax_amount", camelToSnakeCase("taxAmount"))
        val sort = linkedMapOf("status" to "asc", "taxAmount" to "desc", "id" to "asc")
        // Each key is converted while the map's insertion order is kept.
        assertEquals(listOf("status", "tax_amount", "id"), sort.c2s().keys.toList())
    }
}
