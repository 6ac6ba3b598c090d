/*
 * Declares the disk operations that install and update code depends on, from finding a downloaded
 * zip to extracting it, so implementations can be swapped.
 */
package com.vc.launcher.disk

import java.nio.file.Path

/**
 * Filesystem seam for VC POS install/update.
 */
internal interface VcPosInstallDiskDataSource {
    fun findNewestZipFileInDirectory(downloadsDirectoryAbsolutePath: String): Path?

    fun siblingVcPosInstallDirectory(artifact: Path): Path

    fun candidateExecutablePaths(root: Path): List<Path>

    fun extractZipArchiveToDirectory(
        zipArtifact: Path,
        destinationDirectory: Path,
    )
}
