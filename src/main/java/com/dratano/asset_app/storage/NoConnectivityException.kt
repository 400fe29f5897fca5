package com.dratano.asset_app.storage

/**
 * The server at [urlString] could not be reached.
 */
class NoConnectivityException(val urlString: String, cause: Throwable) :
    Exception("No internet connectivity to reach $urlString", cause)
