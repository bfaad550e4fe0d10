package com.sollevio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sollevio.core.AppConfig
import com.sollevio.core.ClipboardSync
import com.sollevio.core.ConfigStore
import com.sollevio.core.DdcController
import com.sollevio.core.InputSync
import com.sollevio.core.PointerLocator
import com.sollevio.core.net.NetworkCoordinator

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
    Text("SolleVio")
}
