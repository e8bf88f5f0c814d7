package com.lanrarex.child

/** 不带参数的 lambda — 空回调 */
private val NoOpAction: () -> Unit = {}
