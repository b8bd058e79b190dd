/*
 * Runs every configured rule against one crawled page and concatenates their findings in rule
 * order.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class SeoAuditEngine(
    private val config: RulesConfig,
    private val rules: List<SeoAuditRule> = listOf(
        PageMetadataRules(),
        HeadingAndContentRules(),
        CrawlabilityAndLinkRules(),
        ImageAndStructuredDataRules(),
        SocialAndSecurityRules(),
        TechnicalSignalsAndUrlRules()
    )
) {
    fun auditPage(page: CrawledPage, allPages: Map<String, CrawledPage>): List<AuditFinding> {
        // finalUrl serves as the base URI for resolving relative links; empty HTML or a parse
        // exception hands every rule a null document.
        val doc = if (page.html.isNotEmpty()) {
            try {
                Jsoup.parse(page.html, page.finalUrl)
            } catch (e: Exception) {
                null
            }
        } else null

        val allFindings = mutableListOf<AuditFinding>()

        // An exception from one rule discards only that rule's findings, and later rules still
        // run.
        for (rule in rules) {
            try {
                allFindings.addAll(rule.evaluate(page, doc, allPages, config))
            } catch (e: Exception) {
                // To be safe and fault-tolerant, wrap each rule (so failure in one rule doesn't break the rest)
            }
        }

        return allFindings
    }
}
