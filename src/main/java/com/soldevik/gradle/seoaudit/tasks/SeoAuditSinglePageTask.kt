/*
 * Swaps out page collection so the audit covers one page, the target URL fetched alone, while the
 * rest of the audit is inherited.
 */
package com.soldevik.gradle.seoaudit.tasks

import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.crawler.WebsiteCrawler
import com.soldevik.gradle.seoaudit.models.CrawledPage

/**
 * Audits the target URL alone, whatever crawl.enabled says.
 */
abstract class SeoAuditSinglePageTask : SeoAuditTask() {

    init {
        description = "Executes technical SEO audit of the target URL alone."
    }

    /**
     * Returns a one-entry map keyed by targetUrl; ext is not read, so crawl settings have no
     * effect here.
     */
    override fun crawlPages(crawler: WebsiteCrawler, ext: SeoAuditExtension, targetUrl: String): Map<String, CrawledPage> {
        return mapOf(targetUrl to crawler.crawlSingleUrl(targetUrl))
    }
}
