/*
 * Builds and reads spreadsheets with Apache POI, and fills Word or Excel templates from a data
 * object. exportExcel writes a title row and data rows into a streaming workbook, using shared
 * styles from getStyle and column widths from calcLength. The readExcel overloads choose the old
 * or new workbook format from the file name, then readWorkBook maps each non-empty row to
 * header-keyed strings through isEmpty and parseValue. exportOffice routes a template by its
 * suffix to the easypoi or poi-tl renderer, after formatNestedData and formatData have turned
 * dates and numbers into text.
 */
package com.example.common.utils

import cn.afterturn.easypoi.excel.ExcelExportUtil
import cn.afterturn.easypoi.excel.entity.TemplateExportParams
import com.deepoove.poi.XWPFTemplate
import com.deepoove.poi.config.Configure
import com.deepoove.poi.plugin.table.LoopRowTableRenderPolicy
import com.example.common.exception.CustomException
import com.example.common.vo.ExcelData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import kotlin.math.roundToInt
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.web.multipart.MultipartFile

/**
 * Excel工具类
 */
object ExcelUtil {
    /**
     * Used to log read and template-export failures before a RuntimeException or CustomException
     * is thrown, or before null is returned.
     */
    private val logger: Logger = LoggerFactory.getLogger(ExcelUtil::class.java)

    /**
     * 导出excel
     * @param titles 标题行
     * @param rows   内容
     * @return 结果
     */
    fun exportExcel(titles: List<String>, rows: List<List<Any?>>): Workbook {
        val wb = SXSSFWorkbook()
        val sheet: Sheet = wb.createSheet("new sheet")
        // A workbook holds at most 64,000 cell styles, so each style is made once and shared.
        val titleStyle = getStyle(wb, isTitle = true)
        val plainStyle = getStyle(wb)
        val dateTimeStyle = getStyle(wb, dateType = 1)
        val dateStyle = getStyle(wb, dateType = 2)
        var rowIndex = 0
        // The title row takes index 0, and the post-increment makes the data rows start at index
        // 1.
        var row: Row = sheet.createRow(rowIndex++)
        var cell: Cell
        var width = 0
        // 生成excel标题行

        val length = FloatArray(titles.size)
        var temp: Float
        titles.forEachIndexed { i, title ->
            cell = row.createCell(i)
            cell.setCellValue(title)
            cell.cellStyle = titleStyle

            temp = calcLength(title)
            if (length[i] < temp) {
                length[i] = temp
            }

        }
        // 根据查询数据数组，生成excel数据部分
        for (rowData in rows) {
            row = sheet.createRow(rowIndex++)
            // 遍历当前对象，并把所有数据都存储到excel表格中
            rowData.forEachIndexed { i, value ->
                cell = row.createCell(i)

                cell.cellStyle = plainStyle
                // Numbers are stored as doubles, so Long and BigDecimal values become numeric
                // cells. Unlisted types are written as their toString text.
                when (value) {
                    null -> {
                        cell.setCellValue("")
                    }
                    is String -> {
                        cell.setCellValue(value)
                    }
                    is Long -> {
                        cell.setCellValue(value.toDouble())
                    }
                    is Int -> {
                        cell.setCellValue(value.toDouble())
                    }
                    is BigDecimal -> {
                        cell.setCellValue(value.toDouble())
                    }
                    is Double -> {
                        cell.setCellValue(value)
                    }
                    is Date -> {
                        cell.setCellValue(value)
                        cell.cellStyle = dateTimeStyle
                    }
                    is LocalDate -> {
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateStyle
                    }
                    is LocalDateTime -> {
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateTimeStyle
                    }
                    else -> {
                        cell.setCellValue(value.toString())
                    }
                }

                // A null value is written as an empty cell and measured as an empty string, which
                // scores 1 in calcLength.
                length[i] = length[i].coerceAtLeast(calcLength(value ?: ""))
            }
        }
        for (i in length.indices) {
            // Column width is in 1/256 of a character, with two extra characters of padding. For
            // example, the title "Name" scores 5, giving 256*5+512 = 1792.
            width = (256 * length[i] + 2 * 256).roundToInt()
            // Very long text is capped at 0xFE00 units, so one oversized value cannot make a
            // column unlimited in width.
            if (width > 0xFE00) {
                width = 0xFE00
            }
            // 设置单元格宽度
            sheet.setColumnWidth(i, width)
        }

        return wb
    }

    /**
     * 获取样式
     * @param wb workbook
     * @return 样式
     */
    fun getStyle(
        wb: SXSSFWorkbook,
        isTitle: Boolean = false,
        dateType: Int = 0,
        bg: Short? = null,
        numberFormat: String? = null
    ): CellStyle {
        // Each call makes a new style, so callers should reuse the result rather than call this
        // once per cell.
        val r = wb.createCellStyle()

        r.alignment = HorizontalAlignment.CENTER
        r.verticalAlignment = VerticalAlignment.CENTER

        r.borderTop = BorderStyle.THIN
        r.borderBottom = BorderStyle.THIN
        r.borderLeft = BorderStyle.THIN
        r.borderRight = BorderStyle.THIN
        if (isTitle) {
            val font = wb.createFont()
            font.bold = true
            r.setFont(font)
        }
        // dateType 1 gives a date-time format and 2 gives a date-only format. Any other value
        // leaves the format unchanged.
        if (dateType == 1) {
            r.dataFormat = wb.creationHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm")
        }
        if (dateType == 2) {
            r.dataFormat = wb.creationHelper.createDataFormat().getFormat("yyyy-MM-dd")
        }

        bg?.run {
            r.fillForegroundColor = this
            r.fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        // Only whether numberFormat is non-empty matters: the pattern applied is always
        // "#,##0.00", right-aligned. Because this runs last, it replaces any date format set
        // above.
        if (!numberFormat.isNullOrEmpty()) {
            val dataFormat = wb.createDataFormat()
            r.dataFormat = dataFormat.getFormat("#,##0.00")
            r.alignment = HorizontalAlignment.RIGHT
        }

        return r
    }

    private fun calcLength(o: Any): Float {
        val s: String = when (o) {
            is String -> {
                o
            }
            is Long -> {
                "$o"
            }
            is Int -> {
                "$o"
            }
            is BigDecimal -> {
                // Decimals are measured at six fractional digits, so 1.5 is counted as "1.500000".
                o.setScale(6, RoundingMode.HALF_UP).toString()
            }
            is Double -> {
                "$o"
            }
            is Date -> {
                // LocalDateTime values fall through to the else branch and are measured by their
                // toString text.
                o.format("yyyy-M-d HH:mm")
            }
            is LocalDate -> {
                o.toDate().format("yyyy-M-d HH:mm")
            }
            else -> {
                "$o"
            }
        }

        val arr = s.toCharArray()

        var len = 0f
        var hasDot = false
        var numberCount = 0
        var number2Count = 0
        // Characters in the common CJK range count as 2, digits and other symbols as 1.1, and
        // Latin letters as 1.
        arr.forEach {
            len += when (it) {
                in '\u4e00'..'\u9fa5' -> {
                    2f
                }
                in '0'..'9' -> {
                    numberCount++
                    1.1f
                }
                in 'a'..'z', in 'A'..'Z' -> {
                    1f
                }
                else -> {
                    1.1f
                }
            }
        }
        // Text made only of digits gets room for thousands grouping. For "1234567", the 7 digits
        // give 7.7, and count = 7/3-1 = 1 adds 1.1, so the result is 8.8+1 = 9.8.
        if (o.toString().length == number2Count + numberCount) {
            val count = numberCount / 3 - 1
            if (count > 0) {
                len += (1.1 * count).toFloat()
            }
        }

        return len + 1
    }

    /**
     * Accepts names that end in ".xls" or ".xlsx" in any letter case, with at least one character
     * before the dot. A bare ".xlsx" does not match.
     */
    private const val REGEX_EXCEL_TWO = "^.+\\.(?i)((xls)|(xlsx))$"
    /**
     * The match is case-insensitive, so "A.XLSX" is read as a 2007 XSSF file.
     */
    private const val REGEX_EXCEL = "^.+\\.(?i)xlsx$"

    /**
     * 读取excel到List(Map)
     * @param file MultipartFile
     * @param beginRow excel表头之后第一行的行索引，从0开始
     * @param totalCol excel数据的总列数，从0开始
     * @return excel行里的数据
     */
    fun readExcel(file: MultipartFile, beginRow: Int, totalCol: Int): ExcelData? {
        // A null original file name throws here, before the extension check.
        val fileName: String = file.originalFilename!!

        if (!fileName.matches(REGEX_EXCEL_TWO.toRegex())) {
            return null
        }
        // Any accepted name that is not .xlsx must be .xls. For example, "report.xls" makes
        // isExcel2003 true and is read with HSSF.
        val isExcel2003: Boolean = !fileName.matches(REGEX_EXCEL.toRegex())
        return try {
            // Any read or parse error is logged with its cause, then replaced by a
            // RuntimeException that carries only a fixed message.
            readExcel(file.inputStream, beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }

    /**
     * 读取excel到List(Map)
     * @param bytes ByteArray
     * @param fileOriginName String
     * @param beginRow excel表头之后第一行的行索引，从0开始
     * @param totalCol excel数据的总列数，从0开始
     * @return excel行里的数据
     */
    fun readExcel(bytes: ByteArray, fileOriginName: String, beginRow: Int, totalCol: Int): ExcelData? {
        if (!fileOriginName.matches(REGEX_EXCEL_TWO.toRegex())) {
            return null
        }
        val isExcel2003: Boolean = !fileOriginName.matches(REGEX_EXCEL.toRegex())
        return try {
            // The bytes are wrapped in memory, so the same format choice and reading path apply as
            // for an uploaded file.
            readExcel(DataInputStream(ByteArrayInputStream(bytes)), beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }

    /**
     *
     * @param inputStream InputStream
     * @param beginRow Int
     * @param totalCol Int
     * @param isExcel2003 Boolean
     * @return ExcelData
     */
    private fun readExcel(inputStream: InputStream, beginRow: Int, totalCol: Int, isExcel2003: Boolean): ExcelData? {
        // use closes the stream whether or not the workbook parses.
        return inputStream.use {

            val wb: Workbook = if (isExcel2003) {
                HSSFWorkbook(it)
            } else {
                XSSFWorkbook(it)
            }
            readWorkBook(wb, beginRow, totalCol)
        }
    }

    /**
     *
     * @param wb Workbook
     * @param beginRow Int
     * @param totalCol Int
     * @return ExcelData
     */
    private fun readWorkBook(wb: Workbook, beginRow: Int, totalCol: Int): ExcelData? {

        // beginRow must be at least 1 because row 0 is always taken as the header. A negative
        // totalCol gives null instead of an empty result.
        if (beginRow < 1 || totalCol < 0) {
            return null
        }

        var sheet: Sheet? = null
        var totalRows = 0
        var headRow: Row? = null
        val headMap = HashMap<Int, String>()
        var row: Row? = null
        val dataList = ArrayList<Map<String, String>>()

        for (k in 0 until wb.numberOfSheets) {
            sheet = wb.getSheetAt(k)
            totalRows = sheet.lastRowNum + 1

            // A sheet is read only if it reaches beginRow and no usable header has been found yet.
            // Once a sheet gives a non-empty row 0, later sheets are skipped. If row 0 is empty,
            // the next sheet that is long enough is also read, and it overwrites headMap while
            // adding to dataList.
            if (totalRows >= beginRow + 1 && isEmpty(headRow)) {

                // The header is always row 0, whatever beginRow is. Rows between 1 and beginRow-1
                // are neither header nor data.
                headRow = sheet.getRow(0)
                // headerMap的key是headRow的cell列，value是headRow的cell列的值，如：UserId、UserName、UserSex
                var headCell: Cell? = null
                // Covers columns 0 to totalCol-1. A missing header cell is keyed by its column
                // number as text, for example "2".
                for (c in 0 until totalCol) {
                    headCell = headRow.getCell(c)
                    headMap[c] = if (headCell == null) {
                        c.toString()
                    } else {
                        parseValue(headCell)
                    }
                }
                for (r in beginRow until totalRows) {
                    row = sheet.getRow(r)
                    // 排除空行情况
                    if (!isEmpty(row)) {
                        // 每一行是一个数据Map
                        val dataMap = HashMap<String, String>()

                        var cell: Cell? = null
                        for (c in 0 until totalCol) {
                            cell = row.getCell(c)
                            // Rows are keyed by header text, so two columns with the same header
                            // collapse into one entry, and the later column wins. A missing cell
                            // becomes "".
                            dataMap[headMap[c]!!] = if (cell == null) {
                                ""
                            } else {
                                parseValue(cell)
                            }
                        }
                        // 把每一行的数据Map追加到List中
                        dataList.add(dataMap)
                    }
                }
            }
        }
        // When no sheet has enough rows, both collections are returned empty rather than null.
        return ExcelData().apply {
            this.headMap = headMap
            this.dataList = dataList
        }
    }

    /**
     * 判断行是否为空行
     * @param row org.apache.poi.ss.usermodel.Row
     * @return 是否空行
     */
    private fun isEmpty(row: Row?): Boolean {
        if (row == null) {
            return true
        }
        // Only cells that exist are visited. A row whose cells all parse to "", such as blank or
        // error cells, counts as empty.
        for (cell: Cell in row) {
            val value = parseValue(cell)
            if (value != "") {
                return false
            }
        }
        return true
    }

    /**
     * 判断值类型，未判断所有类型，后续需要可自加
     *
     * @param cell org.apache.poi.ss.usermodel.Cell
     * @return 值
     */
    private fun parseValue(cell: Cell): String {
        var value = ""
        // A formula cell is read as the result that the file holds for it.
        when (if (cell.cellType == CellType.FORMULA) cell.cachedFormulaResultType else cell.cellType) {
            CellType.NUMERIC -> {
                // Numeric cells with a date format give "yyyy-MM-dd" text, so any time of day is
                // dropped.
                if (DateUtil.isCellDateFormatted(cell)) {
                    // 如果是Date类型则，取得该Cell的Date值
                    val dateCellValue = cell.dateCellValue
                    value = dateCellValue?.format("yyyy-MM-dd") ?: ""
                } else {
                    // 如果是纯数字
                    val doubleVal = cell.numericCellValue
                    // Up to 11 decimal places with no grouping and no trailing zeros. For example,
                    // 3.0 gives "3" and 1234.5 gives "1234.5".
                    val df = DecimalFormat("#.###########")
                    value = df.format(doubleVal)
                }
            }
            CellType.STRING -> {
                value = cell.stringCellValue
            }
            CellType.BOOLEAN -> {
                value = cell.booleanCellValue.toString()
            }
            else -> Unit
        }
        // Trims all control characters and spaces, not only whitespace. Blank and error results
        // stay "".
        return value.trim { it <= ' ' }
    }

    /**
     * 导出模板，支持doc和excel
     */
    fun exportOffice(data: Any, fileData: ByteArray, fileName: String): ByteArray {
        // Without a dot the whole name is taken as the suffix, which no branch accepts.
        val suffix = fileName.substring(fileName.lastIndexOf(".").coerceAtLeast(0))
        try {
            // Both ".doc" and ".docx" go to the poi-tl renderer, and both Excel suffixes go to
            // easypoi. The match is case-sensitive, so ".XLSX" is rejected.
            val outputStream: ByteArrayOutputStream? = when (suffix) {
                ".doc" -> {
                    exportDocx(fileData, data)
                }
                ".xls" -> {
                    exportExcelTemplate(fileData, data)
                }
                ".docx" -> {
                    exportDocx(fileData, data)
                }
                ".xlsx" -> {
                    exportExcelTemplate(fileData, data)
                }
                else -> {
                    throw CustomException("模板错误，支持work 和 excel导出！")
                }
            }
            // Both helpers return null on any failure, which turns into the generic failure
            // exception here. The CustomException for a bad suffix is not an IOException, so it
            // passes through the catch unchanged.
            return outputStream?.use { it.toByteArray() } ?: throw CustomException("导出失败！")
        } catch (e: IOException) {
            logger.error("模板导出", e)
            throw CustomException("导出失败")
        }
    }

    /**
     * 导出excel 需要字符串模板
     */
    private fun exportExcelTemplate(fileData: ByteArray, data: Any): ByteArrayOutputStream? {
        try {
            val inputStream = ByteArrayInputStream(fileData)
            // WorkbookFactory detects whether the template is an old or new format workbook from
            // its content, not its name.
            val templateWb = WorkbookFactory.create(inputStream)
            val templateExportParams = TemplateExportParams()
            templateExportParams.templateWb = templateWb

            // Values are turned into text by formatNestedData before filling, so template cells
            // receive strings such as "1,234.50" rather than numbers.
            @Suppress("UNCHECKED_CAST")
            val o = data.convertBeanToMap() as Map<String, Any?>
            val workbook =
                ExcelExportUtil.exportExcel(templateExportParams, formatNestedData(o))

            val outputStream = ByteArrayOutputStream()
            // The workbook is written to memory and closed before the stream is returned. Any
            // exception is logged and gives null.
            workbook.write(outputStream)
            workbook.close()
            outputStream.flush()

            return outputStream
        } catch (e: Exception) {
            logger.error("导出excel", e)
            return null
        }
    }

    /**
     * 导出docx 需要字符串模板
     */
    private fun exportDocx(fileData: ByteArray, data: Any): ByteArrayOutputStream? {
        try {
            val builder = Configure.builder()
            builder.useSpringEL(false)
            // Template tags prefixed with '#' are rendered by LoopRowTableRenderPolicy, which
            // repeats table rows for list data. SpEL evaluation of tags is turned off.
            builder.addPlugin('#', LoopRowTableRenderPolicy(true))

            val inputStream = ByteArrayInputStream(fileData)
            // The bytes are compiled as a docx package, whatever suffix the caller's file name
            // had.
            val template = XWPFTemplate.compile(inputStream, builder.build())
            @Suppress("UNCHECKED_CAST")
            val o = data.convertBeanToMap() as Map<String, Any?>
            template.render(formatNestedData(o))

            val outputStream = ByteArrayOutputStream()

            // writeAndClose releases the template, and the source stream is closed afterwards. Any
            // failure is logged and gives null.
            template.writeAndClose(outputStream)
            inputStream.close()

            outputStream.flush()

            return outputStream
        } catch (e: Exception) {
            logger.error("导出docx", e)
        }
        return null
    }

    /**
     * 格式化数据，日期、数字
     * @param data
     * @return
     */
    fun formatData(data: Any?): Any? {
        // Recurses through maps and lists, keeping keys and order. Dates become "yyyy-MM-dd", and
        // every Number becomes two-decimal grouped text, so 12 gives "12.00" and 1234.5 gives
        // "1,234.50". Other values, including null, are returned as they are.
        return when (data) {
            is Date -> SimpleDateFormat("yyyy-MM-dd").format(data)
            is LocalDate -> data.format2()
            is LocalDateTime -> data.format2()
            is Number -> DecimalFormat("#,##0.00").format(data)
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                (data as Map<String, Any?>).mapValues { formatData(it.value) }
            }
            is List<*> -> {
                data.map { formatData(it) }
            }
            else -> data
        }
    }

    /**
     * 格式化嵌套数据，包括日期、数字
     *
     * @param data
     * @return
     */
    fun formatNestedData(data: Map<String, Any?>): Map<String, Any?> {
        // Only the top-level keys are kept. Each value, including nested maps and lists, goes
        // through formatData.
        return data.mapValues { formatData(it.value) }
    }
}
