package com.sollevio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.sollevio.core.DdcController
import com.sollevio.core.PointerLocator
import com.sollevio.core.Scene
import com.sollevio.core.SceneExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 场景：新建、改名、删除、每台显示器的目标主机、跟随鼠标、热键、执行。 */
@Composable
internal fun ScenesPage(
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    controller: DdcController,
    pointer: PointerLocator,
    onRecordInput: (String, Int) -> Unit,
    pointerAvailable: () -> Boolean,
) {
    var newName by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Page("场景") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newName, { newName = it }, label = { Text("新场景名称") }, singleLine = true)
            Button(enabled = newName.isNotBlank(), onClick = {
                val name = newName.trim()
                if (config.scenes.any { it.name == name }) {
                    note = "已有名为「$name」的场景"
                } else {
                    setConfig(config.addScene(Scene(name)))
                    note = "已新建「$name」"
                    newName = ""
                }
            }) { Text("新建") }
            if (note.isNotBlank()) Text(note)
        }
        if (config.scenes.isEmpty()) Text("还没有场景")
        config.scenes.forEach { scene ->
            key(scene.name) {
                SceneCard(scene, config, setConfig, controller, pointer, onRecordInput, pointerAvailable)
            }
        }
    }
}

@Composable
private fun SceneCard(
    scene: Scene,
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    controller: DdcController,
    pointer: PointerLocator,
    onRecordInput: (String, Int) -> Unit,
    pointerAvailable: () -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var rename by remember(scene.name) { mutableStateOf(scene.name) }
    var result by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    // 主机 id → 显示名；本机叫「本机」
    fun hostName(id: String?): String {
        if (id.isNullOrBlank()) return "不切换"
        val host = config.hosts.firstOrNull { it.id == id } ?: return "未知主机"
        return if (host.isLocal) "本机" else host.displayName()
    }
    fun hostChoices(pick: (String?) -> Unit): List<Pair<String, () -> Unit>> =
        listOf<Pair<String, () -> Unit>>("不切换" to { pick(null) }) +
            config.hosts.map { h -> hostName(h.id) to { pick(h.id) } }
    Block {
        Text(scene.name, style = MaterialTheme.typography.titleMedium)
        Text(config.sceneSummary(scene), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(rename, { rename = it }, label = { Text("名称") }, singleLine = true, modifier = Modifier.width(240.dp))
            OutlinedButton(onClick = {
                val name = rename.trim()
                result = when {
                    name.isBlank() || name == scene.name -> "名称没有变化"
                    config.scenes.any { it.name == name } -> "已有名为「$name」的场景"
                    else -> {
                        setConfig(config.renameScene(scene.name, name))
                        "已改名为「$name」"
                    }
                }
            }) { Text("改名") }
            TextButton(onClick = { setConfig(config.removeScene(scene.name)) }) { Text("删除") }
        }
        config.monitors.forEach { monitor ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(monitor.friendlyName, Modifier.width(240.dp))
                ChoiceButton(hostName(scene.hostAssignments[monitor.id]), hostChoices { id ->
                    val next = if (id == null) scene.hostAssignments - monitor.id
                    else scene.hostAssignments + (monitor.id to id)
                    setConfig(config.addScene(scene.copy(hostAssignments = next)))
                })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("鼠标所在屏切到", Modifier.width(240.dp))
            ChoiceButton(hostName(scene.pointerTargetHost), hostChoices { id ->
                setConfig(config.addScene(scene.copy(pointerTargetHost = id)))
            })
            if (!pointerAvailable()) Text("当前系统不支持鼠标定位", color = MaterialTheme.colorScheme.error)
        }
        HotkeyField("场景热键", config.sceneHotkey(scene.name)) { text ->
            setConfig(config.withSceneHotkey(scene.name, text))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !running, onClick = {
                running = true
                result = "执行中…"
                val cfg = config
                scope.launch {
                    result = withContext(Dispatchers.IO) {
                        runCatching { SceneExecutor.apply(scene, cfg, controller, pointer, onRecordInput) }
                            .getOrElse { "执行异常：${it.message}" }
                    }
                    running = false
                }
            }) { Text("执行") }
            if (result.isNotBlank()) Text(result, color = MaterialTheme.colorScheme.primary)
        }
    }
}
