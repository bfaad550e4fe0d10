/*
 * Wraps another gateway and delegates every member to it. inject is the only exception: it prints
 * a description of the payload when SS_INPUT_INJECT_LOG is "1", then forwards it.
 */
package com.sollevio

import com.sollevio.core.InputGateway
import com.sollevio.core.InputPayload

/**
 * 验收探针专用包装器：其余调用全部委托给真实网关，只额外打印真正注入的链路输入。
 */
internal class ProbeInputGateway(private val raw: InputGateway) : InputGateway by raw {
    override fun inject(payload: InputPayload) {
        if (System.getenv("SS_INPUT_INJECT_LOG") == "1") println("  [注入] ${describeInputEvent(payload)}")
        raw.inject(payload)
    }
}
