/*
 * Flags slow or oversized HTML responses, poorly shaped URLs and malformed hreflang link tags for
 * one crawled page, each group under its own RulesConfig switch. The performance and URL checks
 * use only CrawledPage fields, so they run even when document is null. Only the hreflang check
 * reads the jsoup Document. Findings accumulate in one list in check order, the whole list is
 * returned, and nothing is kept between calls.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import java.net.URI
import org.jsoup.nodes.Document

class TechnicalSignalsAndUrlRules : SeoAuditRule {
    override val ruleId: String = "RULE_TECH_URL"
    override val ruleName: String = "Technical Performance Signals, International & URL Quality"

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()

        // 1. Technical Performance Signals
        if (config.checkPerformanceSignals.get()) {
            // The comparison is strictly greater: 2000 ms passes and 2001 ms is flagged MEDIUM.
            // The measured value appears in both the explanation and the evidence.
            if (page.responseTimeMs > 2000) {
                findings.add(
                    AuditFinding(
                        ruleId = "PERF_SLOW_RESPONSE",
                        ruleName = "Slow HTML Response Time",
                        category = RuleCategory.TECHNICAL_PERFORMANCE,
                        severity = IssueSeverity.MEDIUM,
                        affectedUrl = page.url,
                        explanation = "HTML response time was ${page.responseTimeMs}ms, exceeding the 2000ms threshold.",
                        evidence = "${page.responseTimeMs} ms",
                        recommendedFix = "Optimize server-side rendering, enable bytecode caching, or review CDN edge caching."
                    )
                )
            }

            // Check if the HTML document is excessively big (over 2 MB)
            if (page.byteSize > 2 * 1024 * 1024) {
                // The limit is 2 × 1024 × 1024 = 2,097,152 bytes. The KB figure is truncated, so
                // 3,000,000 bytes reports as 2929 KB.
                findings.add(
                    AuditFinding(
                        ruleId = "PERF_LARGE_HTML",
                        ruleName = "Large HTML Document Size",
                        category = RuleCategory.TECHNICAL_PERFORMANCE,
                        severity = IssueSeverity.LOW,
                        affectedUrl = page.url,
                        explanation = "Downloaded HTML document size is ${(page.byteSize / 1024.0).toInt()} KB.",
                        evidence = "${page.byteSize} bytes",
                        recommendedFix = "Minify HTML and avoid excessive inlined base64 scripts or images in the DOM."
                    )
                )
            }
        }

        // 2. URL Quality Rules
        if (config.checkUrlQuality.get()) {
            // All three URL checks share this try. A URL that URI.create rejects, for example one
            // containing a space, yields none of them, not even the length check, which does not
            // need the parsed URI.
            try {
                val uri = URI.create(page.url)
                // Opaque URIs such as mailto: have no path and return null. The empty default lets
                // the uppercase check simply pass.
                val pathSegment = uri.path ?: ""
                // The query from URI is decoded, while the length check below measures the raw URL
                // string with its encoded characters included.
                val query = uri.query

                // Length check
                if (page.url.length > 120) {
                    findings.add(
                        AuditFinding(
                            ruleId = "URL_LENGTH_EXCESSIVE",
                            ruleName = "Long URL Pattern",
                            category = RuleCategory.URL_QUALITY,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "URL length is ${page.url.length} characters (exceeds 120 characters).",
                            evidence = page.url,
                            recommendedFix = "Keep URLs concise, readable, and structured hierarchically."
                        )
                    )
                }

                // Uppercase characters check
                if (pathSegment.any { it.isUpperCase() }) {
                    // Only the path is scanned, so uppercase letters in the host or query are not
                    // reported. The evidence is the decoded path.
                    findings.add(
                        AuditFinding(
                            ruleId = "URL_UPPERCASE_CHARACTERS",
                            ruleName = "Uppercase Characters in URL Path",
                            category = RuleCategory.URL_QUALITY,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "URL contains uppercase letters which can create duplicate content issues on case-sensitive servers.",
                            evidence = pathSegment,
                            recommendedFix = "Use lowercase characters for URL paths."
                        )
                    )
                }

                // Query string with more than three parameters
                if (!query.isNullOrEmpty() && query.split("&").size > 3) {
                    // Kotlin split keeps empty pieces, so stray ampersands count. "a=1&&b=2&"
                    // splits into four parts and is flagged, while "a=1&b=2&c=3", with three
                    // parts, passes.
                    findings.add(
                        AuditFinding(
                            ruleId = "URL_QUERY_COMPLEX",
                            ruleName = "Complex Query String",
                            category = RuleCategory.URL_QUALITY,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "URL has ${query.split("&").size} query parameters.",
                            evidence = query,
                            recommendedFix = "Review canonical tags or clean URL rewrite rules."
                        )
                    )
                }
            } catch (e: Exception) {
                // Ignore malformed URLs for quality rules
            }
        }

        // Only the hreflang check needs markup, so it alone is skipped when the page was not
        // parsed.
        if (document != null) {
            // 3. International & Mobile
            if (config.checkHreflang.get()) {
                // The [hreflang] selector matches tags where the attribute exists even if its
                // value is empty, which lets the blank check below see them.
                val alternateLinks = document.select("link[rel=alternate][hreflang]")
                for (linkTag in alternateLinks) {
                    val langCode = linkTag.attr("hreflang").trim()
                    val href = linkTag.attr("href").trim()
                    // Values are trimmed first, so a whitespace-only value counts as empty. Each
                    // bad tag gets its own finding, so three bad tags give three findings.
                    if (langCode.isEmpty() || href.isEmpty()) {
                        findings.add(
                            AuditFinding(
                                ruleId = "HREFLANG_INVALID_SYNTAX",
                                ruleName = "Malformed Hreflang Annotation",
                                category = RuleCategory.INTERNATIONAL_MOBILE,
                                severity = IssueSeverity.MEDIUM,
                                affectedUrl = page.url,
                                explanation = "Hreflang link tag is missing a valid hreflang attribute or href.",
                                evidence = linkTag.outerHtml(),
                                recommendedFix = "Ensure hreflang follows ISO 639-1 language and optional ISO 3166-1 Alpha 2 region (e.g. 'en-US' or 'x-default')."
                            )
                        )
                    }
                }
            }
        }

        // The list is empty when every enabled check passed or all switches are off.
        return findings
    }
}
