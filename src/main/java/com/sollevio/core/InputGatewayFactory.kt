/*
 * Chooses the gateway by a case-insensitive substring test on os.name; any other system gets the
 * no-op gateway.
 */
package com.sollevio.core

/** 按当前操作系统（os.name）挑对应的键鼠捕获/注入实现。 */
object InputGatewayFactory {
    fun create(): InputGateway {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") -> WindowsInputGateway()
            os.contains("mac") -> MacosInputGateway()
            else -> NoopInputGateway()
        }
    }
}
