/*
 * Plays a raw video resource on a TextureView and transforms it with a scale matrix chosen by
 * ScaleType. The player is created only when the surface texture becomes available and is released
 * with it, so mediaPlayer and playerSurface are null whenever there is no surface.
 * adjustAspectRatio recomputes the transform when the view size or video size changes.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

import com.daltavan.f1.R

/**
 * A TextureView that plays a raw video resource muted and looping,
 * with adjustable playback speed and scaling.
 */
class FavoriteDriverVideoPlayerView(
    context: Context,
    private val rawRes: Int = R.raw.favorite_driver_pick,
    private val playbackSpeed: Float = 1.0f,
    private val scaleType: ScaleType = ScaleType.CENTER_CROP
) : TextureView(context), TextureView.SurfaceTextureListener {

    enum class ScaleType {
        CENTER_CROP,
        FIT_CENTER,
        FILL
    }

    private var mediaPlayer: MediaPlayer? = null
    private var playerSurface: Surface? = null

    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // MediaPlayer.create returns null if the resource cannot be prepared. In that case nothing
        // is set up and the view stays blank.
        val mp = MediaPlayer.create(context, rawRes)
        if (mp != null) {
            mp.isLooping = true
            mp.setVolume(0f, 0f) // Muted
            playerSurface = Surface(surface)
            mp.setSurface(playerSurface)

            // The listener uses the width and height passed to onSurfaceTextureAvailable and
            // reapplies scaling once the video dimensions are known.
            mp.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                adjustAspectRatio(width, height)
            }

            mp.start()

            if (playbackSpeed != 1.0f) {
                try {
                    val params = mp.playbackParams
                    params.setSpeed(playbackSpeed)
                    mp.playbackParams = params
                } catch (e: Exception) {
                    // Playback speed stays unchanged if it can't be applied
                }
            }
            // mediaPlayer is assigned only here, so an earlier size callback returns early in
            // adjustAspectRatio. The call that follows applies the transform once the player is
            // stored.
            mediaPlayer = mp
            adjustAspectRatio(width, height)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        adjustAspectRatio(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.release()
        mediaPlayer = null
        playerSurface?.release()
        playerSurface = null
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private fun adjustAspectRatio(viewWidth: Int, viewHeight: Int) {
        val player = mediaPlayer ?: return
        val videoWidth = player.videoWidth.toFloat()
        val videoHeight = player.videoHeight.toFloat()

        // Unknown or zero sizes leave the current transform in place and avoid dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return

        val viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
        val videoRatio = videoWidth / videoHeight

        var scaleX = 1f
        var scaleY = 1f

        when (scaleType) {
            // A TextureView stretches the frame to fill the view, so the scales undo that stretch.
            // For a 1000x500 view (ratio 2) and 1280x720 video (about 1.778), scaleY =
            // (1000/1.778)/500 = 1.125, which crops the top and bottom.
            ScaleType.CENTER_CROP -> {
                if (viewRatio > videoRatio) {
                    scaleY = (viewWidth.toFloat() / videoRatio) / viewHeight.toFloat()
                } else {
                    scaleX = (viewHeight.toFloat() * videoRatio) / viewWidth.toFloat()
                }
            }
            ScaleType.FIT_CENTER -> {
                // With the same sizes, scaleX = (500*1.778)/1000 ≈ 0.889, which leaves empty bands
                // at the left and right.
                if (viewRatio > videoRatio) {
                    scaleX = (viewHeight.toFloat() * videoRatio) / viewWidth.toFloat()
                } else {
                    scaleY = (viewWidth.toFloat() / videoRatio) / viewHeight.toFloat()
                }
            }
            ScaleType.FILL -> {
                // Stretch the video to the view's size
            }
        }

        val matrix = Matrix()
        // The pivot is the view's centre, so the cropping or banding is split evenly on both
        // sides.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f)
        setTransform(matrix)
    }
}
