package com.vc.launcher.di

import com.vc.launcher.disk.JvmVcPosInstallDiskDataSource
import com.vc.launcher.disk.VcPosInstallDiskDataSource
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val diskJvmModule =
    module {
        singleOf(::JvmVcPosInstallDiskDataSource) bind VcPosInstallDiskDataSource::class
    }
