/*
 * Turns a map of binding keys to hotkey text into OS registrations through a HotkeyController,
 * with ids numbered from 1 in map order. sync rebuilds everything when the parsed table changes. A
 * HotkeyGate listener pauses by unregistering every id and resumes by re-registering the entries
 * in active. Each registered action calls lastFire, so it always uses the most recent callback.
 */
package com.sollevio.core

/**
 * 把「绑定表」落到操作系统的热键登记上。
 *
 * - **按绑定表同步登记**：每个可注册的绑定登记一个热键；绑定表没变就不重登记。
 * - **重登记要撤旧的**：换表前先全撤、再登新的。
 * - **登不上要说得清**：逐个统计没生效的热键给用户看。
 *
 * 不管「这个键现在该干什么」——那是闭包里的事；不管操作系统怎么登记——那是控制器的事。
 */
class HotkeyBinder(
    private val controller: HotkeyController,
) {
    /** bindingKey → 热键 id */
    private val ids = mutableMapOf<String, Int>()
    /** 上次登记的绑定表（含规格），用来脏检查避免无谓的重登记 */
    private var active = mutableMapOf<String, HotkeySpec>()
    /** 最近一次 sync 传进来的触发回调；suspended 解除时按它把热键重新注册起来 */
    private var lastFire: (String) -> Unit = {}
    /** 是否处于暂停态（热键全撤、不响应）。随 HotkeyGate 的状态切换 */
    private var paused = false

    init {
        // 热键让出 → 撤热键；收回 → 按最近一次的绑定表把热键重新登上。
        // 幂等：重复推同一个状态不会重复撤/重登。
        HotkeyGate.addListener { suspended -> if (suspended) pause() else resume() }
    }

    private fun pause() {
        if (paused) return
        paused = true
        ids.values.forEach(controller::unregister)
    }

    private fun resume() {
        if (!paused) return
        paused = false
        for ((key, spec) in active) {
            val id = ids[key] ?: continue
            val (mods, code) = spec.platformCodes() ?: continue
            controller.register(id, mods, code) { if (!HotkeyGate.suspended) lastFire.invoke(key) }
        }
    }

    /**
     * 按绑定表同步登记/撤销。[fire] = 某个设备的热键被按下时的动作（由调用方决定具体做什么）。
     */
    fun sync(bindings: Map<String, String>, fire: (bindingKey: String) -> Unit) {
        lastFire = fire // 暂停态下不登键，但记下最近一次，resume 时用
        // Entries whose text fails to parse or has no platform codes are dropped, so they never
        // get an id and are not counted.
        val wanted = bindings.mapNotNull { (key, text) ->
            HotkeySpec.parse(text)?.takeIf { it.platformCodes() != null }?.let { key to it }
        }.toMap()
        // lastFire was already replaced above, so a new fire callback takes effect here without
        // re-registering anything.
        if (wanted == active) return // 没变：不撤不登，热键原地不动

        // 表变了：把旧热键先全撤掉。
        // 暂停态下旧热键早就撤过了，这里只换表等 resume
        if (!paused) ids.values.forEach(controller::unregister)
        ids.clear()
        active.clear()

        // For example, if wanted holds a then b, a gets id 1 and b gets id 2; numbering restarts
        // from 1 on every rebuild.
        wanted.entries.forEachIndexed { i, (key, spec) ->
            val id = i + 1
            ids[key] = id
            // While paused, every wanted entry goes into active, so resume will attempt all of
            // them.
            if (paused) { active[key] = spec; return@forEachIndexed } // 暂停态：只记表，不登
            val (mods, code) = spec.platformCodes() ?: return@forEachIndexed
            // Only successful registrations enter active. If one fails, active no longer equals
            // wanted, so the next sync with the same bindings unregisters and registers everything
            // again.
            if (controller.register(id, mods, code) {
                    if (!HotkeyGate.suspended) lastFire(key)
                }) active[key] = spec
        }
    }

    /** 一共登记了几个热键。 */
    fun totalCount(): Int = ids.size

    /** 登记不上时的具体报错（给日志和热键面板看）。 */
    fun diagnosis(): String = controller.diagnosis()

    /**
     * 检查热键所需的授权。
     * [force]：向操作系统申请授权；false → 只看控制器有没有报错（诊断为空 = 可用）。
     * 申请成功 → 顺手按 [bindings] 重登一遍。返回是否可用。
     */
    fun ensurePermission(
        force: Boolean,
        bindings: Map<String, String> = emptyMap(),
        fire: (bindingKey: String) -> Unit = {},
    ): Boolean {
        val ok = if (force) controller.requestPermission() else controller.diagnosis().isBlank()
        if (ok && force) sync(bindings, fire)
        return ok
    }

    /** 给设置页显示的一句结论：哪些没登上、为什么。 */
    fun status(): String {
        val total = ids.size
        // ids still holds keys whose register call returned false, so those count as dead too. For
        // example, 3 ids with 1 taken reports 1 out of 3 not working.
        val dead = ids.keys.count { !controller.isRegistered(ids[it]!!) }
        return when {
            total == 0 -> "没有热键"
            dead == 0 -> "$total 个热键已生效"
            else -> "${total} 个热键里有 $dead 个没生效（被其它软件占用）"
        }
    }

    fun dispose() = controller.dispose()
}
