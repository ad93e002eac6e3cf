/*
 * Event flag posted as true by openConsole and false by closeConsole.
 */
package com.talvira.webborwer.event

data class NaviteConsole(val open: Boolean)
