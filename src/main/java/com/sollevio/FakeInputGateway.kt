/*
 * In-memory input gateway used as a test double: it always reports itself available and permitted,
 * records every injected payload, and holds at most one capture callback. Local key events enter
 * through emit, which records the pressed state of modifier codes 0xE0..0xE3 before handing the
 * event to the callback. heldModifierReleases later turns those flags into key-up events and
 * resets them.
 */
package com.sollevio

import com.sollevio.core.InputGateway
import com.sollevio.core.InputModifierTracker
import com.sollevio.core.InputPayload
import java.util.Collections

/** 纯内存 [InputGateway] 伪实现（测试替身）。 */
internal class FakeInputGateway : InputGateway {
    override val available: Boolean = true
    override fun diagnosis(): String = ""
    override fun requestPermission(): Boolean = true
    override val unmappedCount: Long = 0
    override val lastUnmapped: String = ""
    /**
     * A non-null callback is what makes capturing true; startCapture replaces any earlier callback
     * and stopCapture clears it.
     */
    var cb: ((InputPayload) -> Boolean)? = null
    override val capturing: Boolean get() = cb != null
    override fun startCapture(onEvent: (InputPayload) -> Boolean): Boolean { cb = onEvent; return true }
    override fun stopCapture() { cb = null }
    /**
     * A synchronized list, so single inject calls and reads from other threads do not corrupt it.
     */
    val injected = Collections.synchronizedList(mutableListOf<InputPayload>())
    override fun inject(payload: InputPayload) { injected += payload }
    // 跟踪本地修饰键（0xE0..0xE3）按下态，供 heldModifierReleases 生成释放事件
    val held = BooleanArray(4)
    /** 主控本机 OS 键盘事件入口：跟踪修饰键后交回调。 */
    fun emit(p: InputPayload): Boolean {
        if (p is InputPayload.Key) when (p.code) {
            0xE0 -> held[0] = p.down; 0xE1 -> held[1] = p.down
            0xE2 -> held[2] = p.down; 0xE3 -> held[3] = p.down
        }
        // With no callback set the event is not delivered, and the result is false.
        return cb?.invoke(p) ?: false
    }
    override fun heldModifierReleases(): List<InputPayload> {
        val codes = intArrayOf(0xE0, 0xE1, 0xE2, 0xE3)
        // For example, if only held[1] is set, the result is a single Key(0xE1, false).
        val out = buildList { for (i in 0..3) if (held[i]) add(InputPayload.Key(codes[i], false)) }
        // All flags are cleared, so a second call with no new presses returns an empty list.
        held.fill(false); return out
    }
    /**
     * Injects a release for every code in MODIFIERS, whatever their held state, so each of them
     * also appears in injected.
     */
    override fun releaseLocalModifiers() { for (c in InputModifierTracker.MODIFIERS) inject(InputPayload.Key(c, false)) }
}
