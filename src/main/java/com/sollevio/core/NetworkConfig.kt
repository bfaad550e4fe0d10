/*
 * Holds the serializable network settings for an agent and fills in any missing identity values.
 * ensureIdentity returns a copy in which a blank id, name or pairing code is generated, and either
 * port can be overridden from environment variables. regenerateCode returns a copy with only a new
 * pairing code.
 */
package com.sollevio.core

import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom
import kotlinx.serialization.Serializable

@Serializable
data class NetworkConfig(
    val enabled: Boolean = true,
    val agentId: String = "",
    val agentName: String = "",
    val tcpPort: Int = DEFAULT_TCP_PORT,
    val discoveryPort: Int = DEFAULT_DISCOVERY_PORT,
    val pairingCode: String = "",           // 6-digit code
    val trustedPeers: List<TrustedPeer> = emptyList(),
) {
    companion object {
        const val DEFAULT_DISCOVERY_PORT = 45827
        const val DEFAULT_TCP_PORT = 45828
        fun ensureIdentity(nc: NetworkConfig): NetworkConfig {
            val envAgentName = System.getenv("SS_AGENT_NAME")
            val agentId = nc.agentId.ifBlank { UUID.randomUUID().toString() }
            val agentName = nc.agentName.ifBlank {
                // SS_AGENT_NAME is consulted only when the saved name is blank, and it takes
                // precedence over the host-derived name.
                envAgentName ?: (detectLocalHost().name + "-ds")
            }
            // 环境变量 SS_TCP_PORT / SS_DISCOVERY_PORT 覆盖已保存的端口
            val tcpPort = System.getenv("SS_TCP_PORT")?.toIntOrNull() ?: nc.tcpPort
            // A value that does not parse as an integer falls back to the saved port.
            val discoveryPort = System.getenv("SS_DISCOVERY_PORT")?.toIntOrNull() ?: nc.discoveryPort
            // The range already yields six digits, so %06d never pads; 482913 becomes "482913".
            val pairingCode = nc.pairingCode.ifBlank { "%06d".format((100000..999999).random(SecureRandom().asKotlinRandom())) }
            return nc.copy(agentId = agentId, agentName = agentName, tcpPort = tcpPort, discoveryPort = discoveryPort, pairingCode = pairingCode)
        }
    }

    fun regenerateCode(): NetworkConfig = copy(pairingCode = "%06d".format((100000..999999).random(SecureRandom().asKotlinRandom())))
}
