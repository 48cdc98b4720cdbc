/*
 * Owns one EGL display, context and window surface for a Surface and draws a time- and
 * colour-driven shader over it. Calls must come in order: initialize once, which creates the
 * context, links the program and sets the viewport; then resize and draw any number of times; then
 * release, which tears down EGL and releases the Surface as well. The EGL fields start at the NO_
 * sentinels, so release can undo whatever part of initialize succeeded before a check threw.
 */
package com.daltavan.f1.design

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the team light field into [surface] with OpenGL ES 2: one full-screen quad shaded by
 * `fluid_lighting.vert` / `fluid_lighting.frag`, which [shaderLoader] reads by name. Every call
 * comes from FluidLightingView's worker thread. Any EGL or GL failure throws, and the view then
 * shows its Canvas gradient instead.
 */
internal class FluidLightingRenderer(
    private val surface: Surface,
    private val shaderLoader: (String) -> String,
) {
    /**
     * Nullable because the EGL14 calls may return null; the NO_ constants mean not created.
     */
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    /**
     * Zero means no linked program, and release deletes only a non-zero one.
     */
    private var program = 0
    /**
     * Kept for the uResolution uniform that draw sets.
     */
    private var width = 0
    private var height = 0
    /**
     * Four vertices of two floats at four bytes each: 32 bytes, direct and native-ordered so GL
     * can read them. In strip order the corners cover all of clip space as two triangles, and
     * position(0) rewinds after put so GL starts at the first vertex.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).also { it.position(0) }

    fun initialize(width: Int, height: Int) {
        val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY) { "No EGL display" }
        display = eglDisplay
        // The version numbers land in throwaway arrays; only success is checked.
        check(EGL14.eglInitialize(eglDisplay, IntArray(2), 0, IntArray(2), 1)) { "eglInitialize failed" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for an ES 2 renderable config with 8-bit red, green and blue, and takes the first
        // match.
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "No EGL config" }
        context = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        check(context != null && context != EGL14.EGL_NO_CONTEXT) { "No EGL context" }
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) { "No EGL window surface" }
        // The context must be current before link and resize, since both issue GL calls.
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, context)) { "eglMakeCurrent failed" }
        program = link(shaderLoader("fluid_lighting.vert"), shaderLoader("fluid_lighting.frag"))
        resize(width, height)
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Must run on the thread holding the context; maps clip space onto the full width and
        // height.
        GLES20.glViewport(0, 0, width, height)
    }

    fun draw(time: Float, theme: TeamLightingTheme) {
        GLES20.glUseProgram(program)
        // Locations are looked up by name on every frame, so the names must match the shader
        // sources; a uniform the shader lacks has location -1, which GL ignores.
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uResolution"), width.toFloat(), height.toFloat())
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uTime"), time)
        theme.primary.let { GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uPrimary"), it.red, it.green, it.blue) }
        theme.secondary.let { GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uSecondary"), it.red, it.green, it.blue) }
        // Four strip vertices draw the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        // Presents the frame; a surface that is no longer valid makes this fail and throw.
        check(EGL14.eglSwapBuffers(display, eglSurface)) { "eglSwapBuffers failed" }
    }

    fun release() {
        val eglDisplay = display ?: return
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The program is deleted while the context is still current, and the context is
            // unbound before the surface and context are destroyed.
            if (program != 0) GLES20.glDeleteProgram(program)
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, context)
            EGL14.eglTerminate(eglDisplay)
        }
        // Back to sentinels, so a second release skips the EGL teardown.
        program = 0
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        surface.release()
    }

    /**
     * Compiles both stages, links them and throws with the info log if linking fails; the returned
     * id becomes program.
     */
    private fun link(vertexSource: String, fragmentSource: String): Int {
        val linked = GLES20.glCreateProgram()
        check(linked != 0) { "glCreateProgram failed" }
        GLES20.glAttachShader(linked, compile(GLES20.GL_VERTEX_SHADER, vertexSource))
        GLES20.glAttachShader(linked, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
        GLES20.glLinkProgram(linked)
        val status = IntArray(1)
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0)
        check(status[0] != 0) { "Shader link failed: ${GLES20.glGetProgramInfoLog(linked)}" }
        return linked
    }

    /**
     * Throws with the compiler's log if the source doesn't compile.
     */
    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        check(shader != 0) { "glCreateShader failed" }
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        check(status[0] != 0) { "Shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}" }
        return shader
    }
}
