/*
 * Exercises ApplicationArtifactDiskDataSource against a per-test temporary folder that serves as
 * the packages folder. Each test builds a body from an in-memory or failing reader and stores it
 * through `write`. It then checks the stored file's content, length, hash, listing, path or the
 * exception raised. The helper runs the suspending write under runBlocking and records every
 * (bytes done, total) progress report, so tests can inspect the last one.
 */
package com.vc.launcher.disk

import com.vc.launcher.di.diskJvmModule
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.createDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

class ApplicationArtifactDiskDataSourceTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Each test instance builds its own Koin application without starting a global one, so tests
     * share no container state.
     */
    private val artifacts = koinApplication { modules(diskJvmModule) }.koin.get<ApplicationArtifactDiskDataSource>()

    /**
     * Each call wraps a fresh byte stream, so a reader is one-shot: once the text is consumed,
     * read returns -1.
     */
    private fun readerOf(text: String): ArtifactIncomingBodyReader {
        val input = text.byteInputStream()
        return object : ArtifactIncomingBodyReader {
            override suspend fun readInto(buffer: ByteArray): Int = input.read(buffer)
        }
    }

    /**
     * Throws on the very first read, so no bytes reach the file before the failure.
     */
    private fun failingReader(error: Throwable) =
        object : ArtifactIncomingBodyReader {
            override suspend fun readInto(buffer: ByteArray): Int = throw error
        }

    /**
     * Defaults describe a fresh write of "a.zip" at offset 0 with no totals; callers pass a list
     * only when they inspect progress.
     */
    private fun write(
        body: ArtifactIncomingBodyReader,
        name: String = "a.zip",
        resumeFrom: Long = 0L,
        knownTotal: Long? = null,
        contentLength: Long? = null,
        progress: MutableList<Pair<Long, Long?>> = mutableListOf(),
    ): String =
        runBlocking {
            artifacts.writeArtifactBodyFromReader(body, temp.toString(), name, resumeFrom, knownTotal, contentLength) { done, total ->
                progress += done to total
            }
        }

    @Test
    fun resumesPartialArtifactAndDeletesIt() {
        // Announces 11 bytes but supplies only "hello " (6 bytes), leaving a partial file whose
        // length becomes the resume offset.
        write(readerOf("hello "), contentLength = 11L)
        val offset = artifacts.existingArtifactLengthBytes(temp.toString(), "a.zip")
        assertEquals(6L, offset)
        val progress = mutableListOf<Pair<Long, Long?>>()
        // Resuming at 6 appends "world" (5 bytes), so the file reaches 11 bytes and the final
        // report is 11 of 11.
        val path = write(readerOf("world"), resumeFrom = offset, knownTotal = 11L, progress = progress)

        assertEquals(temp.resolve("a.zip").toAbsolutePath().toString(), path)
        assertEquals("hello world", temp.resolve("a.zip").readText())
        assertEquals(11L to 11L, progress.last())
        // Once the partial file is deleted, the length query reports 0 rather than failing.
        artifacts.deletePartialArtifact(temp.toString(), "a.zip")
        assertEquals(0L, artifacts.existingArtifactLengthBytes(temp.toString(), "a.zip"))
    }

    @Test
    fun computesSha256OfStoredArtifactAndRefusesMissingOne() {
        write(readerOf("abc"))
        // Expected value is the lowercase-hex SHA-256 of the three bytes "abc".
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            artifacts.computeSha256HexOfArtifact(temp.toString(), "a.zip"),
        )
        // A missing artifact raises IllegalArgumentException rather than an I/O error.
        assertFailsWith<IllegalArgumentException> { artifacts.computeSha256HexOfArtifact(temp.toString(), "none.zip") }
    }

    @Test
    fun listsSortedInstallerZipsOnly() {
        temp.resolve("b.zip").writeText("b")
        temp.resolve("A.ZIP").writeText("a")
        temp.resolve("notes.txt").writeText("n")
        // A directory whose name ends in .zip must not be listed as an artifact.
        temp.resolve("dir.zip").createDirectory()

        // Only regular .zip files are kept, matched in any case, and the result is sorted: "A.ZIP"
        // precedes "b.zip".
        assertEquals(listOf("A.ZIP", "b.zip"), artifacts.listInstallerArtifactZipFileNames(temp.toString()))
        // A folder that doesn't exist yields an empty list instead of an exception.
        assertEquals(emptyList(), artifacts.listInstallerArtifactZipFileNames(temp.resolve("missing").toString()))
    }

    @Test
    fun destinationIsNormalizedAbsolutePath() {
        // "x/.." cancels out, so the expected result is the normalized absolute
        // temp/packages/a.zip.
        val folder = temp.resolve("x").resolve("..").resolve("packages")
        assertEquals(
            temp.toAbsolutePath().normalize().resolve("packages").resolve("a.zip").toString(),
            artifacts.artifactDestinationAbsolutePath(folder.toString(), "a.zip"),
        )
    }

    @Test
    fun refusesBadNamesBeforeWriting() {
        // Each name breaks one rule: blank after trimming, contains a slash, contains "..", or
        // lacks the .zip ending.
        listOf(" ", "a/b.zip", "..zip", "a.exe").forEach { name ->
            assertFailsWith<IllegalArgumentException>(name) { write(readerOf("x"), name = name) }
        }
        // The temp folder staying empty shows names are checked before any file is created.
        assertEquals(0L, Files.list(temp).use { it.count() })
    }

    @Test
    fun readFailureBecomesTransferFailureButCancellationPassesThrough() {
        val io = IOException("reset")
        // An IOException from the reader is wrapped in ArtifactFileTransferFailure, with the
        // original as its cause.
        assertSame(io, assertFailsWith<ArtifactFileTransferFailure> { write(failingReader(io)) }.cause)
        val cancel = CancellationException("stop")
        // Cancellation is rethrown as the same object, not wrapped, so coroutine cancellation
        // keeps propagating.
        assertSame(cancel, assertFailsWith<CancellationException> { write(failingReader(cancel)) })
    }

    @Test
    fun progressTotalComesFromKnownTotalElseFreshContentLength() {
        // Writes "xy" with the given offsets and totals and returns the total from the last
        // progress report.
        fun lastTotal(resumeFrom: Long, knownTotal: Long?, contentLength: Long?): Long? {
            val progress = mutableListOf<Pair<Long, Long?>>()
            write(readerOf("xy"), resumeFrom = resumeFrom, knownTotal = knownTotal, contentLength = contentLength, progress = progress)
            return progress.last().second
        }
        // A known total of 9 takes precedence over a content length of 2.
        assertEquals(9L, lastTotal(0L, 9L, 2L))
        // With no known total, a fresh write at offset 0 reports the content length.
        assertEquals(2L, lastTotal(0L, null, 2L))
        // When resuming from a non-zero offset without a known total, the content length is not
        // used and the total stays null.
        assertNull(lastTotal(2L, null, 2L))
    }
}
