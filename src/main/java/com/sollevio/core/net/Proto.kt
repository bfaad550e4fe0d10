/*
 * Converts Msg values to and from JSON text, with subtypes told apart by their "type" field.
 */
package com.sollevio.core.net

import kotlinx.serialization.json.Json

/**
 * 协议序列化入口。
 *
 * classDiscriminator = "type" —— 消息的多态分发字段就叫 type。
 */
object Proto {
    val json: Json = Json {
        ignoreUnknownKeys = true   // ← 向前兼容的关键：未知字段跳过，不报错
        encodeDefaults = true      // 默认值也输出（authed:false 等）
        classDiscriminator = "type"
    }

    fun encode(msg: Msg): String = json.encodeToString(Msg.serializer(), msg)

    /** 解析一行；解析失败返回 null（由调用方决定记日志/丢弃），绝不抛出崩溃*/
    fun decode(line: String): Msg? = try {
        json.decodeFromString(Msg.serializer(), line)
    } catch (e: Exception) {
        // Any failure, such as malformed JSON or an unknown type value, becomes null.
        null
    }
}
