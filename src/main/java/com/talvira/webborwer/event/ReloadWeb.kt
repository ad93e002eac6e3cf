/*
 * Event with no fields, so only its type carries meaning to subscribers.
 */
package com.talvira.webborwer.event

class ReloadWeb
