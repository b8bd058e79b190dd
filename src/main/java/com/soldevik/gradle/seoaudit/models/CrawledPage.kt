package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * Represents a crawled page with its content
 */
data class CrawledPage(
    val url: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val html: String,
    val responseTimeMs: Long,
    val byteSize: Long,
    val depth: Int,
    /** The address the response came from, after any redirects */
    val finalUrl: String = url,
    val parentUrl: String? = null,
    val error: String? = null
) : Serializable
