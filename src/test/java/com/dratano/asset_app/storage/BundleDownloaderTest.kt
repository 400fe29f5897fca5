package com.dratano.asset_app.storage

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BundleDownloaderTest {

    private class Page(val status: Int, val body: ByteArray, val headers: Map<String, String>)

    private val pages = ConcurrentHashMap<String, Page>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path] ?: Page(404, ByteArray(0), emptyMap())
            page.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val length = if (exchange.requestMethod == "HEAD" || page.body.isEmpty()) -1L else page.body.size.toLong()
            exchange.sendResponseHeaders(page.status, length)
            if (length > 0) exchange.responseBody.write(page.body)
            exchange.close()
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val settingsUrl = "$origin/settings.json"

    private val context = RuntimeEnvironment.getApplication()
    private val storage = BundleStorage(context)
    private val downloader = BundleDownloader(context, storage)
    private val releaseIndex = File(context.filesDir, "release/index.html")

    @After
    fun stopServer() = server.stop(0)

    private fun serve(path: String, body: ByteArray, status: Int = 200, headers: Map<String, String> = emptyMap()) {
        pages[path] = Page(status, body, headers)
    }

    private fun settingsName(zipUrl: String) = serve("/settings.json", """{"release_zip_url": "$zipUrl"}""".toByteArray())

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }.toByteArray()

    private fun update() = downloader.checkAndDownloadUpdate(settingsUrl)

    @Test
    fun downloadsAndActivatesANewBundleOnce() {
        settingsName("$origin/bundle.zip")
        serve(
            "/bundle.zip", zip("index.html" to "<h1>v1</h1>", "logo.png" to "png"),
            headers = mapOf("Last-Modified" to "Wed, 01 Jul 2026 10:00:00 GMT", "ETag" to "v1")
        )
        val progress = mutableListOf<String>()
        val first = downloader.checkAndDownloadUpdate(settingsUrl) { progress += it.javaClass.simpleName }

        assertEquals(releaseIndex.parentFile, first.getOrThrow())
        assertEquals("<h1>v1</h1>", releaseIndex.readText())
        assertEquals(listOf("Connecting", "Downloading", "Extracting", "Finalizing"), progress.distinct())
        assertEquals(1782900000000L, storage.lastDownloadedTimestamp)
        assertNotNull(storage.lastETag)
        assertEquals("$origin/bundle.zip", storage.lastDownloadedUrl)

        val second = update()
        assertTrue(second.isSuccess)
        assertNull(second.getOrNull())
    }

    @Test
    fun followsRedirectsAndRelativeUrlsToABundleUnderRelease() {
        serve("/old-settings.json", ByteArray(0), 302, mapOf("Location" to "/settings.json"))
        settingsName("/bundles/latest.zip")
        serve("/bundles/latest.zip", ByteArray(0), 302, mapOf("Location" to "v2.zip"))
        serve("/bundles/v2.zip", zip("release/index.html" to "<h1>v2</h1>"), headers = mapOf("ETag" to "v2"))

        downloader.checkAndDownloadUpdate("$origin/old-settings.json").getOrThrow()
        assertEquals("<h1>v2</h1>", releaseIndex.readText())
        assertEquals("$origin/bundles/latest.zip", storage.lastDownloadedUrl)

        // The next check follows the same relative redirect to a newer bundle
        serve("/bundles/latest.zip", ByteArray(0), 302, mapOf("Location" to "v3.zip"))
        serve("/bundles/v3.zip", zip("index.html" to "<h1>v3</h1>"), headers = mapOf("ETag" to "v3"))
        update().getOrThrow()
        assertEquals("<h1>v3</h1>", releaseIndex.readText())
    }

    @Test
    fun failedUpdatesKeepTheCurrentRelease() {
        settingsName("$origin/bundle.zip")
        serve("/bundle.zip", zip("index.html" to "v1"), headers = mapOf("ETag" to "v1"))
        update().getOrThrow()

        fun failure(zipUrl: String): Throwable {
            settingsName(zipUrl)
            return update().exceptionOrNull()!!
        }
        for (status in listOf(404, 410)) {
            serve("/gone.zip", ByteArray(0), status)
            assertTrue(failure("$origin/gone.zip") is BundleNotFoundException)
        }
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertTrue(failure("http://127.0.0.1:$closedPort/bundle.zip") is NoConnectivityException)

        serve("/escape.zip", zip("index.html" to "v2", "../escaped.txt" to "x"))
        assertTrue(failure("$origin/escape.zip") is SecurityException)
        assertFalse(File(context.filesDir, "escaped.txt").exists())

        serve("/no-index.zip", zip("readme.txt" to "v2"))
        assertTrue(failure("$origin/no-index.zip").message!!.contains("index.html"))

        serve("/settings.json", """{"zip": "$origin/bundle.zip"}""".toByteArray())
        assertTrue(update().exceptionOrNull()!!.message!!.contains("release_zip_url"))

        assertEquals("v1", releaseIndex.readText())
    }

    @Test
    fun newerReleaseRules() {
        // remote Last-Modified, remote ETag, local timestamp, local ETag -> newer?
        val cases = listOf(
            listOf(200L, "a", 100L, "a", true), listOf(100L, "b", 200L, "a", false),
            listOf(0L, "b", 0L, "a", true), listOf(0L, "a", 100L, "a", false),
            listOf(0L, "a", 0L, null, true),
            listOf(100L, null, 0L, null, true), listOf(0L, null, 0L, null, false), listOf(100L, null, 200L, "a", false)
        )
        for (case in cases) {
            val (remoteTime, remoteTag, localTime, localTag, newer) = case
            assertEquals(case.toString(), newer, BundleDownloader.isNewerRelease(remoteTime as Long, remoteTag as String?, localTime as Long, localTag as String?))
        }
    }
}
