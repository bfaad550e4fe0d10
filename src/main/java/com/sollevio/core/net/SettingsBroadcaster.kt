/*
 * Debounces settings pushes. Each schedulePush call cancels the pending task and schedules a new
 * one 700 ms later on a daemon timer, so only the last call in a burst runs. That task reads the
 * current config at run time and sends its shared projection through the coordinator. It sends
 * nothing while networking is off or agentId is blank.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import java.util.Timer
import java.util.TimerTask

/**
 * 经 coordinator 防抖推送本机的 SharedSettings：
 * 连续多次修改时只发出最后的状态。
 */
class SettingsBroadcaster(
    private val coordinator: NetworkCoordinator,
    private val current: () -> AppConfig,
) {
    private val timer = Timer("ds-settings-push", true)
    private val lock = Any()
    private var pending: TimerTask? = null

    fun schedulePush() {
        synchronized(lock) {
            // Cancelling and replacing under the lock keeps one live task, so two quick calls
            // cannot both fire.
            pending?.cancel()
            val t = object : TimerTask() {
                override fun run() {
                    try {
                        val cfg = current()
                        if (!cfg.network.enabled || cfg.network.agentId.isBlank()) return
                        val ss = cfg.toShared(cfg.network.agentId)
                        coordinator.pushSettings(ss)
                    } catch (_: Throwable) {}
                }
            }
            pending = t
            timer.schedule(t, PUSH_DEBOUNCE_MS)
        }
    }

    fun stop() {
        try { timer.cancel() } catch (_: Throwable) {}
    }

    private companion object {
        const val PUSH_DEBOUNCE_MS = 700L
    }
}
