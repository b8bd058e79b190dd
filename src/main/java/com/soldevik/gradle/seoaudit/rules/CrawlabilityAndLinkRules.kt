/*
 * Checks one crawled page for crawlability and link problems and returns a new list of findings
 * for it. Any status of 400 or above short-circuits the rest, so only the HTTP error finding is
 * returned. Otherwise, robots directives are read from the parsed document and the response
 * headers. Links in the document are scanned for empty anchors and, when enabled, matched against
 * the map of all crawled pages to find targets that returned an error. The page's crawl depth is
 * checked last, and a null document skips only the link scan.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document

class CrawlabilityAndLinkRules : SeoAuditRule {
    override val ruleId = "RULE_CRAWLABILITY_LINKS"
    override val ruleName = "Crawlability, HTTP Status & Link Integrity"

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()

        // 1. HTTP Status Code Failures
        if (page.statusCode >= 400) {
            // A 404 is rated HIGH and every other status from 400 up is CRITICAL; for example, a
            // 500 yields ruleId HTTP_ERROR_500 at CRITICAL.
            val severity = if (page.statusCode == 404) IssueSeverity.HIGH else IssueSeverity.CRITICAL
            findings.add(
                AuditFinding(
                    ruleId = "HTTP_ERROR_${page.statusCode}",
                    ruleName = "HTTP Error Response (${page.statusCode})",
                    category = RuleCategory.CRAWLABILITY_INDEXABILITY,
                    severity = severity,
                    affectedUrl = page.url,
                    explanation = "The page returned an HTTP error code ${page.statusCode}.",
                    evidence = "Status: ${page.statusCode}, Error: ${page.error ?: "N/A"}",
                    recommendedFix = "Investigate the server response or correct broken inbound references."
                )
            )
            // If broken, we skip the rest of page-specific checks.
            return findings
        }

        // 2. Robots meta noindex directive detection
        val robotsMeta = document?.select("meta[name=robots i]")?.attr("content") ?: ""
        // Only the first value stored under this exact header key is read, so any further
        // X-Robots-Tag values are ignored; a missing header becomes an empty string.
        val xRobotsTag = page.headers["X-Robots-Tag"]?.firstOrNull() ?: ""
        // The meta content and header value are joined and lowercased, so NOINDEX in either source
        // matches the substring test below. "noindex, nofollow" is flagged while "index, follow"
        // is not. With a null document the meta part is empty and only the header counts.
        val combinedRobots = "$robotsMeta $xRobotsTag".lowercase()
        if (combinedRobots.contains("noindex")) {
            findings.add(
                AuditFinding(
                    ruleId = "ROBOTS_NOINDEX",
                    ruleName = "Page Contains Noindex Directive",
                    category = RuleCategory.CRAWLABILITY_INDEXABILITY,
                    severity = IssueSeverity.INFO,
                    affectedUrl = page.url,
                    explanation = "The page specifies a `noindex` directive and will not be indexed by search engines.",
                    evidence = "Directives: $combinedRobots",
                    recommendedFix = "Verify that this page is intended to be excluded from search engine indexes."
                )
            )
        }

        // 3. Empty Internal & External Links
        if (document != null && (config.checkInternalLinks.get() || config.checkExternalLinks.get())) {
            // The scan runs when either link flag is on, but only checkInternalLinks drives the
            // broken-link lookup; with just checkExternalLinks enabled the loop only counts empty
            // anchors.
            val links = document.select("a[href]")
            var emptyAnchorCount = 0

            for (link in links) {
                val href = link.attr("href").trim()
                val text = link.text().trim()
                val hasImg = link.select("img").isNotEmpty()

                // Empty anchor check
                if (href.isNotEmpty() && !href.startsWith("#") && !href.startsWith("javascript:")) {
                    // Anchors with an empty href, a fragment-only href or a javascript: prefix (a
                    // case-sensitive test) are never counted. The text includes all descendant
                    // text, and any nested img counts as content even without alt.
                    if (text.isEmpty() && !hasImg) {
                        emptyAnchorCount++
                    }
                }

                // Check matching URLs in our crawled cache to find broken links
                if (config.checkInternalLinks.get()) {
                    // abs:href resolves the href against the document's base URI and is empty when
                    // it cannot be resolved. The lookup is an exact string match, so a target
                    // differing only by a trailing slash or fragment is not found and goes
                    // unchecked.
                    val absHref = link.attr("abs:href")
                    if (absHref.isNotEmpty() && allPages.containsKey(absHref)) {
                        val targetPage = allPages[absHref]
                        if (targetPage != null && targetPage.statusCode >= 400) {
                            // One finding is added per offending anchor, so three links to the
                            // same 404 target produce three findings, each recording the raw href
                            // and anchor text.
                            findings.add(
                                AuditFinding(
                                    ruleId = "LINK_INTERNAL_BROKEN",
                                    ruleName = "Broken Internal Link",
                                    category = RuleCategory.LINK_ANALYSIS,
                                    severity = IssueSeverity.HIGH,
                                    affectedUrl = page.url,
                                    explanation = "Link points to internal URL returning HTTP ${targetPage.statusCode}: $absHref",
                                    evidence = "<a href=\"$href\">$text</a>",
                                    recommendedFix = "Update or remove the broken internal hyperlink."
                                )
                            )
                        }
                    }
                }
            }

            // Empty anchors are reported as a single aggregated finding per page, placed after any
            // broken-link findings.
            if (emptyAnchorCount > 0) {
                findings.add(
                    AuditFinding(
                        ruleId = "LINK_EMPTY_ANCHOR",
                        ruleName = "Empty Link Anchor Text",
                        category = RuleCategory.LINK_ANALYSIS,
                        severity = IssueSeverity.LOW,
                        affectedUrl = page.url,
                        explanation = "Found $emptyAnchorCount link(s) without anchor text or images.",
                        evidence = "$emptyAnchorCount empty anchors on page",
                        recommendedFix = "Provide descriptive anchor text for links to assist users and search engines."
                    )
                )
            }
        }

        // 4. Crawl depth flagging
        if (page.depth > 4) {
            // The test is strict, so depth 5 and above is flagged while depth 4 passes.
            findings.add(
                AuditFinding(
                    ruleId = "CRAWL_DEPTH_EXCESSIVE",
                    ruleName = "High Crawl Depth",
                    category = RuleCategory.CRAWLABILITY_INDEXABILITY,
                    severity = IssueSeverity.LOW,
                    affectedUrl = page.url,
                    explanation = "This page is located at crawl depth ${page.depth} from the homepage.",
                    evidence = "Depth: ${page.depth}",
                    recommendedFix = "Improve internal linking architecture to bring important pages closer to the root (depth <= 3)."
                )
            )
        }

        // Findings come out in this order: noindex, broken links in document order, the
        // empty-anchor summary, then depth.
        return findings
    }
}
