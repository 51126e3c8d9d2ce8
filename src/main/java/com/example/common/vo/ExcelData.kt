package com.example.common.vo

/**
 * 读取excel的结果
 */
class ExcelData {
    /** 列索引 to 表头 */
    var headMap: Map<Int, String> = emptyMap()

    /** 每行一个 表头 to 单元格值 */
    var dataList: List<Map<String, String>> = emptyList()
}
