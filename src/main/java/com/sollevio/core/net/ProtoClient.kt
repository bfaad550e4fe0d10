/*
 * Opens one TCP connection per operation, sends a newline-terminated JSON Hello and expects a
 * Welcome before sending one request. call then reads a single reply line, while streamFetch
 * passes each ClipChunk to a callback until ClipEnd.
 */
package com.sollevio.core.net

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets

/**
 * 客户端：作为"先 Hello 再发请求"的发起方。
 *
 * 本端通过同一条连接 Hello → send(request) → 收 reply。
 * 仅"完成一次 hello + 一次请求 + 一次回复"的内联用法。
 */
class ProtoClient(
    private val host: String,
    private val port: Int,
    private val agentId: String,
    private val agentName: String,
    /** 握手时携带的口令，可为 null */
    private val token: String?,
) {
    /**
     * 发送一次请求并收一次回包。连接断开、握手响应非法、网络异常抛 Exception。
     * 调用方应在后台线程调用（内部阻塞）。
     *
     * [requireAuth] 默认要求握手返回 authed=true 才发请求；未授权时不发请求，
     * 直接返回 (welcome, null)。设为 false 时无论是否授权都发请求并返回回包。
     */
    fun call(
        request: Msg,
        requireAuth: Boolean = true,
    ): Pair<Welcome, Msg?> {
        // use closes the socket on every exit, including the early unauthorized return and thrown
        // exceptions.
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 2_000)
            // Each blocking readLine throws a timeout exception after 8 seconds without data.
            sock.soTimeout = 8_000
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8))

            // ① Hello
            writer.write(Proto.encode(Hello(fromAgentId = agentId, name = agentName, token = token)))
            // The peer reads by line, so each message ends with a newline, and flush sends it
            // before the read below blocks.
            writer.write("\n"); writer.flush()

            val welcomeLine = reader.readLine() ?: throw IOException("对端关闭了连接")
            // A line that fails to decode, or decodes to some other Msg, counts as an invalid
            // handshake.
            val welcome = Proto.decode(welcomeLine) as? Welcome
                ?: throw IOException("握手响应非法")
            // With requireAuth true and authed false, the request is never written and the result
            // is (welcome, null).
            if (requireAuth && !welcome.authed) return welcome to null

            // ② 真正的请求
            writer.write(Proto.encode(request))
            writer.write("\n"); writer.flush()

            val replyLine = reader.readLine() ?: throw IOException("对端关闭了连接")
            val reply = Proto.decode(replyLine)
            return welcome to reply
        }
    }

    /**
     * 请求对端一段剪贴板文件并流式接收分块。
     *
     * 与 [call] 不同：成功回复不是单行 Msg，而是若干 [ClipChunk] 紧随 [ClipEnd]。
     * 握手 + 请求走同一连接；收到连续的 chunk 行直至 end 行后关闭。
     *
     * @param onChunk 收到一块时被调用（务必在后台线程）
     * @return 末块 ClipEnd，失败返回 null
     */
    fun streamFetch(
        request: ClipFetch,
        requireAuth: Boolean = true,
        onChunk: (ClipChunk) -> Unit,
    ): ClipEnd? {
        // Unlike call, this has no explicit connect timeout, and each read may wait up to 30
        // seconds.
        Socket(host, port).use { sock ->
            sock.soTimeout = 30_000
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8))

            writer.write(Proto.encode(Hello(fromAgentId = agentId, name = agentName, token = token)))
            writer.write("\n"); writer.flush()

            val welcome = Proto.decode(reader.readLine() ?: throw IOException("对端关闭了连接")) as? Welcome
                ?: throw IOException("握手响应非法")
            // Without authorization this returns null, the same result as a stream that ends
            // without ClipEnd.
            if (requireAuth && !welcome.authed) return null

            writer.write(Proto.encode(request))
            writer.write("\n"); writer.flush()

            // 收流直到 ClipEnd（或对端断开）
            var end: ClipEnd? = null
            while (true) {
                val line = reader.readLine() ?: break
                // A closed connection, an undecodable line or any message other than a chunk or
                // end stops the loop with end still null.
                when (val m = Proto.decode(line)) {
                    is ClipChunk -> onChunk(m)
                    is ClipEnd -> { end = m; break }
                    else -> break  // 对端返回了错误/非预期 → 终止
                }
            }
            // Non-null only when a ClipEnd arrived; chunks already passed to onChunk stay
            // delivered either way.
            return end
        }
    }
}
