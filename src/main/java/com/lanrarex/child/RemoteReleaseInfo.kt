/*
 * Describes one remote release: version code and name, notes, force-update flag, file details,
 * SHA-256 hash and download URL.
 */
package com.lanrarex.child

data class RemoteReleaseInfo(
    val id: String,
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val fileName: String,
    val fileSize: Long,
    val sha256: String,
    val downloadUrl: String
)
