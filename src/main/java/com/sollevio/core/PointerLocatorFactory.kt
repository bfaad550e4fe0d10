/*
 * Picks a pointer locator from the lowercased os.name, testing "mac" before "win", and returns the
 * do-nothing locator for anything else.
 */
package com.sollevio.core

/** 按当前 JVM 的 os.name 选择实现；没识别出来返回 [NoopPointerLocator]。 */
object PointerLocatorFactory {
    fun create(): PointerLocator {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("mac") -> MacosPointerLocator()
            os.contains("win") -> WindowsPointerLocator()
            else -> NoopPointerLocator()
        }
    }
}
