/*
 * Stores downloaded installer ZIP archives under one installer packages directory and reads them
 * back for size, SHA-256 digest and listing. Every file name passes through one resolution step
 * that trims it, rejects separators, ".." and non-.zip names, and joins it to the normalized
 * absolute directory. As a result, every public method addresses the same path for the same pair
 * of arguments. A download either appends to the partial file from a byte offset or truncates and
 * starts over, reporting cumulative progress through a suspend callback. Read and write failures
 * while streaming are wrapped in ArtifactFileTransferFailure, while cancellation passes through
 * unchanged.
 */
package com.vc.launcher.disk

import com.vc.launcher.model.VcPosInstallerArtifactNaming
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream

class JvmApplicationArtifactDiskDataSource : ApplicationArtifactDiskDataSource {
    companion object {
        private const val DOWNLOAD_BUFFER_SIZE = 8192
        private const val SHA256_STREAM_BUFFER_SIZE = 8192
    }

    override fun artifactDestinationAbsolutePath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String = resolveDestinationPath(installerPackagesDirectoryPath, artifactZipFileName).toAbsolutePath().toString()

    override fun existingArtifactLengthBytes(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Long {
        val destination = resolveDestinationPath(installerPackagesDirectoryPath, artifactZipFileName)
        // A missing file reports 0 bytes, the same value as an empty file.
        return if (destination.exists()) destination.fileSize() else 0L
    }

    override fun deletePartialArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ) {
        // No error is raised when the file is already absent.
        resolveDestinationPath(installerPackagesDirectoryPath, artifactZipFileName).deleteIfExists()
    }

    override suspend fun writeArtifactBodyFromReader(
        body: ArtifactIncomingBodyReader,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
        resumeFromByteOffset: Long,
        knownResourceTotalBytes: Long?,
        contentLengthIfFullRequest: Long?,
        onDownloadProgress: suspend (downloadedTotalBytes: Long, totalBytesUpperBound: Long?) -> Unit,
    ): String {
        // Validation and parent directory creation happen before the stream is opened, so a
        // rejected name never creates or truncates a file.
        val destination = prepareValidatedArtifactDestination(installerPackagesDirectoryPath, artifactZipFileName)
        // Null means the total is unknown, and progress is then reported without an upper bound.
        val totalBytesForProgress =
            resolveTotalBytesForProgress(
                knownResourceTotalBytes = knownResourceTotalBytes,
                resumeFromByteOffset = resumeFromByteOffset,
                contentLengthIfFullRequest = contentLengthIfFullRequest,
            )
        val openOptions = openOptionsForArtifactWrite(resumeFromByteOffset)

        // The stream is closed even when streaming throws, and any bytes already written stay on
        // disk as a partial file.
        destination.outputStream(*openOptions).use { output ->
            streamIncomingBodyToOutput(
                body = body,
                output = output,
                resumeFromByteOffset = resumeFromByteOffset,
                totalBytesForProgress = totalBytesForProgress,
                onDownloadProgress = onDownloadProgress,
            )
        }

        return destination.toAbsolutePath().toString()
    }

    override fun computeSha256HexOfArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String {
        val path = resolveDestinationPath(installerPackagesDirectoryPath, artifactZipFileName)
        // A missing file or a directory fails with IllegalArgumentException before any digest work
        // starts.
        require(path.exists() && path.isRegularFile()) { "Artifact file missing for digest: $path" }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(SHA256_STREAM_BUFFER_SIZE)
        Files.newInputStream(path).use { input ->
            while (true) {
                val read = input.read(buffer)
                // The read returns -1 only at end of stream, and any count from 0 up to the buffer
                // size is hashed as read.
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return formatSha256Hex(digest.digest())
    }

    override fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String> {
        val directory = Paths.get(installerPackagesDirectoryPath).toAbsolutePath().normalize()
        if (!directory.isDirectory()) {
            return emptyList()
        }
        // Files.list holds an open directory handle, so the stream is closed by use, and the
        // sorted names come back in plain string order.
        return Files.list(directory).use { stream ->
            stream
                .filter { it.isRegularFile() }
                .map { it.fileName.toString() }
                .filter { VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(it) }
                .sorted()
                .toList()
        }
    }

    private fun formatSha256Hex(hash: ByteArray): String {
        val builder = StringBuilder(hash.size * 2)
        for (byte in hash) {
            // Masking turns a signed byte such as -1 into 255, giving "ff" instead of "ffffffff",
            // so a 32-byte hash yields 64 hex characters.
            builder.append("%02x".format(byte.toInt() and 0xFF))
        }
        return builder.toString()
    }

    private fun prepareValidatedArtifactDestination(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Path {
        val destination = resolveDestinationPath(installerPackagesDirectoryPath, artifactZipFileName)
        val installerDirectory = Paths.get(installerPackagesDirectoryPath).toAbsolutePath().normalize()
        // The check compares whole path components rather than a string prefix, on top of the name
        // rules enforced by sanitizeArtifactZipFileName.
        require(destination.startsWith(installerDirectory)) {
            "Application artifact destination escapes installer directory: $destination"
        }

        // The parent is never null here, because the destination is always the directory joined
        // with one name.
        destination.parent.createDirectories()
        return destination
    }

    // Appends to the partial file when resuming, otherwise starts from an empty file.
    private fun openOptionsForArtifactWrite(resumeFromByteOffset: Long): Array<StandardOpenOption> =
        if (resumeFromByteOffset > 0L) {
            arrayOf(
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND,
            )
        } else {
            arrayOf(
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }

    /**
     * With a known total of null, offset 0 and a content length of 1000, the result is 1000. With
     * offset 500 the result is null, and a content length of 0 or less also gives null.
     */
    private fun resolveTotalBytesForProgress(
        knownResourceTotalBytes: Long?,
        resumeFromByteOffset: Long,
        contentLengthIfFullRequest: Long?,
    ): Long? =
        knownResourceTotalBytes
            ?: if (resumeFromByteOffset == 0L) {
                contentLengthIfFullRequest?.takeIf { it > 0L }
            } else {
                null
            }

    @Suppress("CyclomaticComplexMethod")
    private suspend fun streamIncomingBodyToOutput(
        body: ArtifactIncomingBodyReader,
        output: OutputStream,
        resumeFromByteOffset: Long,
        totalBytesForProgress: Long?,
        onDownloadProgress: suspend (downloadedTotalBytes: Long, totalBytesUpperBound: Long?) -> Unit,
    ) {
        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
        var downloadedThisRequest = 0L

        // The first report, at the resume offset, is sent only when the total is known, so the
        // caller sees the starting point before any bytes arrive.
        totalBytesForProgress?.let { total ->
            onDownloadProgress(resumeFromByteOffset, total)
        }

        while (true) {
            val bytesRead = readBodyWithTransferGuards(body, buffer)
            if (bytesRead == -1) break
            // Zero-byte reads are skipped without writing anything or reporting progress.
            if (bytesRead <= 0) continue

            writeBufferToOutputStream(output, buffer, bytesRead)
            downloadedThisRequest += bytesRead
            // With offset 1000 and two full reads of 8192 bytes, the reports are 9192 and then
            // 17384.
            val cumulative = resumeFromByteOffset + downloadedThisRequest
            onDownloadProgress(cumulative, totalBytesForProgress)
        }
    }

    private suspend fun readBodyWithTransferGuards(
        body: ArtifactIncomingBodyReader,
        buffer: ByteArray,
    ): Int =
        try {
            body.readInto(buffer)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw ArtifactFileTransferFailure(error)
        }

    private fun writeBufferToOutputStream(
        output: OutputStream,
        buffer: ByteArray,
        length: Int,
    ) {
        try {
            output.write(buffer, 0, length)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw ArtifactFileTransferFailure(error)
        }
    }

    /**
     * The path is normalized again after resolve, so the result compares cleanly with the
     * normalized directory in prepareValidatedArtifactDestination.
     */
    private fun resolveDestinationPath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Path =
        Paths
            .get(installerPackagesDirectoryPath)
            .toAbsolutePath()
            .normalize()
            .resolve(sanitizeArtifactZipFileName(artifactZipFileName))
            .normalize()

    private fun sanitizeArtifactZipFileName(artifactZipFileName: String): String {
        // The trimmed name is the one used on disk, so " a.zip " resolves to "a.zip".
        val trimmed = artifactZipFileName.trim()
        require(trimmed.isNotEmpty()) { "artifactZipFileName is blank" }
        require('/' !in trimmed && '\\' !in trimmed) {
            "artifactZipFileName must be a single file name: $trimmed"
        }
        // Any ".." inside the name is rejected, including an ordinary name such as "a..b.zip".
        require(!trimmed.contains("..")) { "artifactZipFileName must not contain '..'" }
        // The comparison ignores case, so "PKG.ZIP" is accepted and kept as written.
        require(trimmed.endsWith(".zip", ignoreCase = true)) {
            "artifactZipFileName must end with .zip: $trimmed"
        }
        return trimmed
    }
}
