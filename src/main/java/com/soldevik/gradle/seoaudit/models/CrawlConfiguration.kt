/*
 * Holds one website crawl's settings as an immutable, serializable value.
 */
package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * Only websiteUrl is required; every other field has a default, such as 200 pages, depth 5 and
 * concurrency 4.
 */
data class CrawlConfiguration(
    val websiteUrl: String,
    val maxPages: Int = 200,
    val maxDepth: Int = 5,
    val concurrency: Int = 4,
    val requestTimeoutSeconds: Int = 15,
    val delayBetweenRequestsMillis: Long = 250,
    val respectRobotsTxt: Boolean = true,
    val followRedirects: Boolean = true,
    val userAgent: String = "AuditBot/1.0 (+https://audit-crawler.example/)",
    val allowlistPatterns: List<String> = emptyList(),
    val denylistPatterns: List<String> = emptyList()
) : Serializable
