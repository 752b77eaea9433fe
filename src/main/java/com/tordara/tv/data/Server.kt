package com.tordara.tv.data

import java.net.URI

/**
 * Sends a fixed endpoint to the origin named by the JVM system property `tordara.server`
 * (e.g. http://127.0.0.1:8080), keeping its path and query. Unset, the URL stays as it is.
 */
internal fun endpoint(url: String): String {
    val origin = System.getProperty("tordara.server")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
    val uri = URI(url)
    return origin + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
}
