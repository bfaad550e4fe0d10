package com.sollevio.core

class MacosDdcController : DdcController {
    override fun listMonitors(): List<Monitor> = emptyList()
    override fun getInputSource(monitorId: String): Int? = null
    override fun setInputSource(monitorId: String, code: Int): Boolean = false
}
