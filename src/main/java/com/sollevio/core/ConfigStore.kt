/*
 * Reads and writes the app configuration as one pretty-printed JSON file. load first copies a
 * legacy file in if the new file is absent. It then falls back to defaults when parsing fails,
 * fills in the network identity, and writes the result back only if normalizing local host
 * references changed it. save strips sample monitors before each write, so they never reach disk.
 */
package com.sollevio.core

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 配置持久化（JSON）。
 *
 * 存放路径：  ~/.sollevio/config.json
 * 可用环境变量 SS_CONFIG_DIR 覆盖目录。
 *
 * 新配置文件不存在时，会尝试从旧版（DisplaySwitch）配置目录拷贝：
 *   ~/.displayswitch/config.json（及其它已知位置）→ ~/.sollevio/config.json
 * 旧文件保持不动。
 */
object ConfigStore {
    /**
     * The directory is fixed when the object is first used, so changing SS_CONFIG_DIR later has no
     * effect.
     */
    private val dir: File = File(
        System.getenv("SS_CONFIG_DIR") ?: File(System.getProperty("user.home"), ".sollevio").absolutePath
    )
    private val file = File(dir, "config.json")
    /**
     * ignoreUnknownKeys lets files with extra fields still decode instead of going to the .bad
     * fallback.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /** 旧版（DisplaySwitch）可能的配置位置，按优先级尝试。 */
    private fun legacyFile(): File? {
        val candidates = listOf(
            System.getenv("DS_CONFIG_DIR")?.let { File(it, "config.json") },
            File(System.getProperty("user.home"), ".displayswitch/config.json"),
            File(System.getProperty("user.home"), ".displayshift/config.json"),
            File(System.getProperty("user.home"), "Library/Application Support/DisplaySwitch/config.json"),
        )
        // A null entry, from an unset DS_CONFIG_DIR, and empty files are skipped. The first match
        // in list order wins.
        return candidates.firstOrNull { it != null && it.exists() && it.length() > 0 }
    }

    fun load(): AppConfig {
        // 新配置不存在、但旧配置存在时，把旧配置拷过来；失败则忽略。
        if (!file.exists()) {
            legacyFile()?.let { old ->
                runCatching {
                    file.parentFile?.mkdirs()
                    // Any failure, including an existing target, is swallowed by runCatching,
                    // leaving defaults to load.
                    old.copyTo(file)
                    println("[SolleVio] 已从旧配置目录迁移设置：${old.absolutePath} → ${file.absolutePath}")
                }
            }
        }
        // Existence is checked again because the migration above may have just created the file.
        val loaded = if (!file.exists()) AppConfig()
        else try {
            json.decodeFromString<AppConfig>(file.readText())
        } catch (e: Exception) {
            // 原文件先另存一份，之后用默认值落盘也不会把用户的设置覆盖掉
            System.err.println("[SolleVio] 配置文件解析失败，已另存为 config.json.bad，改用默认设置：${e.message}")
            // With overwrite=true, only the latest unparseable copy is kept.
            runCatching { file.copyTo(File(dir, "config.json.bad"), overwrite = true) }
            AppConfig()
        }
        // 确保本机身份已建立。
        val ensuredNet = NetworkConfig.ensureIdentity(loaded.network)
        val ensured = loaded.copy(network = ensuredNet)
        // 规范化本机地址引用，有变化则回写。
        val healed = ensured.normalizeLocalHostRefs()
        // Writing only on change avoids rewriting the file on every start.
        if (healed != ensured) save(healed)
        return healed
    }

    fun save(config: AppConfig) {
        // The directory may not exist yet on the first save.
        file.parentFile?.mkdirs()
        // 演示模式的示例显示器从不落盘，谁来存都一样
        file.writeText(json.encodeToString(config.copy(monitors = config.monitors.filterNot(::isSampleMonitor))))
    }
}
