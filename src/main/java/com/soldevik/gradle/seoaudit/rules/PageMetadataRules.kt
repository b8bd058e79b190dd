package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document

class PageMetadataRules : SeoAuditRule {
    override val ruleId = "RULE_PAGE_METADATA"
    override val ruleName = "Page Title, Meta Description, Canonical & Directives"

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()
        val doc = document ?: return findings

        // 1. Check Title Tags
        if (config.checkTitles.get()) {
            val titles = doc.select("head > title")
            if (titles.isEmpty()) {
                findings.add(
                    AuditFinding(
                        id = "META_TITLE_MISSING",
                        title = "Missing Title Tag",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.CRITICAL,
                        url = page.url,
                        description = "The page does not have a `<title>` tag in its `<head>` element.",
                        evidence = "No <title> found in <head>",
                        recommendation = "Add a unique and descriptive `<title>` tag inside the `<head>` element.",
                        referenceUrl = "https://developers.google.com/search/docs/appearance/title-link"
                    )
                )
            } else {
                if (titles.size > 1) {
                    findings.add(
                        AuditFinding(
                            id = "META_TITLE_MULTIPLE",
                            title = "Multiple Title Tags",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            url = page.url,
                            description = "Multiple `<title>` tags were detected on the page (${titles.size} found).",
                            evidence = "Found titles: ${titles.map { it.text() }}",
                            recommendation = "Ensure exactly one `<title>` tag is defined in the `<head>`."
                        )
                    )
                }

                val titleText = titles.first().text().trim()
                if (titleText.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            id = "META_TITLE_EMPTY",
                            title = "Empty Title Tag",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.CRITICAL,
                            url = page.url,
                            description = "The `<title>` tag exists but contains empty text.",
                            evidence = "<title></title>",
                            recommendation = "Add meaningful descriptive text to the title tag."
                        )
                    )
                } else {
                    val len = titleText.length
                    val minLen = config.minTitleLength.get()
                    val maxLen = config.maxTitleLength.get()

                    if (len < minLen) {
                        findings.add(
                            AuditFinding(
                                id = "META_TITLE_TOO_SHORT",
                                title = "Title Tag Too Short",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                url = page.url,
                                description = "The title tag is $len characters, which is below the recommended minimum of $minLen characters.",
                                evidence = "\"$titleText\"",
                                recommendation = "Expand the title tag to provide clearer context for users and search engines."
                            )
                        )
                    } else if (len > maxLen) {
                        findings.add(
                            AuditFinding(
                                id = "META_TITLE_TOO_LONG",
                                title = "Title Tag Too Long",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                url = page.url,
                                description = "The title tag is $len characters, exceeding the recommended $maxLen characters and may be truncated in search results.",
                                evidence = "\"$titleText\"",
                                recommendation = "Shorten the title to concisely summarize the page topic."
                            )
                        )
                    }

                    // Check for duplicate titles on other pages
                    val otherPages = allPages.values.filter { it.url != page.url && it.html.isNotEmpty() }
                    val duplicates = otherPages.filter { other ->
                        val otherTitle = other.html.substringAfter("<title>", "").substringBefore("</title>").trim()
                        otherTitle.equals(titleText, ignoreCase = true)
                    }
                    if (duplicates.isNotEmpty()) {
                        findings.add(
                            AuditFinding(
                                id = "META_TITLE_DUPLICATE",
                                title = "Duplicate Title Tag Across Pages",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.HIGH,
                                url = page.url,
                                description = "Title \"$titleText\" is also used on ${duplicates.size} other page(s).",
                                evidence = "Duplicates on: ${duplicates.take(3).map { it.url }}",
                                recommendation = "Provide unique page titles for each indexable URL."
                            )
                        )
                    }
                }
            }
        }

        // 2. Check Meta Descriptions
        if (config.checkMetaDescriptions.get()) {
            val descTags = doc.select("meta[name=description i]")
            if (descTags.isEmpty()) {
                findings.add(
                    AuditFinding(
                        id = "META_DESC_MISSING",
                        title = "Missing Meta Description",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.MEDIUM,
                        url = page.url,
                        description = "The page is missing a `<meta name=\"description\">` tag.",
                        evidence = "No meta description found",
                        recommendation = "Add a meta description providing an accurate summary of the page.",
                        referenceUrl = "https://developers.google.com/search/docs/appearance/snippet"
                    )
                )
            } else {
                val descText = descTags.first().attr("content").trim()
                if (descText.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            id = "META_DESC_EMPTY",
                            title = "Empty Meta Description",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.MEDIUM,
                            url = page.url,
                            description = "The meta description tag is present but its content attribute is empty.",
                            evidence = "<meta name=\"description\" content=\"\">",
                            recommendation = "Populate the content attribute with a compelling summary."
                        )
                    )
                } else {
                    val len = descText.length
                    val minDesc = config.minDescriptionLength.get()
                    val maxDesc = config.maxDescriptionLength.get()

                    if (len < minDesc) {
                        findings.add(
                            AuditFinding(
                                id = "META_DESC_TOO_SHORT",
                                title = "Meta Description Too Short",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                url = page.url,
                                description = "Meta description is $len characters (recommended min: $minDesc).",
                                evidence = "\"$descText\"",
                                recommendation = "Expand the meta description to better summarize page content."
                            )
                        )
                    } else if (len > maxDesc) {
                        findings.add(
                            AuditFinding(
                                id = "META_DESC_TOO_LONG",
                                title = "Meta Description Too Long",
                                category = RuleCategory.PAGE_METADATA,
                                severity = IssueSeverity.LOW,
                                url = page.url,
                                description = "Meta description is $len characters (recommended max: $maxDesc).",
                                evidence = "\"$descText\"",
                                recommendation = "Trim the meta description to avoid truncation in SERP snippets."
                            )
                        )
                    }
                }
            }
        }

        // 3. Check Canonical Tag
        if (config.checkCanonicalTags.get()) {
            val canonicalTags = doc.select("link[rel=canonical i]")
            if (canonicalTags.isEmpty()) {
                findings.add(
                    AuditFinding(
                        id = "CANONICAL_MISSING",
                        title = "Missing Canonical Tag",
                        category = RuleCategory.PAGE_METADATA,
                        severity = IssueSeverity.MEDIUM,
                        url = page.url,
                        description = "The page does not specify a canonical URL link tag.",
                        evidence = "No <link rel=\"canonical\"> tag",
                        recommendation = "Add `<link rel=\"canonical\" href=\"...\">` pointing to the authoritative URL.",
                        referenceUrl = "https://developers.google.com/search/docs/crawling-indexing/canonicalization"
                    )
                )
            } else {
                if (canonicalTags.size > 1) {
                    findings.add(
                        AuditFinding(
                            id = "CANONICAL_MULTIPLE",
                            title = "Multiple Canonical Tags",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            url = page.url,
                            description = "Multiple canonical tags found (${canonicalTags.size}).",
                            evidence = canonicalTags.map { it.attr("href") }.toString(),
                            recommendation = "Remove redundant canonical link tags."
                        )
                    )
                }

                val canonHref = canonicalTags.first().attr("href").trim()
                if (canonHref.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            id = "CANONICAL_EMPTY",
                            title = "Empty Canonical URL",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.HIGH,
                            url = page.url,
                            description = "Canonical tag href attribute is empty.",
                            evidence = "<link rel=\"canonical\" href=\"\">",
                            recommendation = "Set the canonical href to the full absolute URL."
                        )
                    )
                } else if (!canonHref.startsWith("http://") && !canonHref.startsWith("https://")) {
                    findings.add(
                        AuditFinding(
                            id = "CANONICAL_RELATIVE",
                            title = "Relative Canonical URL",
                            category = RuleCategory.PAGE_METADATA,
                            severity = IssueSeverity.MEDIUM,
                            url = page.url,
                            description = "Canonical URL is relative ($canonHref) instead of an absolute URL.",
                            evidence = canonHref,
                            recommendation = "Always use absolute URLs (e.g., https://example.com/page) for canonical tags."
                        )
                    )
                }
            }
        }

        // Viewport Tag
        val viewportTags = doc.select("meta[name=viewport i]")
        if (viewportTags.isEmpty()) {
            findings.add(
                AuditFinding(
                    id = "VIEWPORT_MISSING",
                    title = "Missing Viewport Tag",
                    category = RuleCategory.PAGE_METADATA,
                    severity = IssueSeverity.HIGH,
                    url = page.url,
                    description = "Missing `<meta name=\"viewport\">` tag affects mobile responsiveness.",
                    evidence = "No viewport meta tag found",
                    recommendation = "Add `<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">`."
                )
            )
        }

        // Language declaration (lang attribute on html)
        val lang = doc.select("html").attr("lang")
        if (lang.isEmpty()) {
            findings.add(
                AuditFinding(
                    id = "HTML_LANG_MISSING",
                    title = "Missing HTML lang Attribute",
                    category = RuleCategory.PAGE_METADATA,
                    severity = IssueSeverity.LOW,
                    url = page.url,
                    description = "The `<html>` element does not have a `lang` attribute specified.",
                    evidence = "<html> without lang attribute",
                    recommendation = "Add a valid language code, for example: `<html lang=\"en\">`."
                )
            )
        }

        return findings
    }
}
