package com.dratano.asset_app.storage

import android.content.Context
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Downloads the release bundle from a zip URL and extracts it to the internal
 * file-system safely. Supports ETag and Last-Modified update checks, staged unzipping,
 * and zip traversal detection.
 */
class BundleDownloader(
    private val context: Context,
    private val bundleStorage: BundleStorage
) {

    companion object {
        private const val TAG = "BundleDownloader"

        /** Default settings URL. */
        const val DEFAULT_SETTINGS_URL = "https://settings-host.example/settings.json"

        /** Maximum number of HTTP redirects to follow before failing. */
        private const val MAX_REDIRECTS = 5

        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        /**
         * Extracts and resolves the `release_zip_url` field from a settings.json payload.
         */
        internal fun parseReleaseZipUrl(jsonString: String, settingsUrl: String? = null): String? {
            val rawUrl = try {
                JSONObject(jsonString).optString("release_zip_url")?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } catch (e: Throwable) {
                val regex = "\"release_zip_url\"\\s*:\\s*\"([^\"]+)\"".toRegex()
                regex.find(jsonString)?.groupValues?.getOrNull(1)?.trim()
            }?.takeIf { it.isNotEmpty() } ?: return null

            // Support local site relative URLs by resolving them against the provided or default origin.
            return if (rawUrl.startsWith("/")) {
                val origin = try {
                    val parsed = URL(settingsUrl ?: DEFAULT_SETTINGS_URL)
                    "${parsed.protocol}://${parsed.authority}"
                } catch (e: Exception) {
                    "https://settings-host.example"
                }
                "$origin$rawUrl"
            } else if (!rawUrl.startsWith("http://", ignoreCase = true) && !rawUrl.startsWith("https://", ignoreCase = true)) {
                // Default to https if scheme is missing
                "https://$rawUrl"
            } else {
                rawUrl
            }
        }

        /**
         * Determines whether a remote update (identified by its Last-Modified timestamp and/or ETag)
         * differs from or is newer than the currently installed bundle (identified by local timestamp and ETag).
         */
        internal fun isNewerRelease(
            remoteLastModified: Long,
            remoteETag: String?,
            localTimestamp: Long,
            localETag: String?
        ): Boolean {
            return if (remoteLastModified > 0L && localTimestamp > 0L) {
                remoteLastModified > localTimestamp
            } else if (!remoteETag.isNullOrEmpty() && !localETag.isNullOrEmpty()) {
                remoteETag != localETag
            } else if (!remoteETag.isNullOrEmpty() && localETag.isNullOrEmpty()) {
                true // Remote has ETag, but local doesn't. Force update to sync tags.
            } else {
                // Fallback to direct comparison of Last-Modified if ETags are missing on either end
                remoteLastModified > 0L && remoteLastModified > localTimestamp
            }
        }

        /**
         * Unzips a zip file into a directory with zip-traversal and zip-bomb protections.
         */
        internal fun extractZipSafely(zipFile: File, destDir: File) {
            val destCanonicalPath = destDir.canonicalPath
            ZipInputStream(zipFile.inputStream().buffered()).use { zipIn ->
                val buffer = ByteArray(32_768)
                var entry = zipIn.nextEntry
                var totalBytes = 0L
                val MAX_BYTES = 500L * 1024 * 1024 // 500MB max uncompressed size
                var totalEntries = 0
                val MAX_ENTRIES = 25000

                while (entry != null) {
                    val name = entry.name
                    if (name.startsWith("__MACOSX") || 
                        name.contains("/__MACOSX/") || 
                        name.contains("/._") || 
                        name.startsWith("._") || 
                        name.endsWith("/.DS_Store") || 
                        name == ".DS_Store") {
                        zipIn.closeEntry()
                        entry = zipIn.nextEntry
                        continue
                    }

                    totalEntries++
                    if (totalEntries > MAX_ENTRIES) {
                        throw SecurityException("Zip bomb detected: exceeds max entries limit ($MAX_ENTRIES)")
                    }

                    val file = File(destDir, name)
                    val canonicalPath = file.canonicalPath

                    // Path traversal prevention
                    if (!canonicalPath.startsWith(destCanonicalPath + File.separator) &&
                        canonicalPath != destCanonicalPath
                    ) {
                        throw SecurityException("Zip traversal vulnerability detected: $name")
                    }

                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        BufferedOutputStream(FileOutputStream(file), buffer.size).use { bos ->
                            var count: Int
                            while (zipIn.read(buffer).also { count = it } != -1) {
                                totalBytes += count
                                if (totalBytes > MAX_BYTES) {
                                    throw SecurityException("Zip bomb detected: exceeds max uncompressed size ($MAX_BYTES bytes)")
                                }
                                bos.write(buffer, 0, count)
                            }
                            bos.flush()
                        }
                    }
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
        }

        /**
         * Activates extracted contents by moving them from the staging area to the final target dir.
         */
        internal fun activateRelease(sourceFolder: File, targetDir: File) {
            if (targetDir.exists()) {
                val tempOldDir = File(targetDir.parentFile, "${targetDir.name}_old_${System.currentTimeMillis()}")
                if (targetDir.renameTo(tempOldDir)) {
                    tempOldDir.deleteRecursively()
                } else {
                    targetDir.deleteRecursively()
                }
            }
            if (!sourceFolder.renameTo(targetDir)) {
                // Fallback for cross-file-system copying if renameTo fails
                targetDir.mkdirs()
                sourceFolder.copyRecursively(targetDir, overwrite = true)
                sourceFolder.deleteRecursively()
            }
        }
    }

    /**
     * Fetches a settings.json file from the given URL and returns the resolved `release_zip_url`.
     * Follows up to [MAX_REDIRECTS] redirects, blocking HTTPS-to-HTTP downgrades.
     *
     * Returns `null` if any network error or malformed payload occurs. This is a
     * blocking network call and must be run on a background thread.
     */
    fun fetchReleaseZipUrlFromSettings(settingsUrl: String = DEFAULT_SETTINGS_URL): String? {
        // Ensure the URL has a valid scheme prefix
        var currentUrl = 
            if (!settingsUrl.startsWith("http://", ignoreCase = true) && !settingsUrl.startsWith("https://", ignoreCase = true)) {
                "https://$settingsUrl"
            } else {
                settingsUrl
            }
            
        var redirects = 0

        while (redirects < MAX_REDIRECTS) {
            val url = try {
                URL(currentUrl)
            } catch (e: Exception) {
                Log.w(TAG, "Invalid settings URL: $currentUrl", e)
                return null
            }

            val connection = try {
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = false // Handled manually
                    setRequestProperty("User-Agent", "SampleBrand-Android/1.0")
                    setRequestProperty("Accept", "application/json")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Connection error fetching settings from $currentUrl: ${e.message}")
                return null
            }

            val responseCode = try {
                connection.responseCode
            } catch (e: Exception) {
                connection.disconnect()
                Log.w(TAG, "Error getting response code from $currentUrl: ${e.message}")
                return null
            }

            // Handle redirects
            if (responseCode in 300..399) {
                val newLocation = connection.getHeaderField("Location")
                connection.disconnect()

                if (newLocation.isNullOrEmpty()) {
                    Log.w(TAG, "Settings redirect with no Location header")
                    return null
                }

                if (currentUrl.startsWith("https://", ignoreCase = true) &&
                    newLocation.startsWith("http://", ignoreCase = true)
                ) {
                    Log.w(TAG, "Insecure HTTP redirect rejected for settings: $newLocation")
                    return null
                }

                // Location may be relative; one that cannot be resolved fails as an invalid URL on the next pass
                currentUrl = runCatching { URL(url, newLocation).toString() }.getOrDefault(newLocation)
                redirects++
                continue
            }

            if (responseCode !in 200..299) {
                Log.w(TAG, "HTTP $responseCode fetching settings from $currentUrl")
                connection.disconnect()
                return null
            }

            val body = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.w(TAG, "Error reading settings body from $currentUrl: ${e.message}")
                return null
            } finally {
                connection.disconnect()
            }

            return parseReleaseZipUrl(body, currentUrl)
        }

        Log.w(TAG, "Too many redirects fetching settings from $settingsUrl")
        return null
    }

    /**
     * Resolves the latest release_zip_url from settings.json, checks for updates,
     * downloads/extracts the bundle if needed, and calls onProgress with progress updates.
     */
    fun checkAndDownloadUpdate(
        settingsUrl: String = DEFAULT_SETTINGS_URL,
        onProgress: ((DownloadProgress) -> Unit)? = null
    ): Result<File?> {
        // Fetch the dynamic ZIP URL from settings.json
        val releaseZipUrl = fetchReleaseZipUrlFromSettings(settingsUrl)
            ?: return Result.failure(IllegalStateException("Could not resolve 'release_zip_url' from $settingsUrl"))

        // If the resolved zip URL has changed from what we last saved, we should download it immediately
        val lastUrl = bundleStorage.lastDownloadedUrl
        val hasChangedUrl = !lastUrl.isNullOrEmpty() && lastUrl != releaseZipUrl

        // Proceed to Last-Modified / ETag checks only if the URL hasn't changed
        val needsUpdate = if (hasChangedUrl) {
            true
        } else {
            checkForUpdate(releaseZipUrl)
        }

        if (!needsUpdate) {
            Log.d(TAG, "Release bundle is up to date: $releaseZipUrl")
            return Result.success(null)
        }

        Log.i(TAG, "New release detected at $releaseZipUrl. Downloading and extracting in background...")
        val downloadResult = downloadAndExtract(releaseZipUrl, forceDownload = true, onProgress = onProgress)
        return if (downloadResult.isSuccess) {
            Result.success(downloadResult.getOrNull())
        } else {
            Result.failure(downloadResult.exceptionOrNull() ?: Exception("Unknown error downloading update"))
        }
    }

    /**
     * Checks if a newer release bundle is available on the server by comparing
     * the Last-Modified timestamp and/or ETag with those of the local downloaded bundle.
     * Follows up to [MAX_REDIRECTS] redirects, blocking HTTPS-to-HTTP downgrades.
     * This is a blocking network call and must be run on a background thread.
     */
    fun checkForUpdate(urlString: String): Boolean {
        var currentUrl = urlString
        var redirects = 0

        while (redirects < MAX_REDIRECTS) {
            val url = URL(currentUrl)
            val connection = try {
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "SampleBrand-Android/1.0")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Connection error during update check: ${e.message}")
                return false
            }

            val responseCode = try {
                connection.responseCode
            } catch (e: Exception) {
                connection.disconnect()
                return false
            }

            // Handle redirects
            if (responseCode in 300..399) {
                val newLocation = connection.getHeaderField("Location")
                if (newLocation.isNullOrEmpty()) {
                    connection.disconnect()
                    return false
                }

                if (currentUrl.startsWith("https://", ignoreCase = true) &&
                    newLocation.startsWith("http://", ignoreCase = true)
                ) {
                    Log.w(TAG, "Insecure HTTP redirect rejected: $newLocation")
                    connection.disconnect()
                    return false
                }

                currentUrl = URL(url, newLocation).toString() // Location may be relative
                redirects++
                connection.disconnect()
                continue
            }

            if (responseCode !in 200..299) {
                Log.w(TAG, "HEAD request returned unexpected HTTP $responseCode for $urlString")
                connection.disconnect()
                return false
            }

            val remoteLastModified = connection.lastModified
            val remoteETag = connection.getHeaderField("ETag")?.trim(*charArrayOf())
            connection.disconnect()

            val localLastDownloaded = bundleStorage.lastDownloadedTimestamp
            val localETag = bundleStorage.lastETag

            Log.d(TAG, "Update check - remoteLastModified: $remoteLastModified, localTimestamp: $localLastDownloaded, remoteETag: $remoteETag, localETag: $localETag")
            return isNewerRelease(remoteLastModified, remoteETag, localLastDownloaded, localETag)
        }

        return false
    }

    /**
     * Downloads the zip from [urlString] and extracts it into the bundle directory.
     * Follows up to [MAX_REDIRECTS] redirects, blocking HTTPS-to-HTTP downgrades.
     * Validates bundle structure and extracts to a staging directory before activation.
     */
    fun downloadAndExtract(
        urlString: String,
        forceDownload: Boolean = false,
        onProgress: ((DownloadProgress) -> Unit)? = null
    ): Result<File> {
        val targetReleaseDir = bundleStorage.releaseDir
        
        if (!forceDownload && bundleStorage.hasReleaseBundle()) {
            Log.i(TAG, "Release bundle already present at ${targetReleaseDir.absolutePath}. Skipping download.")
            return Result.success(targetReleaseDir)
        }

        Log.i(TAG, "Starting bundle download (forceDownload=$forceDownload) from: $urlString")
        
        // Cleanup stale temp files from prior runs / crashes before downloading. 
        bundleStorage.cleanLeftoverTempFiles() 
        
        val tempZipFile = bundleStorage.createTempDownloadFile()
        val stagingDir  = bundleStorage.createStagingDir()            // staging area

        try {
            // Step 1: Download the zip file and track Last-Modified header
            val metadata = downloadFile(urlString, tempZipFile, onProgress)
            
            // Step 2: Extract into staging area safely
            onProgress?.invoke(DownloadProgress.Extracting())
            extractZipSafely(tempZipFile, stagingDir)

            // Verify 'release/index.html' exists to determine the release bundle root.
            val stagingReleaseFolder = File(stagingDir, "release")
            val releaseIndexFile     = File(stagingReleaseFolder, "index.html")
            val sourceFolder = when {
                stagingReleaseFolder.isDirectory && releaseIndexFile.exists() -> stagingReleaseFolder
                File(stagingDir, "index.html").exists()                      -> stagingDir
                else -> throw IllegalStateException(
                    "Invalid bundle: 'index.html' not found in extracted files"
                )
            }

            // Step 3: Finalize by swapping in the new release directory
            onProgress?.invoke(DownloadProgress.Finalizing())
            activateRelease(sourceFolder, targetReleaseDir)

            // Cleanup
            tempZipFile.delete()
            stagingDir.deleteRecursively()          // also covers the embedded release/ subdirectory

            if (bundleStorage.hasReleaseBundle()) {
                // Fallback to current system time if Last-Modified was completely omitted
                val timestampToSave = if (metadata.lastModified > 0L) metadata.lastModified else System.currentTimeMillis()
                bundleStorage.lastDownloadedTimestamp = timestampToSave
                if (metadata.eTag != null) {
                    bundleStorage.lastETag = metadata.eTag
                }
                bundleStorage.lastDownloadedUrl = urlString
                Log.i(TAG, "Successfully extracted and activated release bundle at: ${targetReleaseDir.absolutePath} (timestamp: $timestampToSave)")
                return Result.success(targetReleaseDir)
            } else {
                return Result.failure(IllegalStateException("Failed to activate release bundle at: ${targetReleaseDir.absolutePath}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading/extracting release bundle from $urlString", e)
            tempZipFile.delete()
            stagingDir.deleteRecursively()
            return Result.failure(e)
        }
    }

    /**
     * General purpose HTTP download helper.
     * Follows up to [MAX_REDIRECTS] redirects, blocking HTTPS-to-HTTP downgrades.
     * Parses and returns `Last-Modified` timestamp and `ETag` header values if present.
     */
    private fun downloadFile(
        urlString: String, 
        destFile: File, 
        onProgress: ((DownloadProgress) -> Unit)? = null
    ): DownloadMetadata {
        var currentUrl = urlString
        var redirects = 0

        onProgress?.invoke(DownloadProgress.Connecting())

        while (redirects < MAX_REDIRECTS) {
            val url = URL(currentUrl)
            val connection = try {
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "SampleBrand-Android/1.0")
                    setRequestProperty("Accept-Encoding", "identity")
                }
            } catch (e: Exception) {
                throw NoConnectivityException(urlString, e)
            }

            val responseCode = try {
                connection.responseCode
            } catch (e: Exception) {
                connection.disconnect()
                throw NoConnectivityException(urlString, e)
            }

            // Handle 3xx redirects
            if (responseCode in 300..399) {
                val newLocation = connection.getHeaderField("Location")
                if (newLocation.isNullOrEmpty()) {
                    connection.disconnect()
                    throw IllegalStateException("Received redirect response $responseCode with no Location header")
                }

                // Reject HTTPS downgrade for security
                if (currentUrl.startsWith("https://", ignoreCase = true) &&
                    newLocation.startsWith("http://", ignoreCase = true)
                ) {
                    connection.disconnect()
                    throw SecurityException("Insecure HTTP redirect from HTTPS rejected: $newLocation")
                }

                currentUrl = URL(url, newLocation).toString() // Location may be relative
                redirects++
                connection.disconnect()
                continue
            }

            // Handle 404, 410, or other errors
            when (responseCode) {
                404, 410 -> {
                    connection.disconnect()
                    throw BundleNotFoundException(responseCode, urlString)
                }
                !in 200..299 -> {
                    connection.disconnect()
                    throw IllegalStateException("HTTP error $responseCode while downloading $urlString")
                }
            }

            // Parse Last-Modified and ETag headers
            val serverLastModified = connection.lastModified
            val serverETag = connection.getHeaderField("ETag")?.trim(*charArrayOf())

            // Download the body to the target file with progress tracking
            val contentLength = connection.contentLengthLong
            onProgress?.invoke(DownloadProgress.Downloading(0L, contentLength, if (contentLength > 0) 0 else null))

            try {
                connection.inputStream.use { inputStream ->
                    destFile.outputStream().use { outputStream ->
                        val buffer = ByteArray(32_768)
                        var count: Int
                        var totalRead = 0L
                        var lastUpdateMs = 0L

                        while (inputStream.read(buffer).also { count = it } != -1) {
                            outputStream.write(buffer, 0, count)
                            totalRead += count

                            val currentMs = System.currentTimeMillis()
                            // Throttle progress updates to one every 50ms, plus one when the full length is read
                            if (currentMs - lastUpdateMs > 50 || (contentLength > 0 && totalRead == contentLength)) {
                                lastUpdateMs = currentMs
                                val percent = if (contentLength > 0) ((totalRead * 100) / contentLength).toInt().coerceIn(0, 100) else null
                                onProgress?.invoke(DownloadProgress.Downloading(totalRead, contentLength, percent))
                            }
                        }
                        outputStream.flush()
                        // Final progress update
                        onProgress?.invoke(DownloadProgress.Downloading(totalRead, contentLength, if (contentLength > 0) 100 else null))
                    }
                }
            } catch (e: Exception) {
                connection.disconnect()
                throw NoConnectivityException(urlString, e)
            }

            connection.disconnect()
            return DownloadMetadata(serverLastModified, serverETag)
        }

        throw IllegalStateException("Too many redirects ($redirects) while downloading $urlString")
    }

    /**
     * Internal helper holding metadata parsed from the HTTP response headers.
     */
    private data class DownloadMetadata(
        val lastModified: Long,
        val eTag: String?
    )

}
