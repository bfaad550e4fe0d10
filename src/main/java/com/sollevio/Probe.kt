package com.sollevio

import com.sollevio.core.InputPayload

fun probeMain(args: Array<String>) {
}

fun describeInputEvent(payload: InputPayload): String = payload.toString()
