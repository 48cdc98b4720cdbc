/*
 * Loads a circuit's GLB model and optional flag texture from app assets, keeping results in a
 * byte-weighted LRU cache. Load is synchronized, so a second call for the same token is answered
 * from the cache without rereading assets.
 */
package com.daltavan.f1.feature.circuitartwork

import android.content.Context
import android.util.LruCache
import org.json.JSONObject

internal object CartoonCircuitPayloadCache {
    /**
     * Capacity is 12 MiB, counted by sizeOf as GLB bytes plus flag bytes.
     */
    private val cache =
        object : LruCache<String, CartoonCircuitPayload>(12 * 1024 * 1024) {
            override fun sizeOf(key: String, value: CartoonCircuitPayload): Int =
                value.glb.size + (value.flag?.size ?: 0)
        }

    @Synchronized
    fun load(context: Context, token: String): CartoonCircuitPayload {
        cache[token]?.let { return it }
        val manifest =
            context.assets.open("cartoon_circuits/manifest.json").bufferedReader().use {
                JSONObject(it.readText())
            }
        // getJSONObject throws if the token is missing; a blank or literal "null" value means no
        // flag.
        val flagName = manifest.getJSONObject(token).optString("flagTexture").takeIf {
            it.isNotBlank() && it != "null"
        }
        val flag = flagName?.let { name ->
            context.assets.open("cartoon_circuits/$name").use { it.readBytes() }
        }
        val glb = context.assets.open("cartoon_circuits/track_$token.glb").use { it.readBytes() }
        return CartoonCircuitPayload(token, glb, flag).also { cache.put(token, it) }
    }
}
