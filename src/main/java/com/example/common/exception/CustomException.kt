package com.example.common.exception

/**
 * 业务异常
 */
class CustomException(message: String) : RuntimeException(message)
