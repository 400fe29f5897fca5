package com.dratano.asset_app.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

object ExternalLinkHandler {

    private const val TAG = "ExternalLinkHandler"

    // WhatsApp package identifiers
    const val PACKAGE_WHATSAPP = "com.whatsapp"
    const val PACKAGE_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

    // Payment / wallet custom schemes handed to the installed app
    private val PAYMENT_SCHEMES = setOf(
        "",
        "paytmmp",
        "phonepe",
        "",
        "bhim",
        "credpay",
        "cred",
        ""
    )

    /**
     * Returns true if the URL should stay inside the WebView.
     *
     * Blank URLs, pseudo-schemes (about:, javascript:, data:, blob:) and URLs without
     * a scheme are internal. Otherwise only http/https URLs whose host is empty,
     * localhost or the app-assets host are internal; everything else is external.
     */
    fun isInternalUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return true

        val lowerUrl = url.trim().lowercase(Locale.ROOT)

        // 1. Process built-in internal pseudo-schemes (Android Asset Loader and JS sanitizers)
        if (lowerUrl.startsWith("about:") || 
            lowerUrl.startsWith("javascript:") || 
            lowerUrl.startsWith("data:") || 
            lowerUrl.startsWith("blob:")) {
            return true
        }

        // All other must be standard URIs with a colon separator to parse safely
        val colonIdx = url.trim().indexOf(':')
        if (colonIdx == -1) return true

        val scheme = url.trim().substring(0, colonIdx).lowercase(Locale.ROOT)

        // 2. Strict Enforcement: Only http or https are allowed as internal links
        if (scheme != "http" && scheme != "https") {
            return false
        }

        val afterScheme = url.trim().substring(colonIdx + 1)
        // Strip optional leading slashes if they are authority slashes
        val afterSlashes = afterScheme.removePrefix("//")

        // Isolate the host component, cutting off paths, query strings, fragments and user info
        val hostAndPort = afterSlashes
            .substringBefore('/')
            .substringBefore('\\') // browsers read a backslash in http(s) URLs as a slash
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')

        val host = if (hostAndPort.startsWith('[')) {
            // IPv6 literal: take the address between the brackets
            hostAndPort.substringAfter('[').substringBefore(']').lowercase(Locale.ROOT)
        } else {
            // Cut off any port suffix (e.g. :8080)
            hostAndPort.substringBefore(':').lowercase(Locale.ROOT)
        }

        // 3. Verify hostname is empty, localhost or the app-assets host
        return host == "" ||                 // empty host is internal relative routing
                host == "localhost" ||       // localhost development
                host == "appassets.androidplatform.net"
    }

    /**
     * Opens the given URL in the appropriate external handler:
     *
     * intent:         → parse intent URI, launch activity, fall back to browser or Play Store
     * WhatsApp links  → installed WhatsApp app, otherwise external browser
     * payment schemes → launch installed app or show a toast
     * dial / mailto / sms → system ACTION_DIAL / ACTION_SENDTO
     * http / https    → external browser
     * everything else → ACTION_VIEW for the custom scheme
     *
     * @return true if intent was launched successfully
     */
    fun openUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        val trimmed = url.trim()
        val colonIdx = trimmed.indexOf(':')
        val scheme = if (colonIdx != -1) trimmed.substring(0, colonIdx).lowercase(Locale.ROOT) else ""

        return when {
            // ─── Intent scheme → parse and launch dynamically ─────────────
            scheme == "intent" -> handleIntentUri(context, trimmed)

            // ─── WhatsApp ───────────────────────────────────────────────
            isWhatsAppUrl(trimmed) -> handleWhatsApp(context, trimmed)

            // ─── Payment ────────────────────────────────────────────────
            scheme == "" -> handleUpiPayment(context, trimmed)

            scheme in PAYMENT_SCHEMES -> handlePaymentScheme(context, trimmed, scheme)

            // ─── Dial / Email ───────────────────────────────────────────
            scheme == "" -> launchSystemIntent(
                context,
                Intent(Intent.ACTION_DIAL, Uri.parse(trimmed))
            )

            scheme == "mailto" -> launchSystemIntent(
                context,
                Intent(Intent.ACTION_SENDTO, Uri.parse(trimmed))
            )

            scheme == "sms" || scheme == "smsto" -> launchSystemIntent(
                context,
                Intent(Intent.ACTION_SENDTO, Uri.parse(trimmed))
            )

            // ─── HTTP(S) to external domains ───────────────────────────────
            scheme == "http" || scheme == "https" -> {
                val httpUri = Uri.parse(trimmed)
                openInExternalBrowser(context, httpUri)
            }

            // ─── Catch-all custom schemes ───────────────────────────────────
            else -> {
                val customUri = Uri.parse(trimmed)
                launchCustomScheme(context, customUri)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  WhatsApp helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns true if [url] is any recognised WhatsApp URL format.
     */
    fun isWhatsAppUrl(url: String): Boolean {
        val lowerUrl = url.trim().lowercase(Locale.ROOT)

        // 1. whatsapp:// scheme
        if (lowerUrl.startsWith("whatsapp://")) return true

        // 2. Parse and extract host name safely
        val colonIdx = lowerUrl.indexOf(':')
        if (colonIdx == -1) return false

        val afterScheme = lowerUrl.substring(colonIdx + 1)
        val afterSlashes = afterScheme.removePrefix("//")

        val host = afterSlashes
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringBefore(':') // exclude optional port

        return when (host) {
            "",
            "api.whatsapp.com",
            "chat.whatsapp.com" -> true

            else -> host.endsWith(".whatsapp.com")
        }
    }

    private fun handleWhatsApp(context: Context, rawUrl: String): Boolean {
        val installedPkg = getInstalledWhatsAppPackage(context)
        if (installedPkg != null) {
            try {
                // Convert a web link to the whatsapp:// scheme when possible
                val appUriString = if (rawUrl.startsWith("whatsapp://", ignoreCase = true)) {
                    rawUrl
                } else {
                    convertWhatsAppWebToScheme(rawUrl) ?: rawUrl
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appUriString))
                intent.setPackage(installedPkg)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Failed to open in WhatsApp app ($installedPkg), falling back to browser", e)
            }
        }

        // Fallback to the web URL in the external browser
        val webUrl = if (rawUrl.startsWith("whatsapp://", ignoreCase = true)) {
            convertWhatsAppSchemeToWebUrl(rawUrl)
        } else {
            rawUrl
        }

        val webUri = Uri.parse(webUrl)
        return openInExternalBrowser(context, webUri)
    }

    /**
     * Converts a web WhatsApp link to the whatsapp://send scheme.
     * Returns null for hosts that are not handled.
     */
    fun convertWhatsAppWebToScheme(url: String): String? {
        val lowerUrl = url.trim().lowercase(Locale.ROOT)
        val colonIdx = lowerUrl.indexOf(':')
        if (colonIdx == -1) return null

        val rawUrl = url.trim()
        val afterScheme = rawUrl.substring(colonIdx + 1).removePrefix("//")

        val host = afterScheme
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringBefore(':')
            .lowercase(Locale.ROOT)

        val queryString = if (afterScheme.contains('?')) {
            afterScheme.substringAfter('?').substringBefore('#')
        } else {
            ""
        }

        val params = parseQueryParams(queryString)

        return when (host) {
            "", "api.whatsapp.com" -> {
                val phoneNum = if (host == "") {
                    val pathSegment = afterScheme.substringAfter('/')
                        .substringBefore('?')
                        .substringBefore('#')
                        .trim(*charArrayOf())
                    pathSegment.replace(Regex("[^0-9+]"), "")
                } else {
                    params["phone"]?.replace(Regex("[^0-9+]"), "") ?: ""
                }
                val text = params["text"]
                buildWhatsAppSchemeUrl(phoneNum, text)
            }

            else -> null
        }
    }

    /**
     * Converts a whatsapp://send?phone=NUM&text=MSG scheme back
     * to the equivalent https://api.whatsapp.com/send?phone=NUM&text=MSG web URL.
     */
    fun convertWhatsAppSchemeToWebUrl(url: String): String {
        val queryString = if (url.contains('?')) url.substringAfter('?').substringBefore('#') else ""
        val params = parseQueryParams(queryString)
        val phone = params["phone"]
        val text = params["text"]

        val queryParts = mutableListOf<String>()
        if (!phone.isNullOrBlank()) queryParts.add("phone=${encodeParam(phone)}")
        if (!text.isNullOrBlank()) queryParts.add("text=${encodeParam(text)}")

        return if (queryParts.isNotEmpty()) {
            "https://api.whatsapp.com/send?${queryParts.joinToString("&")}"
        } else {
            "https://api.whatsapp.com/send"
        }
    }

    private fun buildWhatsAppSchemeUrl(phone: String, text: String?): String {
        val queryParts = mutableListOf<String>()
        if (phone.isNotEmpty()) queryParts.add("phone=${encodeParam(phone)}")
        if (!text.isNullOrBlank()) queryParts.add("text=${encodeParam(text)}")

        return if (queryParts.isNotEmpty()) {
            "whatsapp://send?${queryParts.joinToString("&")}"
        } else {
            "whatsapp://send"
        }
    }

    private fun encodeParam(value: String): String {
        return try {
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        } catch (e: Exception) {
            value
        }
    }

    private fun parseQueryParams(queryString: String): Map<String, String> {
        if (queryString.isBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        queryString.split(*charArrayOf()).forEach { pair ->
            val parts = pair.split(*charArrayOf(), limit = 2)
            if (parts.isNotEmpty()) {
                val key = parts[0].trim()
                val value = if (parts.size > 1) {
                    try {
                        URLDecoder.decode(parts[1], "UTF-8")
                    } catch (e: Exception) {
                        parts[1]
                    }
                } else ""
                if (key.isNotEmpty()) {
                    result[key] = value
                }
            }
        }
        return result
    }

    /**
     * Returns the package name of any installed WhatsApp client (regular or Business),
     * or null if neither is installed.
     */
    fun getInstalledWhatsAppPackage(context: Context): String? {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(PACKAGE_WHATSAPP, 0)
            PACKAGE_WHATSAPP
        } catch (_: PackageManager.NameNotFoundException) {
            try {
                pm.getPackageInfo(PACKAGE_WHATSAPP_BUSINESS, 0)
                PACKAGE_WHATSAPP_BUSINESS
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Payment helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Hands the payment link to the system so an installed UPI app can handle it.
     * Shows a toast if no app is found.
     */
    private fun handleUpiPayment(context: Context, rawUrl: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No UPI app found on device", e)
            showToast(context, "No UPI app found on this device to complete payment")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error opening UPI intent", e)
            showToast(context, "Unable to open UPI payment")
            false
        }
    }

    /**
     * Launches the installed wallet / payment app directly via its custom scheme.
     * Shows a toast if the app is not found on the device.
     */
    private fun handlePaymentScheme(context: Context, rawUrl: String, scheme: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "App for payment scheme '$scheme' not installed", e)
            showToast(context, "Payment app not installed on device")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error opening payment scheme: $scheme", e)
            false
        }
    }

    /**
     * Parses and launches an intent URI.
     * Handles:
     * 1. Android App Intents (intent://...#Intent;scheme=...;package=...;end)
     * 2. Browser Intent Fallbacks (S.browser_fallback_url=...)
     * 3. Play Store fallbacks when package is missing.
     */
    private fun handleIntentUri(context: Context, rawUrl: String): Boolean {
        try {
            val intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Drop URI permission grants so the page cannot hand this app's content to another app
            intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = null // Clear component to allow resolving any app
            intent.selector = null  // Clear selector so it cannot bypass the browsable category
            try {
                context.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "Activity not found for intent URI, checking fallback", e)
                
                // 1. Check S.browser_fallback_url
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (!fallbackUrl.isNullOrBlank()) {
                    val fallbackUri = Uri.parse(fallbackUrl)
                    return openInExternalBrowser(context, fallbackUri)
                }

                // 2. Check if there is a package specified, and if so, redirect to Play Store
                val pkg = intent.getPackage()
                if (!pkg.isNullOrBlank()) {
                    return openPlayStore(context, pkg)
                }

                // 3. Fallback failure toast
                showToast(context, "No application available to handle this request")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing intent URI: $rawUrl", e)
            return false
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  General helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun launchSystemIntent(context: Context, intent: Intent): Boolean {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No application found for system intent: ${intent.action}", e)
            showToast(context, "No application found to handle this action")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error launching system intent", e)
            false
        }
    }

    private fun launchCustomScheme(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app found for custom scheme: ${uri.scheme}", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error launching custom scheme", e)
            false
        }
    }

    fun openInExternalBrowser(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No web browser found to open link: $uri", e)
            showToast(context, "No web browser found to open link")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error opening link in browser: $uri", e)
            false
        }
    }

    private fun openPlayStore(context: Context, packageName: String): Boolean {
        val playStoreUri = Uri.parse("market://details?id=$packageName")
        val playStoreIntent = Intent(Intent.ACTION_VIEW, playStoreUri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(playStoreIntent)
            true
        } catch (e: ActivityNotFoundException) {
            // Fallback to webpage version of Play Store
            val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            openInExternalBrowser(context, webUri)
        }
    }

    private fun showToast(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                // Toast failures are ignored
            }
        }
    }
}
