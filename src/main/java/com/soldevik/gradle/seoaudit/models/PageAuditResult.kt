/*
 * Holds one page's audit outcome: response status, timing, size, crawl depth, metadata, link and
 * image counts, plus its findings.
 */
package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * Only url and statusCode are required; other fields default to null, zero, an empty list or, for
 * isIndexable, true.
 */
data class PageAuditResult(
    val url: String,
    val statusCode: Int,
    val contentType: String? = null,
    val responseTimeMs: Long = 0,
    val htmlSizeKb: Double = 0.0,
    val depth: Int = 0,
    val title: String? = null,
    val metaDescription: String? = null,
    val canonicalUrl: String? = null,
    val isIndexable: Boolean = true,
    val internalLinksCount: Int = 0,
    val externalLinksCount: Int = 0,
    val imagesCount: Int = 0,
    val findings: List<AuditFinding> = emptyList()
) : Serializable
