package com.sollevio.core.net

import com.sollevio.core.Host

/** A host paired with the target code it currently holds, if any. */
data class TopologyEntry(val host: Host, val targetCode: Int?)
