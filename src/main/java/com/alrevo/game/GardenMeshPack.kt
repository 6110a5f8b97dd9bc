package com.alrevo.game

import android.content.res.AssetManager
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads the baked garden meshes (depth/garden.dmesh) into GL vertex buffers.
 *
 * The pack is little-endian and checked strictly: a wrong magic, out-of-range
 * counts, truncated or non-finite data, duplicate names or trailing bytes throw.
 */
class GardenMeshPack(assets: AssetManager) {
    data class Mesh(val buffer: Int, val vertices: Int)

    val meshes = HashMap<String, Mesh>()

    init {
        val raw = assets.open("depth/garden.dmesh").use { it.readBytes() }
        val buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * A wrong first int stops loading before any count is read or buffer allocated.
         */
        check(buf.int == 0x314D5044) { "Invalid garden mesh pack" }
        val models = buf.int
        check(models in 1..100)
        repeat(models) {
            val nameBytes = buf.int
            // Name length is bounded before its array is allocated; a truncated name throws inside
            // get.
            check(nameBytes in 1..128)
            val name = String(ByteArray(nameBytes).also(buf::get), Charsets.UTF_8)
            val vertices = buf.int
            // Bounded before any buffer allocation: 10 floats (40 bytes) per vertex.
            check(vertices in 3..200000 && vertices % 3 == 0)
            val payload = vertices * 10 * Float.SIZE_BYTES
            check(buf.remaining() >= payload)
            // The file is little-endian and the GL copy is native order, so floats are copied one
            // at a time.
            val direct = ByteBuffer.allocateDirect(payload).order(ByteOrder.nativeOrder())
            repeat(vertices * 10) {
                val value = buf.float
                check(value.isFinite())
                direct.putFloat(value)
            }
            // Rewound so glBufferData reads from the first float.
            direct.position(0)
            val handles = IntArray(1)
            GLES20.glGenBuffers(1, handles, 0)
            val vbo = handles[0]
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, payload, direct, GLES20.GL_STATIC_DRAW)
            // A repeated name throws rather than replacing the earlier mesh.
            check(meshes.put(name, Mesh(vbo, vertices)) == null)
        }
        /**
         * Bytes left after the last model make the pack invalid.
         */
        check(!buf.hasRemaining())
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * An unknown name throws NoSuchElementException instead of returning null.
     */
    operator fun get(name: String): Mesh = meshes.getValue(name)
}
