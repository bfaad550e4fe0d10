package com.sollevio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollevio.core.AppConfig
import com.sollevio.core.ClipboardSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 剪贴板：开关、系统剪贴板是否可用、远端剪贴板与拉取、历史与再次复制。 */
@Composable
internal fun ClipboardPage(config: AppConfig, setConfig: (AppConfig) -> Unit, clipboard: ClipboardSync) {
    val scope = rememberCoroutineScope()
    var records by remember { mutableStateOf(clipboard.records()) }
    var remote by remember { mutableStateOf(clipboard.remoteClipboardStates()) }
    var pulling by remember { mutableStateOf(false) }
    var pullNote by remember { mutableStateOf("") }
    var copyNote by remember { mutableStateOf("") }
    // 页面显示期间每秒刷新一次
    LaunchedEffect(clipboard) {
        while (true) {
            records = clipboard.records()
            remote = clipboard.remoteClipboardStates()
            delay(1000)
        }
    }
    fun peerName(agentId: String): String =
        config.network.trustedPeers.firstOrNull { it.agentId == agentId }?.name
            ?: config.hosts.firstOrNull { it.id == agentId }?.displayName() ?: agentId
    Page("剪贴板") {
        Block {
            SwitchRow("剪贴板同步", config.clipboardSync) { setConfig(config.copy(clipboardSync = it)) }
            SwitchRow("大内容懒拉取（先发摘要，用到时再取）", config.clipboardLazy) { setConfig(config.copy(clipboardLazy = it)) }
            SwitchRow("粘贴时拉取对端最新内容", config.clipboardPasteFetch) { setConfig(config.copy(clipboardPasteFetch = it)) }
            Text(if (clipboard.available) "系统剪贴板：可用" else "系统剪贴板：不可用，剪贴板同步不工作")
        }
        Block {
            Text("对端剪贴板", style = MaterialTheme.typography.titleMedium)
            if (remote.isEmpty()) Text("还没有收到对端的剪贴板信息")
            remote.forEach { (agentId, meta) ->
                Text("${peerName(agentId)} · ${meta.kind} · ${sizeText(meta.size)} · ${timeText(meta.ts)}")
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !pulling, onClick = {
                    pulling = true
                    pullNote = "拉取中…"
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) {
                            runCatching {
                                clipboard.pullAndApply { done, total -> pullNote = "拉取中：${sizeText(done)} / ${sizeText(total)}" }
                            }.getOrDefault(false)
                        }
                        pullNote = if (ok) "已把对端最新内容写入本机剪贴板"
                        else "没有拉取：没有比本机更新的对端复制、剪贴板同步已关，或拉取失败"
                        pulling = false
                    }
                }) { Text("拉取") }
                if (pullNote.isNotBlank()) Text(pullNote)
            }
        }
        Block {
            Text("剪贴板记录（新 → 旧）", style = MaterialTheme.typography.titleMedium)
            if (copyNote.isNotBlank()) Text(copyNote, color = MaterialTheme.colorScheme.primary)
            if (records.isEmpty()) Text("暂无记录")
            records.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "${timeText(r.ts)} ${if (r.outgoing) "发出 →" else "收到 ←"} ${r.peer} · ${sizeText(r.bytes.toLong())} · ${r.preview}",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                    if (r.replayable) {
                        TextButton(onClick = {
                            scope.launch {
                                val ok = withContext(Dispatchers.IO) { clipboard.copyAgain(r.id) }
                                copyNote = if (ok) "已再次复制到本机剪贴板：${r.preview.take(40)}" else "再次复制失败"
                            }
                        }) { Text("再次复制") }
                    }
                }
            }
        }
    }
}
