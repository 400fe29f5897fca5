/*
 * Sealed set of progress states for a bundle update (connecting, byte-counted downloading,
 * extracting, finalizing), where each text-only state carries a default message.
 */
package com.dratano.asset_app.storage

/**
 * Being sealed, a when expression covering all four subclasses needs no else branch.
 */
sealed class DownloadProgress {
    data class Connecting(val message: String = "Connecting to update server...") : DownloadProgress()

    /**
     * Download progress in bytes; [percent] may be null.
     */
    data class Downloading(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val percent: Int?
    ) : DownloadProgress()

    data class Extracting(val message: String = "Extracting update bundle...") : DownloadProgress()
    data class Finalizing(val message: String = "Finalizing update...") : DownloadProgress()
}
