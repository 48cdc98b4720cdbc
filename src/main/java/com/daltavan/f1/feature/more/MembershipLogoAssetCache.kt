package com.daltavan.f1.feature.more

import android.content.Context
import kotlin.io.readBytes
import kotlin.io.use

/**
 * Provides lazy access to frequently used GLB and IBL files to avoid
 * reloading expensive assets during repeated compositions.
 */
internal object MembershipLogoAssetCache {
    @Volatile
    private var cached: MembershipLogoAssets? = null

    fun load(context: Context): MembershipLogoAssets {
        return cached ?: synchronized(this) {
            cached ?: MembershipLogoAssets(
                glbBytes = context.assets.open("membership_logo.glb").use { it.readBytes() },
                // The IBL environment is optional; a failed read leaves it null.
                iblBytes = runCatching {
                    context.assets.open("circuit_hero/world_chrome_ibl.ktx").use { it.readBytes() }
                }.getOrNull(),
            ).also { cached = it }
        }
    }
}
