/*
 * Evaluates heading structure and body word count for one parsed page. Everything, the
 * thin-content check included, is skipped when the document is null or checkHeadings is off. H1
 * count and emptiness are checked first, then the sequence of all heading levels in document
 * order, then the number of words in the body text against the configured threshold.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document

class HeadingAndContentRules : SeoAuditRule {
    override val ruleId = "RULE_HEADINGS_CONTENT"
    override val ruleName = "Heading Structure & Content Evaluation"

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()
        if (document == null || !config.checkHeadings.get()) return findings

        // 1. H1 Tag Inspection
        val h1s = document.select("h1")
        // Missing and multiple are exclusive branches, and exactly one H1 produces neither
        // finding.
        if (h1s.isEmpty()) {
            findings.add(
                AuditFinding(
                    ruleId = "HEADING_H1_MISSING",
                    ruleName = "Missing H1 Heading",
                    category = RuleCategory.HEADINGS_CONTENT,
                    severity = IssueSeverity.HIGH,
                    affectedUrl = page.url,
                    explanation = "The page does not have an `<h1>` heading tag.",
                    evidence = "0 <h1> tags found",
                    recommendedFix = "Add a descriptive `<h1>` tag indicating the primary page topic."
                )
            )
        } else if (h1s.size > 1) {
            findings.add(
                AuditFinding(
                    ruleId = "HEADING_H1_MULTIPLE",
                    ruleName = "Multiple H1 Headings",
                    category = RuleCategory.HEADINGS_CONTENT,
                    severity = IssueSeverity.MEDIUM,
                    affectedUrl = page.url,
                    explanation = "Found ${h1s.size} `<h1>` headings. While HTML5 allows multiple H1s, best practice recommends a single primary H1 for clarity.",
                    evidence = "Found H1s: ${h1s.map { it.text().trim() }}",
                    recommendedFix = "Consider consolidating to a single primary `<h1>` and using `<h2>` for subheadings."
                )
            )
        }

        // Empty H1 check
        for (h1 in h1s) {
            // Each H1 whose text, including descendants, is blank gets its own finding,
            // independent of the count check. Two H1s with one empty yield both
            // HEADING_H1_MULTIPLE and HEADING_H1_EMPTY, and an H1 holding only an image counts as
            // empty.
            if (h1.text().trim().isEmpty()) {
                findings.add(
                    AuditFinding(
                        ruleId = "HEADING_H1_EMPTY",
                        ruleName = "Empty H1 Heading",
                        category = RuleCategory.HEADINGS_CONTENT,
                        severity = IssueSeverity.HIGH,
                        affectedUrl = page.url,
                        explanation = "An `<h1>` tag has no inner text.",
                        evidence = "<h1></h1>",
                        recommendedFix = "Ensure all `<h1>` tags contain descriptive text."
                    )
                )
            }
        }

        // 2. Heading Hierarchy Inspection
        val headings = document.select("h1, h2, h3, h4, h5, h6")
        // Zero means no heading has been seen yet, so the first heading is never flagged, even if
        // it is an h3.
        var previousLevel = 0
        for (h in headings) {
            // The digit after the h gives the level, so h3 gives 3; the fallback of 1 applies only
            // if that suffix is not a number.
            val level = h.tagName().substring(1).toIntOrNull() ?: 1
            // Only upward jumps of more than one level are flagged: h2 to h4 is reported, while h2
            // to h3 and h4 to h2 are not. The break below caps this check at one finding per page.
            if (previousLevel > 0 && level > previousLevel + 1) {
                findings.add(
                    AuditFinding(
                        ruleId = "HEADING_HIERARCHY_SKIPPED",
                        ruleName = "Skipped Heading Level",
                        category = RuleCategory.HEADINGS_CONTENT,
                        severity = IssueSeverity.LOW,
                        affectedUrl = page.url,
                        explanation = "Heading structure skipped from <h$previousLevel> directly to <h$level>.",
                        evidence = "<h$previousLevel> -> <h$level> ('${h.text().take(40)}')",
                        recommendedFix = "Maintain sequential heading levels (e.g., H1 -> H2 -> H3) for semantic hierarchy."
                    )
                )
                // Only flag the first instance of skipped hierarchy to avoid noise
                break
            }
            // Descents also update the level, so the sequence h4, h2, h4 reports the jump from 2
            // to 4.
            previousLevel = level
        }

        // 3. Content Depth Analysis
        val bodyText = document.body()?.text() ?: ""
        // Words are counted by splitting on runs of whitespace and dropping blank tokens, since
        // leading whitespace would otherwise produce an empty first token. The count covers all
        // body text, including navigation and footers.
        val words = bodyText.split(Regex("\\s+")).filter { it.isNotBlank() }
        val threshold = config.thinContentWordThreshold.get()
        // The test is strict: with a threshold of 300, 299 words is flagged and 300 is not. Only
        // 2xx responses qualify, so redirects and errors never get this finding, and a threshold
        // of 0 never fires.
        if (words.size < threshold && page.statusCode in 200..299) {
            findings.add(
                AuditFinding(
                    ruleId = "CONTENT_THIN",
                    ruleName = "Thin Content Heuristic",
                    category = RuleCategory.HEADINGS_CONTENT,
                    severity = IssueSeverity.MEDIUM,
                    affectedUrl = page.url,
                    explanation = "The page contains only ${words.size} indexable words (threshold: $threshold words).",
                    evidence = "Word count: ${words.size}",
                    recommendedFix = "Ensure the page has sufficient substantial content to satisfy user search intent."
                )
            )
        }

        return findings
    }
}
