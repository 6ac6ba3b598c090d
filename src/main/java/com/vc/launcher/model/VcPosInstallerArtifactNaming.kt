package com.vc.launcher.model

/**
 * Names of VC POS installer artifact zips: a single trimmed, non-blank file name without `/`, `\` or `..`, ending in `.zip`.
 */
object VcPosInstallerArtifactNaming {
    /**
     * Surrounding blanks are ignored, so " a.ZIP " matches, while "..zip" is refused for
     * containing "..".
     */
    fun matchesInstallerArtifactZipFileName(fileName: String): Boolean {
        val trimmed = fileName.trim()
        return trimmed.isNotEmpty() &&
            '/' !in trimmed &&
            '\\' !in trimmed &&
            !trimmed.contains("..") &&
            trimmed.endsWith(".zip", ignoreCase = true)
    }
}
