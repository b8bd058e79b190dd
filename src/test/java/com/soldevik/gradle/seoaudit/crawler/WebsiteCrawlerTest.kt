/*
 * Tests the crawler against a local TestSite, checking robots.txt rules, page and depth limits,
 * redirect handling, and allow and deny patterns. Each case compares the set of crawled paths with
 * the server's origin removed.
 */
package com.soldevik.gradle.seoaudit.crawler

import com.soldevik.gradle.seoaudit.TestSite
import com.soldevik.gradle.seoaudit.TestSite.Companion.page
import com.soldevik.gradle.seoaudit.models.CrawlConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WebsiteCrawlerTest {

    // A chain / -> /a.html -> /b.html -> /c.html, with /private/x.html and /docs/d.html off the start page;
    // /docs redirects to /docs/, and robots.txt keeps out addresses with a query
    private val site = TestSite(
        mapOf(
            "/" to page("Start", "<a href=\"/a.html\">a</a><a href=\"/private/x.html\">x</a><a href=\"/docs/d.html\">d</a><a href=\"/a.html?print=1\">p</a>"),
            "/a.html" to page("A", "<a href=\"/b.html\">b</a>"),
            "/b.html" to page("B", "<a href=\"/c.html\">c</a>"),
            "/c.html" to page("C", ""),
            "/private/x.html" to page("X", ""),
            "/docs/d.html" to page("D", ""),
            "/docs/" to page("Docs", "<a href=\"d.html\">d</a><a href=\"/a.html\">a</a>"),
            "/docs" to "REDIRECT /docs/",
            "/robots.txt" to "User-agent: *\nDisallow: /private/\nDisallow: /*?\n"
        )
    )

    @AfterEach
    fun stopSite() = site.close()

    /**
     * The configure lambda returns a changed copy of the base configuration; keys lose the
     * random-port origin so sets of paths can be compared.
     */
    private fun crawl(start: String = "/", config: CrawlConfiguration.() -> CrawlConfiguration = { this }): Set<String> {
        val base = CrawlConfiguration(websiteUrl = site.url + start, delayBetweenRequestsMillis = 0)
        return WebsiteCrawler(base.config()).crawl().keys.map { it.removePrefix(site.url) }.toSet()
    }

    @Test
    fun `robots txt Disallow is obeyed, and ignored when respectRobotsTxt is off`() {
        // /private/x.html and /a.html?print=1 are disallowed. /docs/ is missing because the start
        // page links only /docs/d.html.
        assertEquals(setOf("/", "/a.html", "/b.html", "/c.html", "/docs/d.html"), crawl())
        // Without robots.txt, the two disallowed addresses are added to the five: 5 + 2 = 7.
        assertEquals(7, crawl { copy(respectRobotsTxt = false) }.size)
    }

    @Test
    fun `maxPages crawls that many pages, the start page first`() {
        assertEquals(setOf("/"), crawl { copy(maxPages = 1) })
        for (maxPages in 2..3) {
            val pages = crawl { copy(maxPages = maxPages) }
            assertEquals(maxPages, pages.size)
            assert("/" in pages)
        }
    }

    @Test
    fun `maxDepth stops following links below that depth`() {
        assertEquals(setOf("/"), crawl { copy(maxDepth = 0) })
        // At depth 1, only the start page's own links are followed, minus the two disallowed ones.
        assertEquals(setOf("/", "/a.html", "/docs/d.html"), crawl { copy(maxDepth = 1) })
    }

    @Test
    fun `links on a redirected page resolve against the address it redirected to`() {
        // The key stays /docs, but d.html resolves against /docs/ to /docs/d.html.
        assertEquals(setOf("/docs", "/docs/d.html", "/a.html"), crawl("/docs") { copy(maxDepth = 1) })
    }

    @Test
    fun `denylist patterns skip URLs and allowlist patterns keep only matching ones`() {
        // Denying /a.html also cuts off /b.html and /c.html, which are reached only through it.
        assertEquals(setOf("/", "/docs/d.html"), crawl { copy(denylistPatterns = listOf("/a.html")) })
        // The allowlist drops /a.html, though /docs/ links to it.
        assertEquals(setOf("/docs/", "/docs/d.html"), crawl("/docs/") { copy(allowlistPatterns = listOf("/docs/")) })
    }
}
