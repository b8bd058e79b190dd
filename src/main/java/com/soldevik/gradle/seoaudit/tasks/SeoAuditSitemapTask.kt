/*
 * Audits the pages that XML sitemaps list instead of following links. crawlPages finds sitemaps
 * through robots.txt at the site root, or falls back to /sitemap.xml. It gathers page URLs from
 * each sitemap and from one level of child sitemaps, then fetches each URL once through the
 * crawler.
 */
package com.soldevik.gradle.seoaudit.tasks

import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.crawler.WebsiteCrawler
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.robots.RobotsTxtParser
import java.net.URI
import org.gradle.api.GradleException
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Audits the URLs that the website's XML sitemaps list.
 * The sitemaps are those named in robots.txt, else /sitemap.xml.
 */
abstract class SeoAuditSitemapTask : SeoAuditTask() {

    init {
        description = "Executes technical SEO audit across the URLs of the website's XML sitemap."
    }

    override fun crawlPages(crawler: WebsiteCrawler, ext: SeoAuditExtension, targetUrl: String): Map<String, CrawledPage> {
        val origin = URI.create(targetUrl)
        val robots = crawler.fetchRaw(origin.resolve("/robots.txt").toString(), "text/plain")
        val declaredSitemaps = if (robots.statusCode == 200) RobotsTxtParser().parse(robots.html).sitemaps else emptyList()
        // The fallback covers both a robots.txt without Sitemap lines and one that did not answer
        // 200.
        val sitemapUrls = declaredSitemaps.ifEmpty { listOf(origin.resolve("/sitemap.xml").toString()) }

        // A sitemap index lists child sitemaps, whose URLs are read in turn
        val pageUrls = sitemapUrls.flatMap { sitemapUrl ->
            val sitemap = readSitemap(crawler, sitemapUrl)
            // A child that is itself an index has no url > loc elements and adds nothing. Blanks
            // and duplicates are removed before the maxPages cut, so repeats across sitemaps do
            // not use up the limit.
            sitemap.select("url > loc") + sitemap.select("sitemap > loc").flatMap { readSitemap(crawler, it.text().trim()).select("url > loc") }
        }.map { it.text().trim() }.filter { it.isNotEmpty() }.distinct().take(ext.crawl.maxPages.get())

        if (pageUrls.isEmpty()) {
            throw GradleException("No URLs found in the XML sitemap(s): ${sitemapUrls.joinToString()}")
        }
        logger.lifecycle("Sitemap lists ${pageUrls.size} URL(s) to audit")
        // Each URL is fetched alone with no link following, and the map keeps the sitemap's order.
        return pageUrls.associateWith { crawler.crawlSingleUrl(it) }
    }

    /**
     * The body is parsed as XML whatever its status code; an error page has no loc elements, which
     * can lead to the empty-list failure above.
     */
    private fun readSitemap(crawler: WebsiteCrawler, sitemapUrl: String) =
        Jsoup.parse(crawler.fetchRaw(sitemapUrl, "application/xml").html, sitemapUrl, Parser.xmlParser())
}
