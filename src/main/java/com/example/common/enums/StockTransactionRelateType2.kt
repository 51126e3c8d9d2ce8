/*
 * Eight constants without properties; their ordinals follow this declaration order.
 */
package com.example.common.enums

enum class StockTransactionRelateType2 {
    入库,
    出库,
    过户转出,
    过户转入,
    移库,
    冻结,
    解冻,
    库存调整,
}
