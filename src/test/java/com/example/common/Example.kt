/*
 * Runs the mapper and Excel helpers end to end against a fresh in-memory database, printing each
 * step's result.
 */
package com.example.common

import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import com.example.common.mapper.BaseListReq
import com.example.common.mapper.CustomerPage
import com.example.common.mapper.TaxItem
import com.example.common.mapper.calculateSum
import com.example.common.mapper.getWhereSegment
import com.example.common.mapper.taxItemMapper
import com.example.common.utils.ExcelUtil
import java.io.File
import java.math.BigDecimal

/**
 * The application's part, in short: a mapper on CustomerBaseMapper, a page with sums, and the
 * page's rows exported to an Excel file (path from the first argument) and read back.
 */
fun main(args: Array<String>) {
    val mapper = taxItemMapper()
    val inserted = mapper.insertBatchSomeColumn(
        listOf(
            TaxItem(1, "apple", BigDecimal("10.50"), 1),
            TaxItem(2, "banana", BigDecimal("30.00"), 1),
            TaxItem(3, "grape", BigDecimal("20.25"), 0),
            TaxItem(4, "cherry", BigDecimal("5.00"), 1),
        )
    )
    println("inserted: $inserted")

    val cond = KtQueryWrapper(TaxItem::class.java).eq(TaxItem::status, 1)
    val req = BaseListReq().apply { sort["taxAmount"] = "desc" }
    // Page(1, 2) asks for the first page of two rows. Three rows have status 1 (apple, banana,
    // cherry), so total is 3, and sorting by tax amount descending gives banana then apple.
    val page = mapper.selectByPage<TaxItem>(Page(1, 2), cond, getWhereSegment(cond, "a"), req.snakeCase)
    println("page: ${page.records}, total: ${page.total}")
    // Sums cover every matching row, not just the page: tax_amount is 10.50 + 30.00 + 5.00 = 45.50
    // here.
    println("sums: ${(calculateSum(page, cond, req, mapper) as CustomerPage).sum}")

    val file = File(args.firstOrNull() ?: "target/example.xlsx")
    val titles = listOf("id", "name", "taxAmount", "status")
    // Each record becomes one row of cells, in the same order as titles.
    val wb = ExcelUtil.exportExcel(titles, page.records.map { listOf(it.id, it.name, it.taxAmount, it.status) })
    file.outputStream().use { wb.write(it) }
    println("written: ${file.path}")
    // Reads back with 1 and the column count as the tests do. readExcel can return null, hence the
    // safe call.
    println("read back: ${ExcelUtil.readExcel(file.readBytes(), file.name, 1, titles.size)?.dataList}")
}
