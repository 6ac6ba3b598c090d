/*
 * Registers the JVM disk data sources as Koin singletons, each bound to its interface, so callers
 * resolve the interface and share one instance per container.
 */
package com.vc.launcher.di

import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.disk.JvmApplicationArtifactDiskDataSource
import com.vc.launcher.disk.JvmVcPosInstallDiskDataSource
import com.vc.launcher.disk.VcPosInstallDiskDataSource
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val diskJvmModule =
    module {
        singleOf(::JvmVcPosInstallDiskDataSource) bind VcPosInstallDiskDataSource::class
        singleOf(::JvmApplicationArtifactDiskDataSource) bind ApplicationArtifactDiskDataSource::class
    }
