/*
 * Exercises VcPosInstallDiskDataSource and ProtectedUserDataFilePolicy in a per-test temporary
 * folder. The tests cover picking the newest zip by modification time and deriving the sibling `VC
 * POS` folder and the ordered executable candidate list. They also cover unpacking an update zip
 * over an existing install while keeping user files, and refusing entries that point outside the
 * destination. Archives are built by zipOf, and the assertions inspect the resulting files.
 */
package com.vc.launcher.disk

import com.vc.launcher.di.diskJvmModule
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

class VcPosInstallDiskDataSourceTest {
    @TempDir
    lateinit var temp: Path

    private val install = koinApplication { modules(diskJvmModule) }.koin.get<VcPosInstallDiskDataSource>()

    /**
     * Always writes temp/update.zip with entries in the given order, so a second call in one test
     * overwrites the first archive.
     */
    private fun zipOf(vararg entries: Pair<String, String>): Path {
        val zip = temp.resolve("update.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return zip
    }

    @Test
    fun findsNewestInstallerZip() {
        val downloads = temp.resolve("downloads").createDirectories()
        // Modification times are set explicitly so the order doesn't depend on write timing;
        // newer.txt is latest but isn't a zip, so new.zip wins.
        listOf("old.zip" to 1_000L, "new.zip" to 3_000L, "newer.txt" to 9_000L).forEach { (name, millis) ->
            downloads.resolve(name).apply { writeText(name) }.setLastModifiedTime(FileTime.fromMillis(millis))
        }
        assertEquals(downloads.resolve("new.zip"), install.findNewestZipFileInDirectory(downloads.toString()))
        // A missing folder yields null rather than an exception.
        assertNull(install.findNewestZipFileInDirectory(temp.resolve("missing").toString()))
    }

    @Test
    fun locatesInstallFolderAndExecutableCandidates() {
        val artifact = temp.resolve("downloads").resolve("a.zip")
        assertEquals(artifact.parent.resolve("VC POS"), install.siblingVcPosInstallDirectory(artifact))
        assertEquals(
            Paths.get("dl", "VC POS").toAbsolutePath(),
            install.siblingVcPosInstallDirectory(Paths.get("dl", "a.zip")),
        )
        // A bare file name has no parent, yet the result is still `VC POS` in the working
        // directory.
        assertEquals(Paths.get("VC POS").toAbsolutePath(), install.siblingVcPosInstallDirectory(Paths.get("a.zip")))

        val root = Paths.get("root")
        // Eight paths in a fixed order: for app/app, app/VC POS and VC POS, the .exe comes before
        // the extensionless name, then the same pair at the root.
        val expected =
            listOf("app/app", "app/VC POS", "VC POS").flatMap { listOf(root.resolve("$it/VC POS.exe"), root.resolve("$it/VC POS")) } +
                listOf(root.resolve("VC POS.exe"), root.resolve("VC POS"))
        assertEquals(expected, install.candidateExecutablePaths(root))
    }

    @Test
    fun extractsUpdateKeepingProtectedUserData() {
        // An existing install holding a config file and two user files that the update also ships.
        val destination = temp.resolve("VC POS").createDirectories()
        destination.resolve("app.cfg").writeText("old")
        destination.resolve("notes.txt").writeText("mine")
        destination.resolve("data").createDirectories().resolve("store.DB").writeText("mine")
        val zip =
            zipOf(
                "app/app/VC POS.exe" to "exe",
                "app.cfg" to "new",
                "notes.txt" to "theirs",
                "data/store.DB" to "theirs",
            )

        // The executable and app.cfg come from the zip, while notes.txt and data/store.DB keep
        // their old content because .txt and .DB are protected extensions.
        install.extractZipArchiveToDirectory(zip, destination)

        assertEquals("exe", destination.resolve("app/app/VC POS.exe").readText())
        assertEquals("new", destination.resolve("app.cfg").readText())
        assertEquals("mine", destination.resolve("notes.txt").readText())
        assertEquals("mine", destination.resolve("data/store.DB").readText())
    }

    @Test
    fun refusesEntryEscapingDestination() {
        // "../escaped" resolves to temp/escaped, one level above the destination.
        val zip = zipOf("../escaped" to "x")
        assertFailsWith<IllegalArgumentException> { install.extractZipArchiveToDirectory(zip, temp.resolve("VC POS")) }
        // The refusal happens before the entry is written, so nothing appears outside the
        // destination.
        assertFalse(temp.resolve("escaped").exists())
    }

    @Test
    fun protectedExtensionsMatchInAnyCaseOnly() {
        // Matching ignores case and surrounding spaces: " settings.Preferences_pb " counts as
        // protected.
        listOf("a.txt", "B.DB", " settings.Preferences_pb ").forEach { assertTrue(ProtectedUserDataFilePolicy.hasProtectedUserDataExtension(it), it) }
        // Only the final extension counts, so "txt.zip" is not protected, and neither is a blank
        // name.
        listOf("a.exe", "txt.zip", "  ").forEach { assertFalse(ProtectedUserDataFilePolicy.hasProtectedUserDataExtension(it), it) }
    }
}
