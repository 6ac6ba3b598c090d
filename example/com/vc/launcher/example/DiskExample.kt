/*
 * Drives the disk data sources end to end from the command line. A Koin container built from
 * diskJvmModule supplies both sources. The zip is streamed into `<work>/packages` under its own
 * file name, and its SHA-256 and the folder's installer zip listing are printed. Then the newest
 * zip in that folder is unpacked into `VC POS`, and the executable candidates that exist are
 * reported. Extraction relies on the store step having left at least one zip in the packages
 * folder.
 */
package com.vc.launcher.example

import com.vc.launcher.di.diskJvmModule
import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.disk.ArtifactIncomingBodyReader
import com.vc.launcher.disk.VcPosInstallDiskDataSource
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.koin.dsl.koinApplication

/** Stores a zip as an installer artifact, verifies and lists it, then unpacks it into `<work>/VC POS`. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <zip file> <work folder>" }
    val zip = Paths.get(args[0])
    val work = Paths.get(args[1])
    val koin = koinApplication { modules(diskJvmModule) }.koin
    val artifacts = koin.get<ApplicationArtifactDiskDataSource>()
    val install = koin.get<VcPosInstallDiskDataSource>()
    val packages = work.resolve("packages").toString()
    val name = zip.fileName.toString()

    val stored =
        Files.newInputStream(zip).use { input ->
            val reader =
                object : ArtifactIncomingBodyReader {
                    // Passes InputStream.read's count straight through, including -1 once the zip
                    // is fully read.
                    override suspend fun readInto(buffer: ByteArray): Int = input.read(buffer)
                }
            // Arguments are: resume offset 0 for a fresh write, the file size as the known total,
            // and no content length.
            runBlocking { artifacts.writeArtifactBodyFromReader(reader, packages, name, 0L, Files.size(zip), null) }
        }
    println("stored: $stored")
    println("sha256: ${artifacts.computeSha256HexOfArtifact(packages, name)}")
    println("listed: ${artifacts.listInstallerArtifactZipFileNames(packages)}")

    // Selection is by last-modified time, so a zip already in the folder can win over the one just
    // stored.
    val newest = install.findNewestZipFileInDirectory(packages) ?: error("no installer zip in $packages")
    val destination = work.resolve("VC POS")
    install.extractZipArchiveToDirectory(newest, destination)
    println("extracted: $newest -> $destination")
    // candidateExecutablePaths lists fixed layouts whether or not they exist; the filter keeps
    // only real files.
    install.candidateExecutablePaths(destination).filter(Files::exists).forEach { println("candidate: $it") }
}
