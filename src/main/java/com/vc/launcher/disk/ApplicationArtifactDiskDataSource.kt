/*
 * Declares the disk operations on installer artifact zips inside an installer packages directory:
 * listing them, measuring a partial file to resume from, deleting it, writing a streamed body,
 * hashing it and resolving its path.
 */
package com.vc.launcher.disk

interface ApplicationArtifactDiskDataSource {
    /**
     * The default body lists nothing, so implementations that don't override it report no
     * artifacts.
     */
    fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String> = emptyList()

    fun existingArtifactLengthBytes(installerPackagesDirectoryPath: String, artifactZipFileName: String): Long

    fun deletePartialArtifact(installerPackagesDirectoryPath: String, artifactZipFileName: String)

    /**
     * The progress callback defaults to a no-op, so callers that don't track progress can omit it.
     */
    suspend fun writeArtifactBodyFromReader(
        body: ArtifactIncomingBodyReader,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
        resumeFromByteOffset: Long,
        knownResourceTotalBytes: Long?,
        contentLengthIfFullRequest: Long?,
        onDownloadProgress: suspend (downloadedTotalBytes: Long, totalBytesUpperBound: Long?) -> Unit = { _, _ -> },
    ): String

    fun computeSha256HexOfArtifact(installerPackagesDirectoryPath: String, artifactZipFileName: String): String

    fun artifactDestinationAbsolutePath(installerPackagesDirectoryPath: String, artifactZipFileName: String): String
}
