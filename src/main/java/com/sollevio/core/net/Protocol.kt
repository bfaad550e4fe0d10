/*
 * Caps each clipboard chunk at 256 × 1024 = 262,144 bytes.
 */
package com.sollevio.core.net

const val CLIP_CHUNK_BYTES = 256 * 1024   // 每块上限
