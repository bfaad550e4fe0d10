package com.sollevio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollevio.core.AppConfig
import com.sollevio.core.DdcController
import com.sollevio.core.Monitor
import com.sollevio.core.net.NetworkCoordinator
import com.sollevio.core.trustedInputOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 输入码 → 「标签（0x11）」；不在输入表里的只给码。 */
private fun inputText(monitor: Monitor, code: Int?): String {
    if (code == null) return "未知"
    val label = monitor.inputs.firstOrNull { it.code == code }?.label
    return if (label != null) "$label（0x%02X）".format(code) else "0x%02X".format(code)
}

/** 显示器映射：每台显示器接了哪些主机、在哪个输入口；立即切换；读取输入口与当前输入。 */
@Composable
internal fun MonitorsPage(
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    controller: DdcController,
    demoMode: Boolean,
    backendStatus: () -> String?,
    coordinator: NetworkCoordinator,
    onRefreshMonitors: () -> Unit,
    onRecordInput: (String, Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var diagnosis by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Page("显示器映射") {
        if (demoMode) {
            Text(
                "演示模式：没有枚举到本机显示器，下面是示例显示器，切换不会真正生效。",
                color = MaterialTheme.colorScheme.error,
            )
        }
        Text("DDC 后端：${backendStatus() ?: "未知"}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = {
                onRefreshMonitors()
                note = "已在后台刷新显示器列表"
            }) { Text("刷新") }
            OutlinedButton(onClick = {
                diagnosis = "诊断中…"
                scope.launch {
                    val text = withContext(Dispatchers.IO) {
                        runCatching { controller.diagnose() }.getOrElse { "诊断异常：${it.message}" }
                    }
                    diagnosis = text?.ifBlank { null } ?: "后端没有提供诊断信息"
                }
            }) { Text("诊断") }
            if (note.isNotBlank()) Text(note)
        }
        if (diagnosis.isNotBlank()) Block { SelectionContainer { Text(diagnosis) } }
        if (config.monitors.isEmpty()) Text("没有显示器")
        config.monitors.forEach { monitor ->
            key(monitor.id) {
                MonitorCard(monitor, config, setConfig, controller, coordinator, onRecordInput)
            }
        }
    }
}

@Composable
private fun MonitorCard(
    monitor: Monitor,
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    controller: DdcController,
    coordinator: NetworkCoordinator,
    onRecordInput: (String, Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // 慢操作回来时用最新的配置，别把期间的改动覆盖掉
    val latest by rememberUpdatedState(config)
    var result by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // 每次切换、场景、读取后记下的已知输入优先；枚举时读到的只作兜底。
    val current = config.knownInputFor(monitor.id) ?: trustedInputOf(monitor)
    Block {
        Text(monitor.friendlyName, style = MaterialTheme.typography.titleMedium)
        Text(
            "${monitor.brand} ${monitor.model}" +
                (if (monitor.supportsDdc) "" else " · 不支持 DDC/CI") +
                (if (monitor.inputsPresumed) " · 输入口为推测" else ""),
        )
        Text("当前输入：${inputText(monitor, current)}")
        Text("输入口：" + monitor.inputs.joinToString("、") { inputText(monitor, it.code) }.ifBlank { "无" })
        Text("各主机所在输入口：", style = MaterialTheme.typography.titleSmall)
        // 拓扑之后再列主机表里其余的主机（如手动添加的），它们还没接到这台显示器。
        val topology = coordinator.topologyFor(monitor)
        val rows = topology.map { it.host to it.targetCode } +
            config.hosts.filter { host -> topology.none { it.host.id == host.id } }.map { it to null }
        rows.forEach { (host, targetCode) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (host.isLocal) "本机（${host.displayName()}）" else host.displayName(), Modifier.width(240.dp))
                ChoiceButton(
                    current = targetCode?.let { inputText(monitor, it) } ?: "未接",
                    choices = monitor.inputs.map { input ->
                        inputText(monitor, input.code) to { setConfig(config.bindPort(monitor.id, input.code, host.id)) }
                    } + ("清除" to { setConfig(config.unbindPort(monitor.id, host.id)) }),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("切换到：")
            monitor.inputs.forEach { input ->
                OutlinedButton(enabled = !busy, onClick = {
                    busy = true
                    result = "正在切到 ${input.label}…"
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) {
                            runCatching { controller.setInputSource(monitor.id, input.code) }.getOrDefault(false)
                        }
                        if (ok) onRecordInput(monitor.id, input.code)
                        result = if (ok) "已切到 ${input.label}" else "切到 ${input.label} 失败（DDC/CI 写入被拒绝或后端不可用）"
                        busy = false
                    }
                }) { Text(input.label) }
            }
            Button(enabled = !busy, onClick = {
                busy = true
                result = "正在读取输入口…"
                scope.launch {
                    val found = withContext(Dispatchers.IO) {
                        runCatching { controller.discoverInputSources(monitor.id) }.getOrNull()
                    }
                    if (found == null) {
                        result = "没读到输入口（显示器没有返回能力串）"
                    } else {
                        val cfg = latest
                        setConfig(cfg.copy(monitors = cfg.monitors.map {
                            if (it.id == monitor.id) it.copy(inputs = found, inputsPresumed = false) else it
                        }))
                        result = "读到 ${found.size} 个输入口：" + found.joinToString("、") { it.label }
                    }
                    busy = false
                }
            }) { Text("读取输入口") }
            Button(enabled = !busy, onClick = {
                busy = true
                result = "正在读取当前输入…"
                scope.launch {
                    val code = withContext(Dispatchers.IO) {
                        runCatching { controller.getInputSource(monitor.id) }.getOrNull()
                    }
                    if (code != null) onRecordInput(monitor.id, code)
                    result = if (code != null) "读到当前输入：${inputText(monitor, code)}"
                    else "没读到当前输入（显示器没有应答或后端不可用）"
                    busy = false
                }
            }) { Text("读取当前输入") }
        }
        if (result.isNotBlank()) Text(result, color = MaterialTheme.colorScheme.primary)
    }
}
