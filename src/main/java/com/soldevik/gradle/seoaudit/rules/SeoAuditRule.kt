/*
 * Defines the contract each audit rule implements: given one page, its parsed document or null,
 * all crawled pages keyed by string, and config, return findings.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.CrawledPage
import org.jsoup.nodes.Document

interface SeoAuditRule {
    val ruleId: String
    val ruleName: String

    /**
     * Evaluate a single page to find violations or warnings.
     */
    fun evaluate(page: CrawledPage, document: Document?, allPages: Map<String, CrawledPage>, config: RulesConfig): List<AuditFinding>
}
