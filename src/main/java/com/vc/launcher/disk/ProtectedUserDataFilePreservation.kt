/*
 * Keeps user files with protected extensions intact while a zip is extracted into a destination
 * tree. The caller first snapshots their bytes, keyed by path relative to the root. During
 * extraction it skips overwriting existing protected files and drains each skipped entry.
 * Afterwards it restores any snapshot entry that is missing or changed.
 */
package com.vc.launcher.disk

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Arrays
import java.util.zip.ZipInputStream

internal object ProtectedUserDataFilePreservation {
    fun snapshotProtectedUserDataFiles(destinationRoot: Path): Map<Path, ByteArray> {
        if (Files.notExists(destinationRoot)) {
            return emptyMap()
        }
        val normalizedRoot = destinationRoot.toAbsolutePath().normalize()
        // The stream is closed by use because Files.walk holds directory handles, and all matching
        // files are read into memory at once.
        return Files.walk(normalizedRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .filter { ProtectedUserDataFilePolicy.hasProtectedUserDataExtension(it.fileName.toString()) }
                .toList()
                .associate { absolutePath ->
                    normalizedRoot.relativize(absolutePath) to Files.readAllBytes(absolutePath)
                }
        }
    }

    fun restoreProtectedUserDataFiles(
        destinationRoot: Path,
        snapshot: Map<Path, ByteArray>,
    ) {
        if (snapshot.isEmpty()) {
            return
        }
        val normalizedRoot = destinationRoot.toAbsolutePath().normalize()
        snapshot.forEach { (relativePath, originalBytes) ->
            val target = normalizedRoot.resolve(relativePath).normalize()
            // Snapshot keys that normalize outside the root, such as ../x, throw
            // IllegalArgumentException before anything is written.
            require(target.startsWith(normalizedRoot)) {
                "Protected user data path escapes destination: $relativePath"
            }
            // Only an absent, non-regular or byte-different target is rewritten.
            val needsRestore =
                Files.notExists(target) ||
                    !Files.isRegularFile(target) ||
                    !Arrays.equals(Files.readAllBytes(target), originalBytes)
            if (needsRestore) {
                target.parent?.let { parent -> Files.createDirectories(parent) }
                Files.write(target, originalBytes)
            }
        }
    }

    /**
     * A new output path is never skipped; only an existing regular file with a protected extension
     * is.
     */
    fun shouldSkipZipEntryOverwrite(outputPath: Path): Boolean =
        Files.exists(outputPath) &&
            Files.isRegularFile(outputPath) &&
            ProtectedUserDataFilePolicy.hasProtectedUserDataExtension(outputPath.fileName.toString())

    /**
     * Discards the rest of the current entry when its write is skipped.
     */
    fun drainZipEntryBytes(zipInputStream: ZipInputStream) {
        zipInputStream.transferTo(OutputStream.nullOutputStream())
    }
}
