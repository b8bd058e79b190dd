/*
 * Narrows the shared audit task to a single rule set; crawling, reporting and everything else is
 * inherited from SeoAuditTask.
 */
package com.soldevik.gradle.seoaudit.tasks

import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.rules.CrawlabilityAndLinkRules
import com.soldevik.gradle.seoaudit.rules.SeoAuditEngine

/**
 * Crawls as seoAudit does and audits crawlability and links alone.
 */
abstract class SeoAuditLinksTask : SeoAuditTask() {

    init {
        description = "Executes crawlability and link audit across crawled website pages."
    }

    /**
     * Gives the engine CrawlabilityAndLinkRules as its only rule set, with ext.rules as its
     * settings.
     */
    override fun createAuditEngine(ext: SeoAuditExtension) =
        SeoAuditEngine(ext.rules, listOf(CrawlabilityAndLinkRules()))
}
