/*
 * Plays a looping, muted raw video resource inside a TextureView clipped to rounded corners.
 * Playback needs both a non-zero resource and a live Surface. setVideoRes and
 * onSurfaceTextureAvailable each try to start it, and whichever runs second succeeds. Destroying
 * the texture releases the player and Surface.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider

class WidgetTutorialVideoPlayerView(
    context: Context,
    private var rawRes: Int = 0,
    private val cornerRadiusDp: Float = 16f,
) : TextureView(context), TextureView.SurfaceTextureListener {

    private var player: MediaPlayer? = null
    private var currentSurface: Surface? = null

    init {
        surfaceTextureListener = this
        // Rounded corners: clip the view to a rounded-rect outline
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Converts dp to pixels on each outline call, e.g. 16 dp at density 2.0 gives a 32
                // px radius.
                val radiusPx = cornerRadiusDp * context.resources.displayMetrics.density
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        clipToOutline = true
    }

    fun setVideoRes(resId: Int) {
        // Asking again for the resource that is already playing does not restart the video.
        if (rawRes == resId && player != null) return
        rawRes = resId
        startPlayback()
    }

    private fun startPlayback() {
        if (rawRes == 0 || currentSurface == null) return
        try {
            // The old player is released first, so at most one player holds the Surface.
            player?.release()
            player = null

            // If MediaPlayer.create returns null, player stays null and nothing plays.
            player = MediaPlayer.create(context, rawRes)?.apply {
                isLooping = true
                setVolume(0f, 0f)
                setSurface(currentSurface)
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        currentSurface = Surface(surface)
        startPlayback()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        player?.release()
        player = null
        currentSurface?.release()
        currentSurface = null
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
