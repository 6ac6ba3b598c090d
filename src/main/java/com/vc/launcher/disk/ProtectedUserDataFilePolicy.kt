/*
 * Lists the extensions of user data files that survive update extraction and matches file names
 * against them by case-insensitive suffix.
 */
package com.vc.launcher.disk

/**
 * 업데이트 ZIP 압축 해제 시에도 보존할 사용자 데이터 확장자.
 */
object ProtectedUserDataFilePolicy {

    val protectedExtensions: Set<String> = setOf(
        ".txt",
        ".db",
        ".preferences_pb",
    )

    fun hasProtectedUserDataExtension(fileName: String): Boolean {
        val normalizedName: String = fileName.trim()
        // Blank names never match.
        if (normalizedName.isEmpty()) return false
        val lowerCaseName: String = normalizedName.lowercase()
        // Each extension includes its dot, so "notes.TXT" matches but a file named "db" does not.
        return protectedExtensions.any { extension -> lowerCaseName.endsWith(extension) }
    }
}
