/*
 * Starts the desktop app (or only a command-line probe) and wires every long-lived service to one
 * shared mutable config. Updates go through setConfig, which stores the config, saves it and
 * pushes it to the network coordinator, the agent, the broadcaster, the hotkeys, input sync and
 * paste interception. applyRemoteConfig does the same for configs received from the network.
 * Services declared later are reached through nullable refs, so a setConfig call made before they
 * are assigned skips them. Startup order matters: services are built, hotkeys installed,
 * networking optionally started, monitors enumerated and merged, and only then is the Compose
 * window opened with the config held in observable state.
 */
package com.sollevio

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.sollevio.core.AppConfig
import com.sollevio.core.ClipboardSync
import com.sollevio.core.ConfigStore
import com.sollevio.core.DdcFactory
import com.sollevio.core.HotkeyBinder
import com.sollevio.core.HotkeyFactory
import com.sollevio.core.HotkeySpec
import com.sollevio.core.InputGatewayFactory
import com.sollevio.core.InputSync
import com.sollevio.core.LOCAL_HOST_ID
import com.sollevio.core.Monitor
import com.sollevio.core.PasteInterceptor
import com.sollevio.core.PointerLocatorFactory
import com.sollevio.core.SceneExecutor
import com.sollevio.core.dedupeMonitors
import com.sollevio.core.inputHotkeyHostOf
import com.sollevio.core.isSamePhysicalDisplay
import com.sollevio.core.isSampleMonitor
import com.sollevio.core.sampleMonitors
import com.sollevio.core.sceneNameOfHotkeyKey
import com.sollevio.core.net.FederatedDdcController
import com.sollevio.core.net.NetworkAgent
import com.sollevio.core.net.NetworkCoordinator
import com.sollevio.core.net.SettingsBroadcaster
import com.sollevio.ui.App
import java.awt.Dimension
import java.beans.PropertyChangeListener
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

// 默认窗口尺寸
private const val DEFAULT_WINDOW_W = 1280
/**
 * Default size in dp; the window state converts it to pixels with the screen density.
 */
private const val DEFAULT_WINDOW_H = 960
// 最小窗口尺寸
private const val MIN_WINDOW_W = 1024
/**
 * Converted to pixels inside the window and applied as the AWT minimum size.
 */
private const val MIN_WINDOW_H = 640

/** 把新枚举到的显示器合并进已有列表：与新枚举为同一物理屏的旧条目被替换，结果再去重。 */
private fun mergeMonitors(base: List<Monitor>, fresh: List<Monitor>): List<Monitor> {
    // Fresh entries are deduplicated first, so the physical-identity match below compares base
    // entries with the unique new displays only.
    val incoming = dedupeMonitors(fresh)
    // 按物理身份匹配而不是只比 id；演示用的示例显示器不留
    val kept = base.filter { b -> !isSampleMonitor(b) && incoming.none { n -> isSamePhysicalDisplay(n, b) } }
    // Example: base [A, B, S] where S is a sample, fresh [A2, C] with A2 the same physical screen
    // as A; kept is [B] and the result is dedupe([B, A2, C]).
    return dedupeMonitors(kept + incoming)
}

/** 程序入口；首个参数为 probe / --probe 时只跑命令行探测，不拉起 GUI。 */
fun main(args: Array<String>) {
    // 兜底异常捕获：打印完整堆栈后交还原处理器
    val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
    // The handler is installed before the probe check, so it also covers probe runs.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        System.err.println("[SolleVio] 未捕获异常（线程 ${t.name}）：${e::class.simpleName}: ${e.message}")
        e.printStackTrace()
        // Chaining keeps any handler installed earlier working after this one has printed.
        prevHandler?.uncaughtException(t, e)
    }

    if (args.isNotEmpty() && (args[0] == "probe" || args[0] == "--probe")) {
        // Only the arguments after the probe flag are passed on, and main returns before any
        // config is loaded or service is created.
        probeMain(args.drop(1).toTypedArray())
        return
    }

    var config = ConfigStore.load()
    println("[SolleVio] 键鼠引擎 v8（Mac ΔY/滚轮方向与字段修正：触摸板上下不再反向）")

    // 本地 DDC 后端
    val local = DdcFactory.create()

    val configState = mutableStateOf(config)
    // Assigned only once the hotkey machinery exists, near the end of setup.
    var syncHotkeys: (() -> Unit)? = null
    // setConfig / syncHotkeys 里引到 broadcaster / coordinator / inputSync，先声明再赋值，避免 lambda 捕获前未初始化
    var broadcaster: SettingsBroadcaster? = null
    var coordinatorRef: NetworkCoordinator? = null
    var agentRef: NetworkAgent? = null
    var inputSyncRef: InputSync? = null
    var pasteInterceptorRef: PasteInterceptor? = null
    val pointer = PointerLocatorFactory.create()
    val hotkeyBinder = HotkeyBinder(HotkeyFactory.create())
    // Read during composition, so writes from background threads (hotkey scenes, unreachable
    // peers) update the UI text.
    val hotkeyResult = mutableStateOf("")
    // 状态更新：写状态 + 落盘 + 同步网络协调器 + 派发广播 + 重装全局热键 + 同步键鼠上下文 + 粘贴拦截开关
    val setConfig: (AppConfig) -> Unit = { c ->
        config = c
        configState.value = c
        ConfigStore.save(c)
        coordinatorRef?.syncConfig(c)
        agentRef?.syncConfig(c)
        broadcaster?.schedulePush()
        syncHotkeys?.invoke()
        inputSyncRef?.syncMaster(c.inputSync)
        pasteInterceptorRef?.setEnabled(c.clipboardPasteFetch)
    }
    // 网络同步专用：接收远端下发的配置时，只落地本地、不再回推，避免循环广播
    val applyRemoteConfig: (AppConfig) -> Unit = { c ->
        config = c
        configState.value = c
        ConfigStore.save(c)
        coordinatorRef?.syncConfig(c)
        agentRef?.syncConfig(c)
        syncHotkeys?.invoke()
        inputSyncRef?.syncMaster(c.inputSync)
    }

    // The coordinator gets the full setConfig, so configs it writes back are also broadcast and
    // applied locally.
    val coordinator = NetworkCoordinator(config, ConfigStore, setConfig).also { coordinatorRef = it }
    // The provider reads the config variable each time, so a push always sends the latest config,
    // not the one seen at construction.
    broadcaster = SettingsBroadcaster(coordinator) { config }

    // 键鼠 KVM：输入拦截后端
    val inputGateway = InputGatewayFactory.create()
    val inputSync = InputSync({ config }, inputGateway) { agentId, events ->
        // 推送成功返回 1，失败返回 0
        if (coordinator.pushInputEvents(agentId, events)) 1 else 0
    }.also { inputSyncRef = it }
    // 对端持续不可达：提示用户键鼠控制权已拿回本机
    inputSync.setOnOwnerUnreachable { peer ->
        val name = config.hosts.firstOrNull { it.id == peer }?.displayName() ?: peer
        hotkeyResult.value = "对端 $name 持续无响应，键鼠控制权已自动拿回本机"
        println("[SolleVio] $name 不可达：键鼠控制权自动拿回")
    }
    // 急停热键：先拿回控制权，再关闭键鼠同步
    inputGateway.setPanicHandler {
        // Ownership is dropped before the config change; setConfig then calls syncMaster(false) on
        // the same input sync.
        inputSync.setOwner(null)
        setConfig(config.copy(inputSync = false))
        println("[SolleVio] 急停（Ctrl+Alt+Shift+F12）：本机键鼠同步已关闭，物理键鼠已恢复")
    }

    // 切换键鼠控制权的统一入口：切给目标主机；选本机即拿回。
    val setOwnerForHost: (String) -> Unit = { peerId ->
        // 键鼠同步总开关没开时不切换，只提示
        if (!inputSync.masterOn) {
            // Nothing is changed here; only the status text is set.
            hotkeyResult.value = "键鼠同步总开关未开，先到「键鼠 KVM」页打开"
        } else {
            val host = config.hosts.firstOrNull { it.id == peerId }
            // LOCAL_HOST_ID works even when no host entry exists, because it is tested before the
            // null check on host.
            if (peerId == LOCAL_HOST_ID || host?.isLocal == true) {
                inputSync.setOwner(null)
                hotkeyResult.value = "键鼠控制权已拿回本机"
                println("[SolleVio] 键鼠控制权 → 本机")
            } else if (host != null) {
                inputSync.setOwner(peerId)
                // 提示对端是否已配对、是否在线
                val peerState = coordinatorRef?.peerStates()?.firstOrNull { it.agentId == peerId }
                // An unpaired peer and an offline peer give different notes; an online peer gives
                // an empty one.
                val note = when {
                    peerState == null -> "（对端未配对或未发现，稍后会自动拿回）"
                    !peerState.online -> "（对端当前离线，稍后会自动拿回）"
                    else -> ""
                }
                hotkeyResult.value = "键鼠控制权已切给 ${host.displayName()} $note"
                println("[SolleVio] 键鼠控制权 → ${host.displayName()}$note")
            } else {
                hotkeyResult.value = "键鼠目标主机不存在（可能已删除）"
            }
        }
    }

    // 开启“键鼠跟随显示”时，把控制权移到对应主机
    val followHost: (String) -> Unit = { key ->
        if (config.inputFollowsDisplay) setOwnerForHost(key)
    }

    // 剪贴板同步
    val clipboard = ClipboardSync(
        configProvider = { config },
        sender = { payload -> coordinator.pushClipboard(payload) },
        coordinator = coordinator,
    ).also { it.start() }

    // 跨主机粘贴拉取（按配置开关启停）
    pasteInterceptorRef = PasteInterceptor(configProvider = { config }, clipboard)
        .also { it.setEnabled(config.clipboardPasteFetch) }

    // 网络 Agent
    val agent = NetworkAgent(config, local, ConfigStore, applyRemoteConfig, clipboard, inputSync).also { agentRef = it }

    // 联邦后端：本机显示器直接操作，远端显示器经网络路由代为执行
    val controller = FederatedDdcController(local, coordinator)

    // 记录本机刚写入输入源的时间，供 NetworkAgent 查询；输入源变化时更新已知输入并按需跟随切换键鼠。
    val localInputRecordedAt = ConcurrentHashMap<String, Long>()
    // Called with a monitor id and an input code whenever this machine switches a monitor's input.
    val onRecordInput: (String, Int) -> Unit = { id, code ->
        localInputRecordedAt[id] = System.currentTimeMillis()
        if (config.knownInputs[id] != code) setConfig(config.withKnownInput(id, code))
        // 控制权跟随"当前显示切到的设备"（拓扑端口）。没配映射则指不到持有者，先不移。
        config.hostForPort(id, code)?.let { followHost(it.id) }
    }
    // Monitors that have never been switched locally report 0.
    agent.localInputRecordedAt = { id -> localInputRecordedAt[id] ?: 0L }
    // 全局热键触发：输入热键切换键鼠控制权，场景热键按名执行已保存场景。
    val fireHotkey: (String) -> Unit = { key ->
        inputHotkeyHostOf(key)?.let { setOwnerForHost(it) }
            ?: run {
                // 按场景名查找已保存场景
                val scene = sceneNameOfHotkeyKey(key)
                    ?.let { name -> config.scenes.firstOrNull { it.name == name } }
                if (scene == null) {
                    hotkeyResult.value = "热键 $key 没有对应场景（可能已改名或删除）"
                } else {
                    // DDC 慢操作放后台跑，不阻塞热键回调线程；失败原因回显到 UI。
                    Thread {
                        // SceneExecutor.apply's result is used as the status message; any thrown
                        // exception becomes a message instead of ending the thread.
                        val msg = runCatching {
                            SceneExecutor.apply(
                                scene, config, controller, pointer, onRecordInput, force = true,
                            )
                        }.getOrElse { "热键执行异常：${it.message}" }
                        println("[SolleVio] 热键 $key → $msg")
                        hotkeyResult.value = msg
                    }.apply { isDaemon = true; name = "hotkey-scene"; start() }
                }
            }
    }
    // 注册/重装全局热键，并把同一份绑定转成平台码交给键鼠同步吞键。配置变化后重调。
    val syncHotkeysFn: () -> Unit = {
        hotkeyBinder.sync(allHotkeyBindings(config), fireHotkey)
        val swallow = allHotkeyBindings(config)
            .mapNotNull { (key, keyName) ->
                HotkeySpec.parse(keyName)?.platformCodes()?.let { key to it }
            }.toMap()
        inputSync.setSwallowHotkeys(swallow) { key -> fireHotkey(key) }
    }
    // From now on every setConfig and applyRemoteConfig call reinstalls hotkeys; the direct call
    // below does the first install.
    syncHotkeys = syncHotkeysFn
    syncHotkeysFn()

    // 按保存的键鼠同步开关启停主控
    inputSync.syncMaster(config.inputSync)

    // 网络同步 toggle 回调：同步更新配置 + 启停协调器/agent/广播
    val onNetworkToggle: (Boolean) -> Unit = { on ->
        setConfig(config.copy(network = config.network.copy(enabled = on)))
        if (on) {
            coordinator.start(); agent.start(); broadcaster.schedulePush()
        } else {
            coordinator.stop(); agent.stop()
        }
    }

    // 手动刷新显示器列表：后台刷新后合并进配置
    val onRefreshMonitors: () -> Unit = {
        Thread {
            // Runs on a daemon thread so a slow DDC enumeration does not block the UI.
            val fresh = controller.refresh()
            val merged = mergeMonitors(config.monitors, fresh)
            // An empty merge is written only when the config is already empty; otherwise the
            // current list is kept. Example: 2 stored monitors and an empty merge means no write.
            if (merged.isNotEmpty() || config.monitors.isEmpty()) setConfig(config.copy(monitors = merged))
        }.apply { isDaemon = true; start() }
    }

    // 若上次保存的是开启，自动启动网络同步
    if (config.network.enabled) {
        // Start only; the monitor list is not touched until the delayed refresh below.
        coordinator.start(); agent.start()
        // 稍后在后台补刷一次，把远端显示器并进来
        Thread {
            try {
                // The 2500 ms delay gives the coordinator time to reach peers before the refresh
                // includes their monitors.
                Thread.sleep(2500)
                val merged = controller.refresh()
                if (merged.isNotEmpty()) {
                    val next = mergeMonitors(config.monitors, merged)
                    // Skipping unchanged lists avoids a save, broadcast and hotkey reinstall for
                    // nothing.
                    if (next != config.monitors) setConfig(config.copy(monitors = next))
                }
            } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; start() }
    }

    // 显示器枚举：异常时降级为空列表（演示模式）
    val discovered = runCatching { controller.listMonitors() }
        .onFailure { System.err.println("[SolleVio] 枚举显示器异常，降级为空列表：${it.message}") }
        .getOrDefault(emptyList())
    // Fixed once here and passed to the UI; later refreshes do not change it.
    val demoMode = discovered.isEmpty()

    // 把枚举到的显示器合并进配置并落盘
    if (discovered.isNotEmpty()) {
        val merged = mergeMonitors(config.monitors, discovered)
        // Saved only when the merge actually changes the list.
        if (merged != config.monitors) {
            // This assigns directly instead of calling setConfig. The result is saved, but there
            // is no broadcast or hotkey reinstall; the coordinator and agent are synced below.
            config = config.copy(monitors = merged)
            configState.value = config
            ConfigStore.save(config)
        }
    } else if (config.monitors.isEmpty()) {
        // 上次存的也是空：给一组示例拓扑，纯界面演示
        config = config.copy(monitors = sampleMonitors())
        // Sample monitors stay in memory only: ConfigStore.save drops them and mergeMonitors does not
        // keep them, so the demo topology never reaches disk.
        configState.value = config
    }
    // 协调器与 agent 各持一份配置：启动时并入的显示器也交给它们，免得它们回写配置（配对、重新生成配对码）时丢掉
    coordinator.syncConfig(config)
    agent.syncConfig(config)
    // Counts what enumeration returned here, before merging, not the size of the stored list.
    println("SolleVio：枚举到 ${discovered.size} 台本地显示器；DDC 后端: ${controller.backendStatus() ?: "未知"}")

    // 进程退出时释放热键、键鼠同步与广播
    Runtime.getRuntime().addShutdownHook(Thread {
        // Each release is wrapped separately, so a failure in one still lets the others run.
        runCatching { hotkeyBinder.dispose() }
        runCatching { inputSync.stop() }
        runCatching { broadcaster.stop() }
    })

    // Blocks the main thread until the application exits.
    application {
        // 关闭主窗口即退出应用
        val exitApp = remember(this) { this::exitApplication }
        val windowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            width = DEFAULT_WINDOW_W.dp, height = DEFAULT_WINDOW_H.dp)

        Window(
            onCloseRequest = exitApp,
            state = windowState, title = "SolleVio",
        ) {
            // 限制最小窗口尺寸，防止控件被压扁
            val win = this.window
            // Example: at a density of 2, 1024 x 640 dp becomes a minimum of 2048 x 1280 px.
            with(LocalDensity.current) {
                win.minimumSize = Dimension(MIN_WINDOW_W.dp.roundToPx(), MIN_WINDOW_H.dp.roundToPx())
            }
            // 监听 AWT `graphicsConfiguration` 变化（跨屏拖窗），在 EDT 上重新布局并重绘
            DisposableEffect(win) {
                // The property change can arrive off the Swing thread, so the relayout is queued
                // with invokeLater.
                val listener = PropertyChangeListener { evt ->
                    if (evt.propertyName == "graphicsConfiguration") {
                        SwingUtilities.invokeLater {
                            runCatching {
                                win.contentPane?.invalidate()
                                win.contentPane?.repaint()
                                win.invalidate()
                                win.repaint()
                            }
                        }
                    }
                }
                runCatching { win.addPropertyChangeListener("graphicsConfiguration", listener) }
                // Removing the listener on dispose stops it from outliving this window
                // composition.
                onDispose { runCatching { win.removePropertyChangeListener("graphicsConfiguration", listener) } }
            }
            // configState.value and hotkeyResult.value are read here, so changes to either
            // recompose App. The other arguments are callbacks that read the current config when
            // they are called.
            App(
                configState.value, setConfig,
                controller, ConfigStore, demoMode, { controller.backendStatus() },
                coordinator,
                onNetworkToggle, onRefreshMonitors,
                { coordinator.regeneratePairingCode() },
                { id -> coordinator.unpair(id) },
                clipboard, inputSync, { id -> inputSync.setOwner(id) },
                { inputGateway.requestPermission() },  // 请求输入权限
                onRecordInput, pointer,
                { hotkeyBinder.status() },
                { hotkeyBinder.diagnosis() },
                hotkeyResult.value,
                { pointer.available() },
                { prompt -> hotkeyBinder.ensurePermission(prompt, allHotkeyBindings(config), fireHotkey) },
            )
        }
    }
}

/** 当前生效的全部热键绑定：场景热键 + 输入切换热键，同 key 时后者覆盖前者。 */
internal fun allHotkeyBindings(config: AppConfig): Map<String, String> =
    config.hotkeys.filterKeys { sceneNameOfHotkeyKey(it) != null } +
        config.inputHotkeys().filterKeys { inputHotkeyHostOf(it) != null }
