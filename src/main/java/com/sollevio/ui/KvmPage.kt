package com.sollevio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.sollevio.core.AppConfig
import com.sollevio.core.DEFAULT_INPUT_TAKEBACK_HOTKEY
import com.sollevio.core.INPUT_TAKEBACK_HOTKEY_KEY
import com.sollevio.core.InputSync
import com.sollevio.core.inputHostHotkeyKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun yesNo(b: Boolean) = if (b) "是" else "否"

/** 键鼠 KVM：开关、控制权、输入热键、引擎状态与记录、请求权限。 */
@Composable
internal fun KvmPage(
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    inputSync: InputSync,
    onSetInputOwner: (String?) -> Unit,
    onRequestInputPermission: () -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf(inputSync.status()) }
    var records by remember { mutableStateOf(inputSync.records()) }
    var ownerNote by remember { mutableStateOf("") }
    var permission by remember { mutableStateOf("") }
    // 页面显示期间每 700ms 刷新一次
    LaunchedEffect(inputSync) {
        while (true) {
            val (s, r) = withContext(Dispatchers.IO) { inputSync.status() to inputSync.records() }
            status = s
            records = r
            delay(700)
        }
    }
    fun hostName(id: String): String =
        config.hosts.firstOrNull { it.id == id }?.displayName() ?: id
    fun setOwner(id: String?) {
        scope.launch {
            val now = withContext(Dispatchers.IO) {
                onSetInputOwner(id)
                inputSync.status()
            }
            status = now
            val target = id?.let(::hostName) ?: "本机"
            ownerNote = when {
                now.ownerAgentId == id -> "键鼠控制权在 $target"
                !now.masterOn -> "没有切换：键鼠同步总开关未开"
                else -> "没有切换到 $target：${now.diagnosis.ifBlank { "捕获没有启动" }}"
            }
        }
    }
    Page("键鼠 KVM") {
        Block {
            SwitchRow("键鼠同步", config.inputSync) { setConfig(config.copy(inputSync = it)) }
            SwitchRow("键鼠随显示（显示器切到哪台，键鼠跟到哪台）", config.inputFollowsDisplay) {
                setConfig(config.copy(inputFollowsDisplay = it))
            }
        }
        Block {
            Text("键鼠控制权", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val owner = status.ownerAgentId
                if (owner == null) Button(onClick = { setOwner(null) }) { Text("本机") }
                else OutlinedButton(onClick = { setOwner(null) }) { Text("本机") }
                config.hosts.filter { !it.isLocal }.forEach { host ->
                    if (owner == host.id) Button(onClick = { setOwner(host.id) }) { Text(host.displayName()) }
                    else OutlinedButton(onClick = { setOwner(host.id) }) { Text(host.displayName()) }
                }
            }
            Text(status.ownerAgentId?.let { "当前：键鼠在 ${hostName(it)}" } ?: "当前：本机在用键鼠")
            if (ownerNote.isNotBlank()) Text(ownerNote, color = MaterialTheme.colorScheme.primary)
        }
        Block {
            Text("输入热键", style = MaterialTheme.typography.titleMedium)
            config.hosts.filter { !it.isLocal }.forEach { host ->
                HotkeyField("切到 ${host.displayName()}", config.inputHostHotkey(host.id)) { text ->
                    setConfig(config.withInputHotkey(inputHostHotkeyKey(host.id), text))
                }
            }
            HotkeyField("拿回本机", config.hotkeys[INPUT_TAKEBACK_HOTKEY_KEY].orEmpty()) { text ->
                setConfig(config.withInputHotkey(INPUT_TAKEBACK_HOTKEY_KEY, text))
            }
            Text("拿回本机的默认热键：$DEFAULT_INPUT_TAKEBACK_HOTKEY（未设置时生效）", style = MaterialTheme.typography.bodySmall)
        }
        Block {
            Text("引擎状态", style = MaterialTheme.typography.titleMedium)
            Text("总开关：${yesNo(status.masterOn)} · 网关可用：${yesNo(status.gatewayAvailable)} · 捕获中：${yesNo(status.capturing)}")
            Text("诊断：${status.diagnosis.ifBlank { "正常" }}")
            Text("转发 ${status.forwarded} · 注入 ${status.injected} · 丢弃 ${status.dropped} · 未映射 ${status.unmapped}" +
                (if (status.lastUnmapped.isNotBlank()) "（最近：${status.lastUnmapped}）" else ""))
            Text("最近对端：${status.lastPeer.ifBlank { "—" }} · 引擎：${status.engineStamp}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    permission = "请求中…"
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) { runCatching { onRequestInputPermission() }.getOrDefault(false) }
                        permission = if (ok) "已具备输入权限" else "未获得输入权限：${inputSync.status().diagnosis.ifBlank { "原因未知" }}"
                    }
                }) { Text("请求权限") }
                if (permission.isNotBlank()) Text(permission)
            }
        }
        Block {
            Text("键鼠记录（新 → 旧）", style = MaterialTheme.typography.titleMedium)
            if (records.isEmpty()) Text("暂无记录")
            records.take(50).forEach { r ->
                Text(
                    "${timeText(r.ts)} ${if (r.outgoing) "发出 →" else "收到 ←"} ${hostName(r.peerId)} · ${r.summary} · ${r.count} 条 · " +
                        (if (r.delivered) "已送达" else "未送达") + (if (r.note.isNotBlank()) " · ${r.note}" else ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
