package com.sollevio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollevio.core.AppConfig
import com.sollevio.core.ClipboardSync
import com.sollevio.core.ConfigStore
import com.sollevio.core.DdcController
import com.sollevio.core.InputSync
import com.sollevio.core.PointerLocator
import com.sollevio.core.net.NetworkCoordinator

// 页签，顺序即页码
private val PAGES = listOf("显示器映射", "主机", "场景", "键鼠 KVM", "剪贴板", "设置")

@Composable
fun App(
    config: AppConfig,
    setConfig: (AppConfig) -> Unit,
    controller: DdcController,
    store: ConfigStore,
    demoMode: Boolean,
    backendStatus: () -> String?,
    coordinator: NetworkCoordinator,
    onNetworkToggle: (Boolean) -> Unit,
    onRefreshMonitors: () -> Unit,
    onRegenerateCode: () -> String,
    onUnpair: (String) -> Unit,
    clipboard: ClipboardSync,
    inputSync: InputSync,
    onSetInputOwner: (String?) -> Unit,
    onRequestInputPermission: () -> Boolean,
    onRecordInput: (String, Int) -> Unit,
    pointer: PointerLocator,
    hotkeyStatus: () -> String,
    hotkeyDiagnosis: () -> String,
    hotkeyResult: String,
    pointerAvailable: () -> Boolean,
    onHotkeyPermission: (Boolean) -> Boolean,
) {
    var page by remember { mutableIntStateOf(0) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                PrimaryTabRow(selectedTabIndex = page) {
                    PAGES.forEachIndexed { i, title ->
                        Tab(selected = page == i, onClick = { page = i }, text = { Text(title) })
                    }
                }
                // 热键 / 场景 / 键鼠的最近结果，每页都显示
                if (hotkeyResult.isNotBlank()) {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                        Text(hotkeyResult, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
                when (page) {
                    0 -> MonitorsPage(
                        config, setConfig, controller, demoMode, backendStatus, coordinator,
                        onRefreshMonitors, onRecordInput,
                    )
                    1 -> HostsPage(config, setConfig)
                    2 -> ScenesPage(config, setConfig, controller, pointer, onRecordInput, pointerAvailable)
                    3 -> KvmPage(config, setConfig, inputSync, onSetInputOwner, onRequestInputPermission)
                    4 -> ClipboardPage(config, setConfig, clipboard)
                    else -> SettingsPage(
                        config, coordinator, onNetworkToggle, onRegenerateCode, onUnpair,
                        hotkeyStatus, hotkeyDiagnosis, onHotkeyPermission,
                    )
                }
            }
        }
    }
}
