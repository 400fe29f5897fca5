package com.dratano.asset_app.storage

/**
 * The bundle at [urlString] could not be found, or its support has ended.
 */
class BundleNotFoundException(val statusCode: Int, val urlString: String) :
    Exception("Bundle not found or support ended (HTTP $statusCode) at $urlString")
