/*
 * Checks one parsed page for head metadata problems and returns them as findings: title presence,
 * count, length and reuse across the crawl, meta description presence and length, canonical link
 * count and form, and viewport and html lang presence. The title, description and canonical groups
 * run only when their config switch is on, while the viewport and lang checks always run. The
 * parsed Document drives every check except title reuse, which reads the other pages' raw HTML
 * strings through a regex because no parsed form of them is passed in. Findings are appended in
 * check order and the list is returned, with nothing kept between calls.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

/**
 * Holds no state apart from the compiled title regex, so one instance can evaluate any number of
 * pages.
 */
class PageMetadataRules : SeoAuditRule {
    /**
     * Identifies the rule as a whole; each finding carries its own narrower ruleId, such as
     * META_TITLE_MISSING or CANONICAL_RELATIVE.
     */
    override val ruleId = "RULE_PAGE_METADATA"
    override val ruleName = "Page Title, Meta Description, Canonical & Directives"

    // A title tag in any case and with any attributes
    private val titleTag = Regex("<title\\b[^>]*>(.*?)</title\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()
        // A null document, which the engine passes for empty or unparseable HTML, yields an empty
        // list, so such a page gets not even the missing-tag findings.
        val doc = document ?: return findings

        // 1. Check Title Tags
        if (config.checkTitles.get()) {
            // Only title elements that are direct children of head are counted; a title element
            // anywhere else does not satisfy this check.
            val titles = doc.select("head > title")
            if (titles.isEmpty()) {
                // CRITICAL, and no further title checks run for this page, including the
                // cross-page duplicate check.
                findings.add(
                    AuditFinding(
                        ruleId = "META_TITLE_MISSING",
                        ruleName = "Missing Title Tag",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.CRITICAL,
                        affectedUrl = page.url,
                        explanation = "The page does not have a `<title>` tag in its `<head>` element.",
                        evidence = "No <title> found in <head>",
                        recommendedFix = "Add a unique and descriptive `<title>` tag inside the `<head>` element.",
                        documentationUrl = "https://developers.google.com/search/docs/appearance/title-link"
                    )
                )
            } else {
                // Several titles are reported, but evaluation continues with the first one, so the
                // length and duplicate checks still run on it.
                if (titles.size > 1) {
                    findings.add(
                        AuditFinding(
                            ruleId = "META_TITLE_MULTIPLE",
                            ruleName = "Multiple Title Tags",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            affectedUrl = page.url,
                            explanation = "Multiple `<title>` tags were detected on the page (${titles.size} found).",
                            evidence = "Found titles: ${titles.map { it.text() }}",
                            recommendedFix = "Ensure exactly one `<title>` tag is defined in the `<head>`."
                        )
                    )
                }

                // text() collapses runs of whitespace, and trim removes the edges, so a title made
                // only of spaces and newlines counts as empty.
                val titleText = titles.first().text().trim()
                // An empty title skips the length and duplicate checks, so two pages with empty
                // titles are never reported as duplicates of each other.
                if (titleText.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "META_TITLE_EMPTY",
                            ruleName = "Empty Title Tag",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.CRITICAL,
                            affectedUrl = page.url,
                            explanation = "The `<title>` tag exists but contains empty text.",
                            evidence = "<title></title>",
                            recommendedFix = "Add meaningful descriptive text to the title tag."
                        )
                    )
                } else {
                    // Length is the count of UTF-16 chars in the normalised text, so an emoji
                    // counts as two.
                    val len = titleText.length
                    val minLen = config.minTitleLength.get()
                    val maxLen = config.maxTitleLength.get()

                    // Both bounds are allowed values: with min 30 and max 60, a title of 30 or 60
                    // characters passes, 29 gives TOO_SHORT and 61 gives TOO_LONG, and at most one
                    // of the two is reported.
                    if (len < minLen) {
                        findings.add(
                            AuditFinding(
                                ruleId = "META_TITLE_TOO_SHORT",
                                ruleName = "Title Tag Too Short",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                affectedUrl = page.url,
                                explanation = "The title tag is $len characters, which is below the recommended minimum of $minLen characters.",
                                evidence = "\"$titleText\"",
                                recommendedFix = "Expand the title tag to provide clearer context for users and search engines."
                            )
                        )
                    } else if (len > maxLen) {
                        findings.add(
                            AuditFinding(
                                ruleId = "META_TITLE_TOO_LONG",
                                ruleName = "Title Tag Too Long",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                affectedUrl = page.url,
                                explanation = "The title tag is $len characters, exceeding the recommended $maxLen characters and may be truncated in search results.",
                                evidence = "\"$titleText\"",
                                recommendedFix = "Shorten the title to concisely summarize the page topic."
                            )
                        )
                    }

                    // Check for duplicate titles on other pages
                    val otherPages = allPages.values.filter { it.url != page.url && it.html.isNotEmpty() }
                    // Pages sharing this page's URL or with empty HTML are skipped. For each
                    // remaining page, the first title match in its raw HTML is entity-decoded,
                    // whitespace runs become one space and the ends are trimmed, which
                    // approximates what text() produced here. The comparison then ignores case, so
                    // "<title>Home &amp;\n About</title>" matches this page's "home & about".
                    // Every call scans all other pages, so auditing n pages runs about n squared
                    // regex searches.
                    val duplicates = otherPages.filter { other ->
                        val rawTitle = titleTag.find(other.html)?.groupValues?.get(1) ?: ""
                        val otherTitle = Parser.unescapeEntities(rawTitle, false).replace(Regex("\\s+"), " ").trim()
                        otherTitle.equals(titleText, ignoreCase = true)
                    }
                    // The explanation counts every duplicate, while the evidence lists only the
                    // first three URLs in allPages iteration order.
                    if (duplicates.isNotEmpty()) {
                        findings.add(
                            AuditFinding(
                                ruleId = "META_TITLE_DUPLICATE",
                                ruleName = "Duplicate Title Tag Across Pages",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.HIGH,
                                affectedUrl = page.url,
                                explanation = "Title \"$titleText\" is also used on ${duplicates.size} other page(s).",
                                evidence = "Duplicates on: ${duplicates.take(3).map { it.url }}",
                                recommendedFix = "Provide unique page titles for each indexable URL."
                            )
                        )
                    }
                }
            }
        }

        // 2. Check Meta Descriptions
        if (config.checkMetaDescriptions.get()) {
            // Matches meta tags anywhere in the document, not only in head; only the first match's
            // content is checked, and extra description tags produce no finding.
            val descTags = doc.select("meta[name=description i]")
            if (descTags.isEmpty()) {
                findings.add(
                    AuditFinding(
                        ruleId = "META_DESC_MISSING",
                        ruleName = "Missing Meta Description",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.MEDIUM,
                        affectedUrl = page.url,
                        explanation = "The page is missing a `<meta name=\"description\">` tag.",
                        evidence = "No meta description found",
                        recommendedFix = "Add a meta description providing an accurate summary of the page.",
                        documentationUrl = "https://developers.google.com/search/docs/appearance/snippet"
                    )
                )
            } else {
                // attr returns an empty string when content is absent, so a tag without content is
                // reported as META_DESC_EMPTY rather than missing, and whitespace-only content is
                // treated the same way.
                val descText = descTags.first().attr("content").trim()
                if (descText.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "META_DESC_EMPTY",
                            ruleName = "Empty Meta Description",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.MEDIUM,
                            affectedUrl = page.url,
                            explanation = "The meta description tag is present but its content attribute is empty.",
                            evidence = "<meta name=\"description\" content=\"\">",
                            recommendedFix = "Populate the content attribute with a compelling summary."
                        )
                    )
                } else {
                    // Unlike the title, inner whitespace is not collapsed here, so repeated spaces
                    // or newlines inside the content add to the length.
                    val len = descText.length
                    val minDesc = config.minDescriptionLength.get()
                    val maxDesc = config.maxDescriptionLength.get()

                    // The same bounds rule as titles applies: with min 70 and max 160, a
                    // 69-character description is too short, 161 is too long, and 70 through 160
                    // pass.
                    if (len < minDesc) {
                        findings.add(
                            AuditFinding(
                                ruleId = "META_DESC_TOO_SHORT",
                                ruleName = "Meta Description Too Short",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                affectedUrl = page.url,
                                explanation = "Meta description is $len characters (recommended min: $minDesc).",
                                evidence = "\"$descText\"",
                                recommendedFix = "Expand the meta description to better summarize page content."
                            )
                        )
                    } else if (len > maxDesc) {
                        findings.add(
                            AuditFinding(
                                ruleId = "META_DESC_TOO_LONG",
                                ruleName = "Meta Description Too Long",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                affectedUrl = page.url,
                                explanation = "Meta description is $len characters (recommended max: $maxDesc).",
                                evidence = "\"$descText\"",
                                recommendedFix = "Trim the meta description to avoid truncation in SERP snippets."
                            )
                        )
                    }
                }
            }
        }

        // 3. Check Canonical Tag
        if (config.checkCanonicalTags.get()) {
            // Matches link elements anywhere in the document; href is later read with attr, which
            // gives the value as written rather than one resolved against the page URL, so the
            // relative-URL check sees the markup's own form.
            val canonicalTags = doc.select("link[rel=canonical i]")
            if (canonicalTags.isEmpty()) {
                findings.add(
                    AuditFinding(
                        ruleId = "CANONICAL_MISSING",
                        ruleName = "Missing Canonical Tag",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.MEDIUM,
                        affectedUrl = page.url,
                        explanation = "The page does not specify a canonical URL link tag.",
                        evidence = "No <link rel=\"canonical\"> tag",
                        recommendedFix = "Add `<link rel=\"canonical\" href=\"...\">` pointing to the authoritative URL.",
                        documentationUrl = "https://developers.google.com/search/docs/crawling-indexing/canonicalization"
                    )
                )
            } else {
                // Several canonical tags are reported, and the first one is still checked for an
                // empty or relative href.
                if (canonicalTags.size > 1) {
                    findings.add(
                        AuditFinding(
                            ruleId = "CANONICAL_MULTIPLE",
                            ruleName = "Multiple Canonical Tags",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            affectedUrl = page.url,
                            explanation = "Multiple canonical tags found (${canonicalTags.size}).",
                            evidence = canonicalTags.map { it.attr("href") }.toString(),
                            recommendedFix = "Remove redundant canonical link tags."
                        )
                    )
                }

                val canonHref = canonicalTags.first().attr("href").trim()
                // A link without an href attribute also reads as empty here and gets
                // CANONICAL_EMPTY.
                if (canonHref.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "CANONICAL_EMPTY",
                            ruleName = "Empty Canonical URL",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            affectedUrl = page.url,
                            explanation = "Canonical tag href attribute is empty.",
                            evidence = "<link rel=\"canonical\" href=\"\">",
                            recommendedFix = "Set the canonical href to the full absolute URL."
                        )
                    )
                } else if (!canonHref.startsWith("http://") && !canonHref.startsWith("https://")) {
                    findings.add(
                        AuditFinding(
                            ruleId = "CANONICAL_RELATIVE",
                            ruleName = "Relative Canonical URL",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.MEDIUM,
                            affectedUrl = page.url,
                            explanation = "Canonical URL is relative ($canonHref) instead of an absolute URL.",
                            evidence = canonHref,
                            recommendedFix = "Always use absolute URLs (e.g., https://example.com/page) for canonical tags."
                        )
                    )
                }
            }
        }

        // Viewport Tag
        val viewportTags = doc.select("meta[name=viewport i]")
        // Runs regardless of config and checks presence only, so a viewport tag with empty or
        // unusual content passes.
        if (viewportTags.isEmpty()) {
            findings.add(
                AuditFinding(
                    ruleId = "VIEWPORT_MISSING",
                    ruleName = "Missing Viewport Tag",
                    category = RuleCategory.PAGE_METADATA,
                    severity = IssueSeverity.HIGH,
                    affectedUrl = page.url,
                    explanation = "Missing `<meta name=\"viewport\">` tag affects mobile responsiveness.",
                    evidence = "No viewport meta tag found",
                    recommendedFix = "Add `<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">`."
                )
            )
        }

        // Language declaration (lang attribute on html)
        val lang = doc.select("html").attr("lang")
        // Runs regardless of config. Elements.attr returns the lang of the first matched html
        // element that has one, or an empty string when none does; the value is not trimmed, so
        // lang=" " passes.
        if (lang.isEmpty()) {
            findings.add(
                AuditFinding(
                    ruleId = "HTML_LANG_MISSING",
                    ruleName = "Missing HTML lang Attribute",
                    category = RuleCategory.PAGE_METADATA,
                    severity = IssueSeverity.LOW,
                    affectedUrl = page.url,
                    explanation = "The `<html>` element does not have a `lang` attribute specified.",
                    evidence = "<html> without lang attribute",
                    recommendedFix = "Add a valid language code, for example: `<html lang=\"en\">`."
                )
            )
        }

        // Findings come out in check order: title, description, canonical, viewport, then lang.
        return findings
    }
}
