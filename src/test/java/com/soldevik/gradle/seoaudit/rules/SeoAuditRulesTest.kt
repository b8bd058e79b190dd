/*
 * Tests each SEO rule class alone through evaluate. Pages are built in memory and parsed with
 * Jsoup against their own URL. A RulesConfig built by Gradle's ObjectFactory supplies the rule
 * settings. Other pages are passed in for cross-page checks such as duplicate titles and broken
 * links.
 */
package com.soldevik.gradle.seoaudit.rules

import com.soldevik.gradle.seoaudit.config.RulesConfig
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import org.gradle.testfixtures.ProjectBuilder
import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SeoAuditRulesTest {

    /**
     * The ObjectFactory gives the config's properties their defaults. JUnit makes a new instance
     * for each test, so the setting changed in the headings test does not carry over.
     */
    private val config = ProjectBuilder.builder().build().objects.newInstance(RulesConfig::class.java)

    /**
     * Two hundred words is enough body text that CONTENT_THIN does not fire where a test does not
     * expect it.
     */
    private val words = "word ".repeat(200)

    /**
     * The html element always carries lang="en", so HTML_LANG_MISSING fires only for pages built
     * by hand.
     */
    private fun page(
        body: String,
        head: String = "",
        url: String = "https://shop.example/",
        statusCode: Int = 200,
        headers: Map<String, List<String>> = emptyMap(),
        depth: Int = 0,
        responseTimeMs: Long = 10,
        byteSize: Long = 1000
    ) = CrawledPage(url, statusCode, headers, "<html lang=\"en\"><head>$head</head><body>$body</body></html>", responseTimeMs, byteSize, depth)

    /**
     * By default, the page is the only one the rule can see, so cross-page findings need an
     * explicit list.
     */
    private fun SeoAuditRule.findings(page: CrawledPage, allPages: List<CrawledPage> = listOf(page)) =
        evaluate(page, Jsoup.parse(page.html, page.url), allPages.associateBy { it.url }, config)

    private fun SeoAuditRule.ids(page: CrawledPage, allPages: List<CrawledPage> = listOf(page)) =
        findings(page, allPages).map { it.ruleId }.toSet()

    @Test
    fun `page metadata - a complete head passes, whatever the case of its names`() {
        // Mixed-case names such as Description, Canonical and VIEWPORT still count as present.
        val head = "<title>A Well Described Page About Storm Tents</title>" +
            "<meta name=\"Description\" content=\"${"Tents for storms. ".repeat(5)}\">" +
            "<link rel=\"Canonical\" href=\"https://shop.example/\"><meta name=\"VIEWPORT\" content=\"width=device-width\">"
        assertEquals(emptySet<String>(), PageMetadataRules().ids(page("", head)))
    }

    @Test
    fun `page metadata - missing tags`() {
        // Built by hand so that the html element has no lang attribute.
        val bare = CrawledPage("https://shop.example/", 200, emptyMap(), "<html><head></head><body></body></html>", 10, 100, 0)
        val findings = PageMetadataRules().findings(bare)
        assertEquals(
            setOf("META_TITLE_MISSING", "META_DESC_MISSING", "CANONICAL_MISSING", "VIEWPORT_MISSING", "HTML_LANG_MISSING"),
            findings.map { it.ruleId }.toSet()
        )
        assertEquals(IssueSeverity.CRITICAL, findings.first { it.ruleId == "META_TITLE_MISSING" }.severity)
    }

    @Test
    fun `page metadata - values too short, too long, relative, empty, repeated or duplicated`() {
        val viewport = "<meta name=\"viewport\" content=\"width=device-width\">"
        // A five-character title, a six-character description and a canonical href without a host.
        val short = page("", "<title>Tents</title><meta name=\"description\" content=\"Tents.\"><link rel=\"canonical\" href=\"/tents\">$viewport")
        assertEquals(setOf("META_TITLE_TOO_SHORT", "META_DESC_TOO_SHORT", "CANONICAL_RELATIVE"), PageMetadataRules().ids(short))

        // The six repeats give a title of more than 70 characters, and the description has 161.
        // The empty canonical is reported both as empty and as one of two.
        val long = page(
            "",
            "<title>${"Storm Tents ".repeat(6)}</title><title>Other</title><meta name=\"description\" content=\"${"x".repeat(161)}\">" +
                "<link rel=\"canonical\" href=\"\"><link rel=\"canonical\" href=\"https://shop.example/\">$viewport"
        )
        assertEquals(
            setOf("META_TITLE_TOO_LONG", "META_TITLE_MULTIPLE", "META_DESC_TOO_LONG", "CANONICAL_EMPTY", "CANONICAL_MULTIPLE"),
            PageMetadataRules().ids(long)
        )

        val first = page("", "<title>Storm Tents &amp; Packs for Every Trail</title>", url = "https://shop.example/a")
        // The uppercase tag, its attribute and the &amp; entity do not stop the titles from
        // matching.
        val second = page("", "<TITLE lang=\"en\">Storm Tents &amp; Packs for Every Trail</TITLE>", url = "https://shop.example/b")
        assert("META_TITLE_DUPLICATE" in PageMetadataRules().ids(first, listOf(first, second)))
        // Without the second page there is nothing to duplicate.
        assert("META_TITLE_DUPLICATE" !in PageMetadataRules().ids(first))
    }

    @Test
    fun `headings and content`() {
        assertEquals(setOf("HEADING_H1_MISSING", "CONTENT_THIN"), HeadingAndContentRules().ids(page("<p>Few words.</p>")))
        // The second h1 is both extra and empty, and h2 followed by h4 skips a level.
        assertEquals(
            setOf("HEADING_H1_MULTIPLE", "HEADING_H1_EMPTY", "HEADING_HIERARCHY_SKIPPED"),
            HeadingAndContentRules().ids(page("<h1>Tents</h1><h1></h1><h2>Sizes</h2><h4>Small</h4><p>$words</p>"))
        )
        assertEquals(emptySet<String>(), HeadingAndContentRules().ids(page("<h1>Tents</h1><h2>Sizes</h2><h3>Small</h3><p>$words</p>")))
        config.checkHeadings.set(false)
        // With checkHeadings off, an empty page yields nothing, so the thin-content check is
        // switched off by the same setting.
        assertEquals(emptySet<String>(), HeadingAndContentRules().ids(page("")))
    }

    @Test
    fun `crawlability - HTTP errors end the checks, with a severity by status`() {
        // The empty anchor and depth 9 are not reported, because an error status ends the checks.
        // A 404 is HIGH and a 503 is CRITICAL.
        val notFound = CrawlabilityAndLinkRules().findings(page("<a href=\"\"></a>", statusCode = 404, depth = 9))
        assertEquals(listOf("HTTP_ERROR_404" to IssueSeverity.HIGH), notFound.map { it.ruleId to it.severity })
        val serverError = CrawlabilityAndLinkRules().findings(page("", statusCode = 503))
        assertEquals(listOf("HTTP_ERROR_503" to IssueSeverity.CRITICAL), serverError.map { it.ruleId to it.severity })
    }

    @Test
    fun `crawlability - noindex, broken internal links, empty anchors and depth`() {
        val broken = page("", url = "https://shop.example/gone", statusCode = 404)
        // Only /x counts as an empty anchor: the image with alt text gives /y content, and the
        // #top fragment is not counted.
        val linking = page(
            "<a href=\"/gone\">Gone</a><a href=\"/x\"></a><a href=\"/y\"><img src=\"y.png\" alt=\"Y\"></a><a href=\"#top\"></a>",
            "<meta name=\"ROBOTS\" content=\"NOINDEX\">",
            depth = 5
        )
        assertEquals(
            setOf("ROBOTS_NOINDEX", "LINK_INTERNAL_BROKEN", "LINK_EMPTY_ANCHOR", "CRAWL_DEPTH_EXCESSIVE"),
            CrawlabilityAndLinkRules().ids(linking, listOf(linking, broken))
        )
        // The evidence count stays at 1 even without the broken page in the list.
        assertEquals("1 empty anchors on page", CrawlabilityAndLinkRules().findings(linking).first { it.ruleId == "LINK_EMPTY_ANCHOR" }.evidence)
        // An X-Robots-Tag header marks noindex as well, and depth 4 is not yet excessive.
        val header = page("", headers = mapOf("X-Robots-Tag" to listOf("noindex, nofollow")), depth = 4)
        assertEquals(setOf("ROBOTS_NOINDEX"), CrawlabilityAndLinkRules().ids(header))
    }

    @Test
    fun `images - alt text unless decorative, and dimensions`() {
        // a.png lacks alt. b.png is decorative through role. An empty alt on c.png counts as
        // present. Only c.png has both dimensions, so two images lack them.
        val images = page("<img src=\"a.png\"><img src=\"b.png\" role=\"presentation\"><img src=\"c.png\" alt=\"\" width=\"1\" height=\"1\">")
        val findings = ImageAndStructuredDataRules().findings(images).associateBy { it.ruleId }
        assertEquals("1 image(s) without alt", findings.getValue("IMAGE_ALT_MISSING").evidence)
        assertEquals("2 image(s) without explicit width/height", findings.getValue("IMAGE_DIMENSIONS_MISSING").evidence)
    }

    @Test
    fun `structured data - empty, malformed and untyped JSON-LD, typed by a graph or a type array`() {
        val ld = { json: String -> "<script type=\"application/ld+json\">$json</script>" }
        val typed = ld("{ \"@type\": \"Product\" }") + ld("{ \"@graph\": [{ \"@type\": \"Organization\" }] }") + ld("{ \"@type\": [\"Product\", \"Thing\"] }")
        // The findings come in block order, one for each faulty block. The three typed blocks
        // pass, whether the type is direct, inside @graph or given as an array.
        val blocks = page(ld("") + ld("{ \"@type\": ") + ld("{ \"name\": \"Tent\" }") + typed)
        assertEquals(
            listOf("STRUCTURED_DATA_EMPTY", "STRUCTURED_DATA_JSON_SYNTAX_ERROR", "STRUCTURED_DATA_TYPE_MISSING"),
            ImageAndStructuredDataRules().findings(blocks).map { it.ruleId }
        )
    }

    @Test
    fun `security headers by protocol, and social tags`() {
        // Over plain HTTP, the site is reported as insecure instead of missing HSTS. The nosniff
        // header stops the X-Content-Type-Options finding.
        val http = page("", url = "http://shop.example/", headers = mapOf("X-Content-Type-Options" to listOf("nosniff")))
        assertEquals(
            setOf("SECURITY_INSECURE_HTTP", "OG_TITLE_MISSING", "OG_DESC_MISSING", "OG_IMAGE_MISSING", "TWITTER_CARD_MISSING"),
            SocialAndSecurityRules().ids(http)
        )
        val social = listOf("og:title", "og:description", "og:image").joinToString("") { "<meta property=\"$it\" content=\"x\">" } +
            "<meta name=\"twitter:card\" content=\"summary\">"
        // The lowercase header name is still recognised as HSTS.
        val https = page("", social, headers = mapOf("strict-transport-security" to listOf("max-age=1")))
        assertEquals(setOf("SECURITY_X_CONTENT_TYPE_OPTIONS_MISSING"), SocialAndSecurityRules().ids(https))
        assertEquals(setOf("SECURITY_HSTS_MISSING", "SECURITY_X_CONTENT_TYPE_OPTIONS_MISSING"), SocialAndSecurityRules().ids(page("", social)))
    }

    @Test
    fun `performance signals, URL quality and hreflang`() {
        // The URL is 27 + 120 + 16 = 163 characters long and has an uppercase letter and four
        // query parameters. The response takes 2500 ms and the HTML is 3 MiB. The empty hreflang
        // href is invalid.
        val slow = page(
            "",
            "<link rel=\"alternate\" hreflang=\"de\" href=\"\"><link rel=\"alternate\" hreflang=\"en\" href=\"https://shop.example/en\">",
            url = "https://shop.example/Tents/${"storm-".repeat(20)}?a=1&b=2&c=3&d=4",
            responseTimeMs = 2500,
            byteSize = 3L * 1024 * 1024
        )
        assertEquals(
            setOf("PERF_SLOW_RESPONSE", "PERF_LARGE_HTML", "URL_LENGTH_EXCESSIVE", "URL_UPPERCASE_CHARACTERS", "URL_QUERY_COMPLEX", "HREFLANG_INVALID_SYNTAX"),
            TechnicalSignalsAndUrlRules().ids(slow)
        )
        // Three query parameters are not yet complex.
        assertEquals(emptySet<String>(), TechnicalSignalsAndUrlRules().ids(page("", url = "https://shop.example/tents?a=1&b=2&c=3")))
    }
}
