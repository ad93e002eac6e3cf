package com.talvira.webborwer.tool

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

/**
 * The app's event bus: each posted event reaches the current subscribers of its type.
 */
object RxBus {
    private val bus = PublishProcessor.create<Any>().toSerialized()

    fun post(event: Any) = bus.onNext(event)

    fun <T> toFlowable(type: Class<T>): Flowable<T> = bus.ofType(type).onBackpressureBuffer()
}
