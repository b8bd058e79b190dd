/*
 * Checks image markup and JSON-LD blocks on one parsed page, each part behind its own config flag,
 * and returns nothing when the document is null. Images are tallied into at most two aggregated
 * findings: one for missing alt and one for missing dimensions. Each JSON-LD script block is then
 * inspected on its own, and an empty block, an unparsable block or an object block with an untyped
 * node each produces one finding. The single ObjectMapper field is reused across calls to parse
 * block text into a tree.
 */
package com.soldevik.gradle.seoaudit.rules

import com.fasterxml.jackson.databind.ObjectMapper
import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.jsoup.nodes.Document

class ImageAndStructuredDataRules : SeoAuditRule {
    override val ruleId = "RULE_IMAGE_STRUCTURED_DATA"
    override val ruleName = "Image SEO & Structured Data Validation"

    private val jsonMapper = ObjectMapper()

    override fun evaluate(
        page: CrawledPage,
        document: Document?,
        allPages: Map<String, CrawledPage>,
        config: RulesConfig
    ): List<AuditFinding> {
        val findings = mutableListOf<AuditFinding>()
        if (document == null) return findings

        // 1. Image alt text & dimensional checks
        if (config.checkImages.get()) {
            val images = document.select("img")
            var missingAltCount = 0
            var missingDimensionsCount = 0

            for (img in images) {
                // Alt checks
                val hasAlt = img.hasAttr("alt")
                // A role of presentation or aria-hidden of true, matched case-insensitively,
                // exempts an image from the alt count only; the image is still counted for missing
                // dimensions.
                val isDecorative = img.attr("role").equals("presentation", ignoreCase = true) ||
                                   img.attr("aria-hidden").equals("true", ignoreCase = true)

                if (!hasAlt && !isDecorative) {
                    missingAltCount++
                }

                // Dimension checks (width & height attributes help avoid Cumulative Layout Shift)
                val hasWidth = img.hasAttr("width")
                val hasHeight = img.hasAttr("height")
                // An image missing either attribute counts once, and values are not inspected, so
                // width="" is treated as present.
                if (!hasWidth || !hasHeight) {
                    missingDimensionsCount++
                }
            }

            // Counts are reported once per page rather than per image, so five unlabelled images
            // give a single finding that states 5.
            if (missingAltCount > 0) {
                findings.add(
                    AuditFinding(
                        ruleId = "IMAGE_ALT_MISSING",
                        ruleName = "Images Missing Alt Attribute",
                        category = RuleCategory.IMAGE_SEO,
                        severity = IssueSeverity.MEDIUM,
                        affectedUrl = page.url,
                        explanation = "Found $missingAltCount image(s) lacking an `alt` attribute. Decorative images should use alt=\"\" or aria-hidden.",
                        evidence = "$missingAltCount image(s) without alt",
                        recommendedFix = "Add descriptive alt attributes to informative images or alt=\"\" to decorative ones.",
                        documentationUrl = "https://developers.google.com/search/docs/appearance/google-images"
                    )
                )
            }

            if (missingDimensionsCount > 0) {
                findings.add(
                    AuditFinding(
                        ruleId = "IMAGE_DIMENSIONS_MISSING",
                        ruleName = "Images Missing Explicit Dimensions",
                        category = RuleCategory.IMAGE_SEO,
                        severity = IssueSeverity.LOW,
                        affectedUrl = page.url,
                        explanation = "Found $missingDimensionsCount image(s) missing width or height attributes, which can cause Cumulative Layout Shift (CLS).",
                        evidence = "$missingDimensionsCount image(s) without explicit width/height",
                        recommendedFix = "Specify width and height attributes on img tags to reserve layout space."
                    )
                )
            }
        }

        // 2. JSON-LD Structured Data inspection
        if (config.checkStructuredData.get()) {
            val scriptBlocks = document.select("script[type=application/ld+json]")
            for (script in scriptBlocks) {
                // html() returns the script's raw contents. Trimming makes a whitespace-only block
                // count as empty, and the continue below skips parsing it.
                val jsonText = script.html().trim()
                if (jsonText.isEmpty()) {
                    findings.add(
                        AuditFinding(
                            ruleId = "STRUCTURED_DATA_EMPTY",
                            ruleName = "Empty JSON-LD Block",
                            category = RuleCategory.STRUCTURED_DATA,
                            severity = IssueSeverity.MEDIUM,
                            affectedUrl = page.url,
                            explanation = "A `<script type=\"application/ld+json\">` block is empty.",
                            evidence = "<script type=\"application/ld+json\"></script>",
                            recommendedFix = "Populate the block with valid schema.org structured data or remove it."
                        )
                    )
                    continue
                }

                // Validate JSON syntax
                try {
                    // readTree throws on malformed JSON. The catch below turns that, or any other
                    // exception here, into a syntax-error finding carrying the message and the
                    // first 100 characters of the block.
                    val rootNode = jsonMapper.readTree(jsonText)
                    // Check if the "@type" attribute is present
                    if (rootNode.isObject) {
                        // A top-level @graph holds the typed nodes; @type may be an array of types
                        val types = (rootNode.get("@graph") ?: listOf(rootNode)).map { node ->
                            node.get("@type")?.let { if (it.isArray) it.joinToString(",") { t -> t.asText() } else it.asText() }
                        }
                        // With @graph present, each of its elements is checked and the root's own
                        // @type is ignored; otherwise the root alone is checked. An array @type
                        // such as ["Article","NewsArticle"] becomes "Article,NewsArticle". A
                        // missing @type gives null and an empty array gives an empty string, and
                        // both are flagged. An empty @graph yields no types, so nothing is
                        // flagged. One finding is added per block, however many nodes lack a type.
                        if (types.any { it.isNullOrEmpty() }) {
                            findings.add(
                                AuditFinding(
                                    ruleId = "STRUCTURED_DATA_TYPE_MISSING",
                                    ruleName = "JSON-LD Missing @type",
                                    category = RuleCategory.STRUCTURED_DATA,
                                    severity = IssueSeverity.HIGH,
                                    affectedUrl = page.url,
                                    explanation = "JSON-LD structured data block does not define an `@type` property.",
                                    evidence = jsonText.take(120),
                                    recommendedFix = "Specify a valid Schema.org type such as Organization, WebSite, Article, or Product."
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    findings.add(
                        AuditFinding(
                            ruleId = "STRUCTURED_DATA_JSON_SYNTAX_ERROR",
                            ruleName = "JSON-LD Syntax Error",
                            category = RuleCategory.STRUCTURED_DATA,
                            severity = IssueSeverity.HIGH,
                            affectedUrl = page.url,
                            explanation = "Failed to parse JSON-LD block: ${e.message}",
                            evidence = jsonText.take(100),
                            recommendedFix = "Fix JSON syntax errors in the structured data block.",
                            documentationUrl = "https://schema.org"
                        )
                    )
                }
            }
        }

        // Findings come out in this order: alt, dimensions, then one entry per flagged JSON-LD
        // block in document order.
        return findings
    }
}
