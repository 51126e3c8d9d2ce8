/*
 * Tests ExcelUtil with workbooks built in memory by POI and passed as byte arrays. It exports a
 * typed row and reads it back as strings, reads xls and xlsx input picked by file-name suffix, and
 * fills docx and xlsx templates from a nested object.
 */
package com.example.common.utils

import com.example.common.exception.CustomException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.mock.web.MockMultipartFile

class ExcelUtilTest {

    private fun Workbook.bytes(): ByteArray = ByteArrayOutputStream().also { write(it) }.toByteArray()

    /**
     * Builds one sheet in which row r holds the given strings. An empty list leaves that row
     * absent, and a value starting with '=' becomes a formula whose result is evaluated before
     * saving.
     */
    private fun sheetOf(wb: Workbook, vararg rows: List<String>): ByteArray {
        val sheet = wb.createSheet()
        rows.forEachIndexed { r, cells ->
            if (cells.isEmpty()) return@forEachIndexed
            val row = sheet.createRow(r)
            cells.forEachIndexed { c, v -> row.createCell(c).apply { if (v.startsWith("=")) cellFormula = v.drop(1) else setCellValue(v) } }
        }
        wb.creationHelper.createFormulaEvaluator().evaluateAll()
        return wb.bytes()
    }

    @Test
    fun `export then read back, with styles that do not grow with the rows`() {
        val titles = listOf("名称", "int", "long", "amount", "double", "day", "time", "empty")
        val row = listOf("苹果", 3, 1234567890123L, BigDecimal("12.50"), 0.25, LocalDate.of(2024, 1, 2), LocalDateTime.of(2024, 3, 4, 5, 6), null)
        val wb = ExcelUtil.exportExcel(titles, listOf(row))

        val data = ExcelUtil.readExcel(wb.bytes(), "out.xlsx", 1, titles.size)!!
        assertEquals(titles, data.headMap.values.toList())
        // Every value comes back as text. BigDecimal 12.50 loses its trailing zero, the date-time
        // shows only its date, and null becomes an empty string.
        assertEquals(
            listOf("苹果", "3", "1234567890123", "12.5", "0.25", "2024-01-02", "2024-03-04", ""),
            titles.map { data.dataList.single()[it] },
        )
        // Exporting 500 rows must create no more cell styles than exporting one, so styles are
        // shared rather than made per cell.
        assertEquals(wb.numCellStyles, ExcelUtil.exportExcel(titles, List(500) { row }).numCellStyles)
    }

    @Test
    fun `read from an upload or bytes, by the name's suffix`() {
        val xlsx = sheetOf(XSSFWorkbook(), listOf("a", "b"), listOf("1", "x"), listOf(), listOf("=1+2", "z"))
        val xls = sheetOf(HSSFWorkbook(), listOf("a", "b"), listOf("2", "y"))

        // The upper-case .XLSX name still selects the xlsx reader. The absent row 2 is skipped,
        // and the formula 1+2 reads as its value 3.
        assertEquals(listOf(mapOf("a" to "1", "b" to "x"), mapOf("a" to "3", "b" to "z")), ExcelUtil.readExcel(MockMultipartFile("f", "R.XLSX", null, xlsx), 1, 2)!!.dataList)
        assertEquals(listOf(mapOf("a" to "2", "b" to "y")), ExcelUtil.readExcel(xls, "r.xls", 1, 2)!!.dataList)
        // An unknown suffix, or a first argument of 0, both give null instead of an exception.
        assertNull(ExcelUtil.readExcel(xlsx, "r.txt", 1, 2))
        assertNull(ExcelUtil.readExcel(xlsx, "r.xlsx", 0, 2))
    }

    class Item(val name: String, val price: BigDecimal, val day: LocalDate)

    class Order(val title: String, val day: LocalDate, val items: List<Item>)

    private val order = Order(
        "订单", LocalDate.of(2024, 5, 6),
        listOf(Item("pen", BigDecimal("1234.5"), LocalDate.of(2024, 1, 2)), Item("ink", BigDecimal("2"), LocalDate.of(2024, 2, 3))),
    )

    @Test
    fun `fill a docx template`() {
        val doc = XWPFDocument()
        doc.createParagraph().createRun().setText("{{title}} {{day}}")
        val table = doc.createTable(2, 3)
        /**
         * {{#items}} in the first cell repeats this row for each item, and the [field]
         * placeholders fill each cell. Price 1234.5 comes out as 1,234.50, and dates as
         * yyyy-MM-dd.
         */
        table.getRow(1).getCell(0).setText("{{#items}}[name]")
        table.getRow(1).getCell(1).setText("[price]")
        table.getRow(1).getCell(2).setText("[day]")

        val out = XWPFDocument(ByteArrayInputStream(ExcelUtil.exportOffice(order, ByteArrayOutputStream().also { doc.write(it) }.toByteArray(), "t.docx")))
        assertEquals("订单 2024-05-06", out.paragraphs.first().text)
        assertEquals(
            listOf(listOf("pen", "1,234.50", "2024-01-02"), listOf("ink", "2.00", "2024-02-03")),
            out.tables.first().rows.drop(1).map { r -> r.tableCells.map { it.text } },
        )
    }

    @Test
    fun `fill an xlsx template, and refuse other names`() {
        // The {{$fe: items ...}} block spans three cells and expands items into rows below the
        // header row.
        val template = sheetOf(XSSFWorkbook(), listOf("{{title}}", "{{day}}"), listOf("{{\$fe: items t.name", "t.price", "t.day}}"))

        val out = XSSFWorkbook(ByteArrayInputStream(ExcelUtil.exportOffice(order, template, "t.xlsx"))).getSheetAt(0)
        assertEquals(
            listOf(listOf("订单", "2024-05-06"), listOf("pen", "1,234.50", "2024-01-02"), listOf("ink", "2.00", "2024-02-03")),
            (0..2).map { r -> out.getRow(r).map { it.stringCellValue } },
        )
        // Names with any other suffix, or with no suffix at all, throw CustomException.
        assertThrows<CustomException> { ExcelUtil.exportOffice(order, template, "t.pdf") }
        assertThrows<CustomException> { ExcelUtil.exportOffice(order, template, "template") }
    }
}
