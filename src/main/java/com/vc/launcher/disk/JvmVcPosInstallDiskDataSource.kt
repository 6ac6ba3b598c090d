/*
 * Finds the newest installer zip in a downloads directory, places the install tree in a "VC POS"
 * folder beside it, lists where an executable may sit, and unpacks a zip into a destination.
 * Extraction snapshots protected user data files under the destination before any entry is
 * written. It then drains, without writing, the entries the preservation helper says must not be
 * overwritten. After the last entry it restores the snapshot, so files the archive replaced come
 * back as they were. The folder name constant drives both the install path and the candidate
 * executable names.
 */
package com.vc.launcher.disk

import com.vc.launcher.model.VcPosInstallerArtifactNaming
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlin.io.path.createParentDirectories

class JvmVcPosInstallDiskDataSource : VcPosInstallDiskDataSource {
    override fun findNewestZipFileInDirectory(downloadsDirectoryAbsolutePath: String): Path? {
        val downloads: Path = Paths.get(downloadsDirectoryAbsolutePath)
        // A missing path or a plain file yields null instead of letting newDirectoryStream throw.
        if (Files.exists(downloads).not() || Files.isDirectory(downloads).not()) return null
        // The glob only pre-filters by extension; the name check then keeps installer artifacts.
        // The newest modification time wins, and with no match the result is null; use closes the
        // stream either way.
        return Files.newDirectoryStream(downloads, ZIP_GLOB).use { stream ->
            stream.asSequence()
                .filter(Files::isRegularFile)
                .filter { VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(it.fileName.toString()) }
                .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
        }
    }

    override fun siblingVcPosInstallDirectory(artifact: Path): Path {
        // A bare file name has no parent, so this falls back to the root and then to the empty
        // path, which toAbsolutePath turns into the working directory.
        val parent: Path = artifact.parent ?: artifact.root ?: Paths.get("")
        return parent.resolve(VC_POS_INSTALL_DIRECTORY_NAME).toAbsolutePath().normalize()
    }

    /**
     * Yields eight paths, with ".exe" before the bare name in each directory, e.g. for root R the
     * first is R/app/app/VC POS.exe and the last is R/VC POS.
     */
    override fun candidateExecutablePaths(root: Path): List<Path> =
        RELATIVE_DIRECTORY_SEGMENTS.flatMap { relative ->
            val dir: Path = if (relative.isEmpty()) root else root.resolve(relative)
            listOf(dir.resolve("$VC_POS_INSTALL_DIRECTORY_NAME.exe"), dir.resolve(VC_POS_INSTALL_DIRECTORY_NAME))
        }

    override fun extractZipArchiveToDirectory(zipArtifact: Path, destinationDirectory: Path) {
        val root: Path = destinationDirectory.toAbsolutePath().normalize()
        Files.createDirectories(root)
        val protectedSnapshot =
            ProtectedUserDataFilePreservation.snapshotProtectedUserDataFiles(root)
        ZipInputStream(Files.newInputStream(zipArtifact)).use { zis ->
            generateSequence { zis.nextEntry }.forEach { entry ->
                val relative: String = entry.name.replace('\\', '/').trim('/')
                val target: Path = root.resolve(relative).normalize()
                // After normalize, an entry such as "../x" lands outside root and throws
                // IllegalArgumentException, which aborts the extraction before the snapshot is
                // restored.
                require(target.startsWith(root)) { "Zip entry escapes destination: ${entry.name}" }
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    target.createParentDirectories()
                    when {
                        ProtectedUserDataFilePreservation.shouldSkipZipEntryOverwrite(target) ->
                            ProtectedUserDataFilePreservation.drainZipEntryBytes(zis)
                        else -> Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                zis.closeEntry()
            }
        }
        // Runs only after every entry is written, so the restored user data wins over the
        // archive's copies.
        ProtectedUserDataFilePreservation.restoreProtectedUserDataFiles(root, protectedSnapshot)
    }

    companion object {
        /** 설치 트리를 두는 폴더 이름은 여기서만 정의한다(path/name/filter). */
        const val VC_POS_INSTALL_DIRECTORY_NAME: String = "VC POS"

        private val RELATIVE_DIRECTORY_SEGMENTS: List<String> =
            listOf("app/app", "app/$VC_POS_INSTALL_DIRECTORY_NAME", VC_POS_INSTALL_DIRECTORY_NAME, "")

        private const val ZIP_GLOB: String = "*.zip"
    }
}
