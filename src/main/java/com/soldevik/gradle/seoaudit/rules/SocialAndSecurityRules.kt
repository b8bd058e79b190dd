/*
 * Produces security and social-sharing findings for one crawled page, each as an AuditFinding
 * added to one list that is returned in the order the checks run. The header checks read only
 * page.url and page.headers, and they run whenever checkSecurityHeaders is on, even with no parsed
 * document. The Open Graph and Twitter checks need both a non-null jsoup Document and
 * checkOpenGraph. Each check adds at most one finding, and the HTTP and HSTS findings exclude each
 * other, so a page yields at most six.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document

/**
 * Holds only its two constant ids, so one instance can evaluate any number of pages.
 */
class SocialAndSecurityRules : SeoAuditRule {
    override val ruleId: String = "RULE_SOCIAL_SECURITY"
    override val ruleName: String = "Open Graph, Social Cards & Security Signals"

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()

        // 1. Security & HTTP Headers
        if (config.checkSecurityHeaders.get()) {
            // Check HTTPS vs HTTP
            if (page.url.startsWith("http://", ignoreCase = true)) {
                findings.add(
                    AuditFinding(
                        ruleId = "SECURITY_INSECURE_HTTP",
                        ruleName = "Insecure HTTP Protocol",
                        category = RuleCategory.HTTP_SECURITY,
                        severity = IssueSeverity.HIGH,
                        affectedUrl = page.url,
                        explanation = "Page served over unencrypted HTTP protocol.",
                        evidence = page.url,
                        recommendedFix = "Migrate site to HTTPS and configure 301 redirects from HTTP to HTTPS."
                    )
                )
            } else if (page.url.startsWith("https://", ignoreCase = true)) {
                // Check for HSTS Header
                val hasHsts = page.headers.keys.any { it.equals("Strict-Transport-Security", ignoreCase = true) }
                // Only the header name is matched, ignoring case, and its value is never read. A
                // "strict-transport-security" header with an empty value therefore counts as
                // present and suppresses this finding.
                if (!hasHsts) {
                    // The evidence lists every received header name, so the report shows what was
                    // sent in place of HSTS.
                    findings.add(
                        AuditFinding(
                            ruleId = "SECURITY_HSTS_MISSING",
                            ruleName = "Missing HSTS Header",
                            category = RuleCategory.HTTP_SECURITY,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "Strict-Transport-Security (HSTS) header is not set.",
                            evidence = "Headers: ${page.headers.keys}",
                            recommendedFix = "Enable HTTP Strict Transport Security (HSTS) response header."
                        )
                    )
                }
            }

            // Check X-Content-Type-Options
            val hasContentTypeOptions = page.headers.keys.any { it.equals("X-Content-Type-Options", ignoreCase = true) }
            // This test sits outside the scheme branch, so it runs for HTTP, HTTPS and any other
            // URL alike. An HTTP page that also lacks this header gets two findings.
            if (!hasContentTypeOptions) {
                findings.add(
                    AuditFinding(
                        ruleId = "SECURITY_X_CONTENT_TYPE_OPTIONS_MISSING",
                        ruleName = "Missing X-Content-Type-Options Header",
                        category = RuleCategory.HTTP_SECURITY,
                        severity = IssueSeverity.LOW,
                        affectedUrl = page.url,
                        explanation = "X-Content-Type-Options: nosniff header prevents MIME sniffing.",
                        evidence = "Header missing",
                        recommendedFix = "Add `X-Content-Type-Options: nosniff` header to HTTP responses."
                    )
                )
            }
        }

        // Without a parsed document none of the markup checks can run, so a null document can only
        // produce the header findings above.
        if (document != null) {
            // 2. Open Graph & Social Meta
            if (config.checkOpenGraph.get()) {
                // attr on the selected Elements returns the content of the first matching tag that
                // has that attribute, or an empty string when no tag matches. A tag with
                // content="" is therefore treated the same as a missing tag.
                val ogTitle = document.select("meta[property=og:title]").attr("content")
                val ogDescription = document.select("meta[property=og:description]").attr("content")
                val ogImage = document.select("meta[property=og:image]").attr("content")

                if (ogTitle.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "OG_TITLE_MISSING",
                            ruleName = "Missing Open Graph Title",
                            category = RuleCategory.OPEN_GRAPH_SOCIAL,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "No `og:title` meta tag was found on the page.",
                            evidence = "Missing <meta property=\"og:title\">",
                            recommendedFix = "Add `<meta property=\"og:title\" content=\"...\">` for social media previews."
                        )
                    )
                }
                if (ogDescription.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "OG_DESC_MISSING",
                            ruleName = "Missing Open Graph Description",
                            category = RuleCategory.OPEN_GRAPH_SOCIAL,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "No `og:description` meta tag found.",
                            evidence = "Missing <meta property=\"og:description\">",
                            recommendedFix = "Add `<meta property=\"og:description\" content=\"...\">`."
                        )
                    )
                }
                // og:image is the only social check rated MEDIUM; the others are LOW.
                if (ogImage.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "OG_IMAGE_MISSING",
                            ruleName = "Missing Open Graph Image",
                            category = RuleCategory.OPEN_GRAPH_SOCIAL,
                            severity = IssueSeverity.MEDIUM,
                            affectedUrl = page.url,
                            explanation = "No `og:image` meta tag found for social preview cards.",
                            evidence = "Missing <meta property=\"og:image\">",
                            recommendedFix = "Provide an `og:image` URL with optimal dimensions (e.g. 1200x630px)."
                        )
                    )
                }

                // Twitter Card check
                val twitterCard = document.select("meta[name=twitter:card]").attr("content")
                // This tag is matched by name rather than property, and it is nested under
                // checkOpenGraph, so turning that option off also drops this check.
                if (twitterCard.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "TWITTER_CARD_MISSING",
                            ruleName = "Missing Twitter Card Tag",
                            category = RuleCategory.OPEN_GRAPH_SOCIAL,
                            severity = IssueSeverity.LOW,
                            affectedUrl = page.url,
                            explanation = "Missing `<meta name=\"twitter:card\" content=\"summary_large_image\">` tag.",
                            evidence = "Missing twitter:card",
                            recommendedFix = "Add a Twitter card declaration for X/Twitter sharing cards."
                        )
                    )
                }
            }
        }

        // The list is empty when both options are off or every enabled check passed.
        return findings
    }
}
