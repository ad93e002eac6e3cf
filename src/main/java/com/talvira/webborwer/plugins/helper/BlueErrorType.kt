/*
 * Error codes and messages that BlueCallback.fail copies into the result.
 */
package com.talvira.webborwer.plugins.helper

enum class BlueErrorType private constructor(val code: Int, val msg: String) {
    unknow(1, "未知错误"),
    fail(2, "操作失败"),
    disable(3, "蓝牙没打开"),
    unSupport(5, "蓝牙不支持"),
    notPermission(6, "没有权限")
}
