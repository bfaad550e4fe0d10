/*
 * Chooses a DDC backend from the lowercase os.name, falling back to the stub.
 */
package com.sollevio.core

object DdcFactory {
    fun create(): DdcController {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") -> WindowsDdcController()
            os.contains("mac") -> MacosDdcController()
            else -> StubDdcController()
        }
    }
}
