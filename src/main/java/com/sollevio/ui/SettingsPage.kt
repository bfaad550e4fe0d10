package com.sollevio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollevio.core.AppConfig
import com.sollevio.core.net.NetworkCoordinator
import com.sollevio.core.net.PeerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置：网络开关、本机身份、配对码、局域网设备与配对、全局热键状态。 */
@Composable
internal fun SettingsPage(
    config: AppConfig,
    coordinator: NetworkCoordinator,
    onNetworkToggle: (Boolean) -> Unit,
    onRegenerateCode: () -> String,
    onUnpair: (String) -> Unit,
    hotkeyStatus: () -> String,
    hotkeyDiagnosis: () -> String,
    onHotkeyPermission: (Boolean) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var peers by remember { mutableStateOf(emptyList<PeerState>()) }
    var running by remember { mutableStateOf(coordinator.isRunning) }
    var toggling by remember { mutableStateOf(false) }
    var codeNote by remember { mutableStateOf("") }
    var permission by remember { mutableStateOf("") }
    // 页面显示期间每秒刷新一次
    LaunchedEffect(coordinator) {
        while (true) {
            peers = withContext(Dispatchers.IO) { runCatching { coordinator.peerStates() }.getOrDefault(emptyList()) }
            running = coordinator.isRunning
            delay(1000)
        }
    }
    val net = config.network
    Page("设置") {
        Block {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SwitchRow("跨机网络（局域网发现、配对、同步）", net.enabled) { on ->
                    if (!toggling) {
                        toggling = true
                        scope.launch {
                            withContext(Dispatchers.IO) { onNetworkToggle(on) }
                            running = coordinator.isRunning
                            toggling = false
                        }
                    }
                }
                Text(if (running) "运行中" else "未运行", style = MaterialTheme.typography.bodySmall)
            }
            Text("本机名称：${net.agentName}")
            Text("本机 id：${net.agentId}", style = MaterialTheme.typography.bodySmall)
            Text("TCP 端口：${net.tcpPort} · 发现端口：${net.discoveryPort}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("配对码：${net.pairingCode}", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { codeNote = "新配对码：${onRegenerateCode()}" }) { Text("重新生成") }
                if (codeNote.isNotBlank()) Text(codeNote)
            }
        }
        Block {
            Text("局域网设备", style = MaterialTheme.typography.titleMedium)
            if (!running) Text("网络未运行，发现不到设备")
            val localOs = config.hosts.firstOrNull { it.isLocal }?.os
            peers.forEach { peer ->
                key(peer.agentId) { PeerRow(if (peer.local) peer.copy(os = peer.os ?: localOs) else peer, coordinator, onUnpair) }
            }
        }
        Block {
            Text("全局热键", style = MaterialTheme.typography.titleMedium)
            Text("状态：${hotkeyStatus()}")
            SelectionContainer { Text("诊断：${hotkeyDiagnosis().ifBlank { "正常" }}") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    permission = "请求中…"
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) { runCatching { onHotkeyPermission(true) }.getOrDefault(false) }
                        permission = if (ok) "已授权，热键已重新登记" else "没有获得授权"
                    }
                }) { Text("授权") }
                if (permission.isNotBlank()) Text(permission)
            }
        }
    }
}

@Composable
private fun PeerRow(peer: PeerState, coordinator: NetworkCoordinator, onUnpair: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    var pairing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            (if (peer.local) "本机 · " else "") + "${peer.name} · ${peer.host}:${peer.tcpPort} · ${peer.os ?: "系统未知"} · " +
                (if (peer.online) "在线" else "离线") + (if (peer.local) "" else if (peer.paired) " · 已配对" else " · 未配对"),
            Modifier.width(520.dp),
        )
        if (!peer.local && peer.paired) {
            TextButton(onClick = { onUnpair(peer.agentId) }) { Text("解除配对") }
        }
        if (!peer.local && !peer.paired && peer.online) {
            OutlinedTextField(code, { code = it }, label = { Text("对方配对码") }, singleLine = true, modifier = Modifier.width(160.dp))
            Button(enabled = code.isNotBlank() && !pairing, onClick = {
                pairing = true
                result = "配对中…"
                scope.launch {
                    val (trusted, error) = withContext(Dispatchers.IO) {
                        runCatching { coordinator.pairWith(peer.agentId, code) }.getOrElse { null to "配对异常：${it.message}" }
                    }
                    result = if (trusted != null) "已与 ${trusted.name} 配对" else error ?: "配对失败"
                    pairing = false
                }
            }) { Text("配对") }
        }
        if (result.isNotBlank()) Text(result, color = MaterialTheme.colorScheme.primary)
    }
}
