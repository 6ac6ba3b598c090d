/*
 * Abstracts a suspending read of incoming body bytes into a caller-supplied buffer.
 */
package com.vc.launcher.disk

interface ArtifactIncomingBodyReader {
    suspend fun readInto(buffer: ByteArray): Int
}
