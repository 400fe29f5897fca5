package com.dratano.asset_app.storage

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Manages on-disk storage of the web bundle.
 *
 * Layout under [Context.getFilesDir]:
 * ```
 * files/
 *   web/
 *     v<bundleVersion>/   <- per-version bundle directory
 *   release/              <- current release bundle
 * ```
 *
 * Metadata (ETag, last downloaded timestamp, last downloaded URL) is persisted
 * with [SharedPreferences].
 */
class BundleStorage(private val context: Context) {

    companion object {
        private const val WEB_DIR = "web"

        private const val PREFS_NAME = "bundle_metadata_prefs"
        private const val KEY_LAST_ETAG = "last_etag"
        private const val KEY_LAST_DOWNLOADED_TIMESTAMP = "last_downloaded_timestamp"
        private const val KEY_LAST_DOWNLOADED_URL = "last_downloaded_url"

        /** Host used by [getEntryUrl]. */
        const val ASSET_DOMAIN = "appassets.androidplatform.net"

        private const val BUILD_DIR = "out"
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Created on first access, not at construction.
     */
    private val webRoot: File by lazy {
        File(context.filesDir, WEB_DIR).also { if (!it.exists()) it.mkdirs() }
    }

    // ---- Bundle metadata ----

    var lastETag: String?
        get() = prefs.getString(KEY_LAST_ETAG, null)
        set(value) { prefs.edit().putString(KEY_LAST_ETAG, value).apply() }

    /**
     * Reads 0 until a timestamp has been stored.
     */
    var lastDownloadedTimestamp: Long
        get() = prefs.getLong(KEY_LAST_DOWNLOADED_TIMESTAMP, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_DOWNLOADED_TIMESTAMP, value).apply() }

    /** URL of the most recent download. */
    var lastDownloadedUrl: String?
        get() = prefs.getString(KEY_LAST_DOWNLOADED_URL, null)
        set(value) { prefs.edit().putString(KEY_LAST_DOWNLOADED_URL, value).apply() }

    // ---- File system ----

    fun getBundleDir(version: Int): File {
        // mkdirs runs on every call and its result is ignored, so the directory may still be
        // missing.
        return File(webRoot, "v$version").also { if (!it.exists()) it.mkdirs() }
    }

    /**
     * Root directory of the release bundle:
     *   filesDir/release/
     */
    val releaseDir: File
        get() = File(context.filesDir, "release")

    /**
     * True if [releaseDir] exists and contains `index.html`.
     */
    fun hasReleaseBundle(): Boolean {
        val d = releaseDir
        // A directory without index.html counts as no release bundle.
        return d.exists() && d.isDirectory && File(d, "index.html").exists()
    }

    /** Temp download target in filesDir. */
    fun createTempDownloadFile(): File {
        // The prefix must stay in step with cleanLeftoverTempFiles; two calls in the same
        // millisecond return the same file.
        return File(context.filesDir, "release_download_${System.currentTimeMillis()}.tmp")
    }

    /** Staging extract directory. */
    fun createStagingDir(): File {
        // Same prefix rule as the download file; the directory is created before returning.
        return File(context.filesDir, "release_staging_${System.currentTimeMillis()}").also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * Remove leftover temp download files, staging directories and the backup directory.
     */
    fun cleanLeftoverTempFiles() {
        try {
            // listFiles() yields null when the directory can't be listed, which skips cleanup; any
            // exception is swallowed, so this call never throws.
            context.filesDir.listFiles()?.forEach { f ->
                if (f.name.startsWith("release_download_") ||
                    f.name.startsWith("release_staging_") ||
                    f.name == "backup"
                ) {
                    f.deleteRecursively()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The HTTPS URL on [ASSET_DOMAIN] the WebView should load.
     */
    fun getEntryUrl(): String {
        return "https://$ASSET_DOMAIN/"
    }

    /**
     * Local loopback URL on [port].
     */
    fun getLocalServerUrl(port: Int): String = "http://127.0.0.1:$port/"
}
