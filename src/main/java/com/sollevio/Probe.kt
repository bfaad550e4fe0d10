/*
 * Tests the keyboard and mouse link between two machines from the command line, without the GUI.
 * `listen` injects whatever a paired peer sends, `pair` pairs with a peer, and `send` pushes a
 * fixed set of events and reports how many were delivered. Each mode builds its own
 * NetworkCoordinator from ConfigStore. Where input is involved it also builds an InputSync whose
 * push callback forwards batches through that coordinator. awaitPeer polls the coordinator's peer
 * list until a matching online peer appears. Every path ends in exitProcess with 0 for a pass, 1
 * for a failure and 2 for bad arguments, except a ready `listen`, which blocks forever.
 */
package com.sollevio

import com.sollevio.core.ConfigStore
import com.sollevio.core.DdcFactory
import com.sollevio.core.InputGatewayFactory
import com.sollevio.core.InputKeyMap
import com.sollevio.core.InputPayload
import com.sollevio.core.InputSync
import com.sollevio.core.net.NetworkAgent
import com.sollevio.core.net.NetworkCoordinator
import com.sollevio.core.net.PeerState
import kotlin.system.exitProcess

// 等对端 beacon / 等发送队列排空的上限
private const val PEER_WAIT_MS = 15_000L
/**
 * Bounds the loop in probeSend that waits until forwarded plus dropped accounts for every emitted
 * event.
 */
private const val DRAIN_WAIT_MS = 10_000L

private const val PROBE_USAGE = """用法：
  probe listen                 接收端：开启网络与 Agent，把收到的键鼠事件注入本机（SS_INPUT_INJECT_LOG=1 逐条打印）
  probe pair <对端> <配对码>    向已发现的对端发起配对
  probe send <对端> [文字]      发送端：发几下鼠标移动、一次左键单击、一格滚轮，再逐键打出文字"""

/** 命令行探测：不拉起 GUI，只检查两台机器之间的键鼠链路。退出码 0 = 通过。 */
fun probeMain(args: Array<String>) {
    // Words after send's peer are joined with single spaces, so `probe send pc hello world` types
    // "hello world"; too few arguments fall through to usage.
    val code = when (args.firstOrNull()) {
        "listen" -> probeListen()
        "pair" -> if (args.size >= 3) probePair(args[1], args[2]) else usage()
        "send" -> if (args.size >= 2) probeSend(args[1], args.drop(2).joinToString(" ")) else usage()
        else -> usage()
    }
    exitProcess(code)
}

/**
 * Exit code 2 separates a usage error from a failed probe, which returns 1.
 */
private fun usage(): Int {
    println(PROBE_USAGE)
    return 2
}

/** 一条键鼠事件的简短说明，如 "键 A 按下"、"鼠标移动 (+12,-3)"、"左键 抬起"、"滚轮 (0,-1)"。 */
fun describeInputEvent(payload: InputPayload): String = when (payload) {
    is InputPayload.Key -> "键 ${InputKeyMap.hidName(payload.code)} ${if (payload.down) "按下" else "抬起"}"
    is InputPayload.MouseMove -> "鼠标移动 (%+d,%+d)".format(payload.dx, payload.dy)
    is InputPayload.MouseButton -> {
        // Buttons 0 to 2 follow the numbering the gateways use for MouseButton; any other number
        // is shown as it is.
        val name = when (payload.button) { 0 -> "左键"; 1 -> "右键"; 2 -> "中键"; else -> "鼠标键${payload.button}" }
        "$name ${if (payload.down) "按下" else "抬起"}"
    }
    is InputPayload.MouseWheel -> "滚轮 (${payload.dx},${payload.dy})"
}

private fun probeListen(): Int {
    val config = ConfigStore.load()
    val real = InputGatewayFactory.create()
    // Falls back to the in-memory gateway when the platform gateway reports unavailable, so the
    // network side can still be exercised on a machine that cannot inject.
    val gateway = if (real.available) {
        println("[probe] 注入网关：本机系统网关")
        ProbeInputGateway(real)
    } else {
        println("[probe] 本机网关不可用（${real.diagnosis()}），改用内存网关")
        ProbeInputGateway(FakeInputGateway())
    }
    val coordinator = NetworkCoordinator(config, ConfigStore)
    // The push callback turns pushInputEvents' Boolean into the 1/0 peer count that InputSync
    // expects.
    val inputSync = InputSync({ coordinator.currentConfig() }, gateway) { agentId, events ->
        if (coordinator.pushInputEvents(agentId, events)) 1 else 0
    }
    // 只在本次运行打开键鼠同步，不落盘
    inputSync.syncMaster(true)
    val agent = NetworkAgent(config, DdcFactory.create(), ConfigStore, { coordinator.syncConfig(it) }, null, inputSync)
    coordinator.start()
    agent.start()
    // A failed agent start exits with 1; otherwise the process stays up until it is killed, and
    // exitProcess is never reached.
    if (!agent.running) return 1
    val nc = config.network
    println("[probe] 接收端就绪：名称 ${nc.agentName}，ID ${nc.agentId}，TCP ${nc.tcpPort}，配对码 ${nc.pairingCode}")
    while (true) Thread.sleep(60_000)
}

private fun probePair(peer: String, code: String): Int {
    val coordinator = NetworkCoordinator(ConfigStore.load(), ConfigStore).also { it.start() }
    if (awaitPeer(coordinator, peer) == null) {
        println("[probe] ${PEER_WAIT_MS / 1000} 秒内未发现对端「$peer」")
        return 1
    }
    val (tp, err) = coordinator.pairWith(peer, code)
    if (tp == null) {
        println("[probe] 配对失败：$err")
        return 1
    }
    println("[probe] 已与 ${tp.name}（${tp.agentId}）配对")
    return 0
}

private fun probeSend(peer: String, text: String): Int {
    val coordinator = NetworkCoordinator(ConfigStore.load(), ConfigStore).also { it.start() }
    // Only peers already marked paired qualify, so an online but unpaired peer times out here.
    val target = awaitPeer(coordinator, peer) { it.paired }
    if (target == null) {
        println("[probe] ${PEER_WAIT_MS / 1000} 秒内未发现已配对的对端「$peer」（先 probe pair）")
        return 1
    }
    val fake = FakeInputGateway()
    val inputSync = InputSync({ coordinator.currentConfig() }, fake) { agentId, events ->
        if (coordinator.pushInputEvents(agentId, events)) 1 else 0
    }
    inputSync.syncMaster(true)
    // With the master switch on and no previous owner, this starts capture on the fake gateway
    // with InputSync's capture callback.
    inputSync.setOwner(target.agentId)
    // Example for text "Hi": three moves, a press and release of button 0 and one wheel step make
    // 6 events. H wrapped in Shift adds 4 and i adds 2, so 12 in all. Characters for which
    // hidOfChar gives 0 are skipped, and only upper-case letters get the Shift wrapper.
    val events = buildList {
        repeat(3) { add(InputPayload.MouseMove(12, -3)) }
        add(InputPayload.MouseButton(0, true)); add(InputPayload.MouseButton(0, false))
        add(InputPayload.MouseWheel(0, -1))
        for (ch in text) {
            val hid = InputKeyMap.hidOfChar(ch).takeIf { it != 0 } ?: continue
            val shift = ch.isUpperCase()
            if (shift) add(InputPayload.Key(0xE1, true))
            add(InputPayload.Key(hid, true)); add(InputPayload.Key(hid, false))
            if (shift) add(InputPayload.Key(0xE1, false))
        }
    }
    events.forEach { println("[probe] 发出 ${describeInputEvent(it)}"); fake.emit(it) }
    val deadline = System.currentTimeMillis() + DRAIN_WAIT_MS
    // Stops once every event has been counted as forwarded or dropped, or at DRAIN_WAIT_MS;
    // forwarded counts events, not batches, so one successful batch of 12 adds 12.
    while (inputSync.status().let { it.forwarded + it.dropped } < events.size && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
    }
    val st = inputSync.status()
    println("[probe] 共 ${events.size} 条：已送达 ${st.forwarded}，丢弃 ${st.dropped}")
    // records() is newest first; reversing it prints the batches in send order.
    inputSync.records().asReversed().forEach { r ->
        println("  [记录] ${if (r.outgoing) "发出" else "收到"} ${r.peerId} ${r.summary}（${r.count} 条，${if (r.delivered) "送达" else r.note}）")
    }
    inputSync.stop()
    // Passes only if every event was delivered and none was dropped; a timeout with events still
    // queued also fails.
    return if (st.forwarded == events.size.toLong() && st.dropped == 0L) 0 else 1
}

/** 在限定时间内等到在线且满足 [accept] 的对端（匹配规则同 NetworkCoordinator.pairWith）。 */
private fun awaitPeer(
    coordinator: NetworkCoordinator,
    query: String,
    accept: (PeerState) -> Boolean = { true },
): PeerState? {
    // Polls every 200 ms until the deadline. The first peer in peerStates order wins if it is
    // remote, online and accepted, and matches by exact agentId, exact host or case-insensitive
    // name substring. A query like "lab" therefore picks whichever of several matching names is
    // listed first.
    val deadline = System.currentTimeMillis() + PEER_WAIT_MS
    while (System.currentTimeMillis() < deadline) {
        coordinator.peerStates().firstOrNull {
            !it.local && it.online && accept(it) &&
                (it.agentId == query || it.host == query || it.name.contains(query, ignoreCase = true))
        }?.let { return it }
        Thread.sleep(200)
    }
    return null
}
