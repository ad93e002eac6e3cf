/*
 * Console message event holding level, message text, source id and line number.
 */
package com.talvira.webborwer.event

data class ConsoleMsg(val mLevel: String, val mMessage: String, val mSourceId: String, val mLineNumber: Int)
