package com.talvira.webborwer.plugins.helper

/**
 * The result that BlueCallback hands to the page, as Gson writes it: code 0 is success.
 */
class BlueResult {
    private var code = 0
    private var message = "ok"

    fun setCode(code: Int) {
        this.code = code
    }

    fun setMessage(message: String) {
        this.message = message
    }
}
