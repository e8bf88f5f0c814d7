package com.lanrarex.child

/** 两个 Int 参数 — 不需要处理时的空回调 */
private val IntPairNoOp: (Int, Int) -> Unit = { _, _ -> }
