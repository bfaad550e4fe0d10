/*
 * Implements DdcController on macOS by running an external helper once per query. Every operation
 * goes through call, which finds the executable with helperFile, collects output in temporary
 * files and enforces the timeout. On any failure fail stores the reason and call returns null,
 * which the public methods turn into an empty list, null or false. listMonitors combines one list
 * run with a caps and a get run per monitor, and diagnose shows the last stored reason.
 */
package com.sollevio.core

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * macOS DDC/CI 实现：不直调系统框架，而是驱动外部 **DDC 助手进程**（ddc-helper）。
 *
 * 助手取环境变量 SS_DDC_HELPER 给出的路径，否则在 PATH 上找 `ddc-helper`。约定的子命令：
 *  - `list`：每行一台显示器，制表符分隔：uuid、名称、序列号（可空）；
 *  - `get <uuid>`：打印 VCP 0x60 当前值（十进制或 0x 十六进制）；
 *  - `set <uuid> <code>`：退出码 0 即成功；
 *  - `caps <uuid>`：打印能力串。
 *
 * 每次调用都限时（超时即强制结束）；助手缺失或失败只得到空列表 / null / false，绝不抛出，
 * 原因记进 [lastFailure] 供 [diagnose] 展示。
 *
 * [env] 是额外传给助手进程的环境变量（测试用它给替身助手指定状态文件）。
 */
class MacosDdcController(
    private val helper: String = System.getenv("SS_DDC_HELPER") ?: "ddc-helper",
    private val env: Map<String, String> = emptyMap(),
) : DdcController {

    /** 最近一次失败的人读原因；从未失败为 null。 */
    @Volatile private var lastFailure: String? = null

    /**
     * Only checks that the helper file exists and is executable, not that it runs.
     */
    override fun backendStatus(): String =
        helperFile()?.let { "macOS DDC 助手：${it.path}" }
            ?: "无可用 DDC 后端（缺少 DDC 助手「$helper」：请安装 ddc-helper 或用 SS_DDC_HELPER 指定路径）"

    override fun diagnose(): String = buildString {
        appendLine("DDC 助手：${helperFile()?.path ?: "未找到（$helper）"}")
        appendLine("SS_DDC_HELPER：${System.getenv("SS_DDC_HELPER") ?: "未设置（在 PATH 上找 ddc-helper）"}")
        appendLine("最近失败：${lastFailure ?: "无"}")
    }.trim()

    /**
     * Each monitor costs two more helper runs, each bounded by TIMEOUT_MS. Lines with an empty
     * first field are skipped, and a line carrying only a uuid uses it as the model.
     */
    override fun listMonitors(): List<Monitor> = runCatching {
        call("list")?.lines().orEmpty().mapNotNull { line ->
            val f = line.split('\t')
            val uuid = f[0].trim().ifEmpty { return@mapNotNull null }
            val model = f.getOrNull(1)?.trim().orEmpty().ifEmpty { uuid }
            // 名称不提品牌时，inferBrand 从 uuid 前 4 位（EDID 厂商码）解出品牌。
            val brand = inferBrand(model, uuid)
            // 能力串解析出的输入源为准；读不到或解析为空 → 型号表兜底（inputsPresumed）。
            val parsed = readCapabilities(uuid)?.let { CapabilitiesParser.parseInputSources(it) }.orEmpty()
            Monitor(
                id = uuid,
                brand = brand,
                model = model,
                friendlyName = friendlyNameFor(model, brand),
                supportsDdc = true,
                inputs = parsed.ifEmpty { inputsForModel(model) },
                currentInput = getInputSource(uuid),
                serial = f.getOrNull(2)?.trim()?.ifEmpty { null },
                inputsPresumed = parsed.isEmpty(),
            )
        }
    }.getOrElse { t ->
        // 逃生网：任何未预见异常都降级为空列表，保持主界面活着。
        fail<Unit>("list 解析异常：${t.message}")
        // fail is called only for its lastFailure and logging side effects; the catch returns an
        // empty list in any case.
        emptyList()
    }

    override fun getInputSource(monitorId: String): Int? {
        // Only the first output line counts. "0x0F\n" parses as hex to 15 and "17" as decimal to
        // 17; anything else is recorded as a failure and gives null.
        val raw = call("get", monitorId)?.trim()?.substringBefore('\n')?.trim() ?: return null
        val value = if (raw.startsWith("0x", ignoreCase = true)) raw.drop(2).toIntOrNull(16) else raw.toIntOrNull()
        return value ?: fail("get $monitorId 输出无法解析：「$raw」")
    }

    /**
     * Success is exit code 0 alone: a helper that prints nothing returns an empty string, which is
     * still non-null.
     */
    override fun setInputSource(monitorId: String, code: Int): Boolean =
        call("set", monitorId, code.toString()) != null

    /**
     * Whitespace-only output counts as no capabilities.
     */
    override fun readCapabilities(monitorId: String): String? =
        call("caps", monitorId)?.trim()?.ifEmpty { null }

    /** 助手的可执行文件：含路径分隔符则按路径找，否则逐个查 PATH；找不到为 null。 */
    private fun helperFile(): File? {
        fun ok(f: File) = f.isFile && f.canExecute()
        // A name containing a separator is treated as a path and never searched on PATH. Otherwise
        // PATH entries are tried in order, and an unset PATH finds nothing.
        if (helper.contains(File.separatorChar)) return File(helper).takeIf(::ok)
        return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
            .filter { it.isNotEmpty() }
            .map { File(it, helper) }
            .firstOrNull(::ok)
    }

    /**
     * 跑一次助手：退出码 0 返回其标准输出，否则记下原因返回 null。
     * 输出写临时文件而非管道，助手输出再多也不会卡住 waitFor。
     */
    private fun call(vararg args: String): String? {
        val cmd = "ddc-helper ${args.joinToString(" ")}"
        val exe = helperFile() ?: return fail("找不到 DDC 助手「$helper」（设置 SS_DDC_HELPER 或把 ddc-helper 放进 PATH）")
        return try {
            val out = File.createTempFile("sollevio-ddc", ".out")
            val err = File.createTempFile("sollevio-ddc", ".err")
            try {
                val pb = ProcessBuilder(listOf(exe.path) + args).redirectOutput(out).redirectError(err)
                pb.environment().putAll(env)
                val p = pb.start()
                p.outputStream.close()  // 助手不读标准输入
                if (!p.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    p.descendants().forEach { it.destroyForcibly() }  // 连同助手派生的子进程
                    p.destroyForcibly()
                    return fail("$cmd 超时（${TIMEOUT_MS}ms），已强制结束")
                }
                // Standard error is read only on a non-zero exit.
                if (p.exitValue() != 0) {
                    return fail("$cmd 失败（退出码 ${p.exitValue()}）：${err.readText().trim().ifEmpty { "无输出" }}")
                }
                out.readText()
            } finally {
                // Runs on the timeout and failure returns above as well, so the temporary files
                // never outlive the call.
                out.delete(); err.delete()
            }
        } catch (e: Exception) {
            // Catches temp-file creation and process start failures, such as a helper that exists
            // but cannot be launched.
            fail("$cmd 无法运行：${e.message}")
        }
    }

    /**
     * Generic so any caller can return the result directly as a null of its own type.
     */
    private fun <T> fail(reason: String): T? {
        lastFailure = reason
        System.err.println("[MacosDdc] $reason")
        return null
    }

    private companion object {
        /** 单次助手调用的上限；caps 在真显示器上可能要一两秒。 */
        const val TIMEOUT_MS = 5000L
    }
}
