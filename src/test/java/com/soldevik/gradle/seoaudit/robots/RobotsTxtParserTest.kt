/*
 * Tests robots.txt parsing: rule precedence by match length, choice of user-agent group, wildcard
 * and end anchors, and the Sitemap list.
 */
package com.soldevik.gradle.seoaudit.robots

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RobotsTxtParserTest {

    private val parser = RobotsTxtParser()

    @Test
    fun `the longest matching Allow or Disallow decides`() {
        // The trailing # comment is stripped, so the last rule is /shop/public/drafts.
        val robots = parser.parse("User-agent: *\nDisallow: /shop/\nAllow: /shop/public/\nDisallow: /shop/public/drafts # wip\n")
        assertTrue(robots.isAllowed("/about"))
        assertFalse(robots.isAllowed("/shop/cart"))
        assertTrue(robots.isAllowed("/shop/public/item"))
        // Disallow /shop/public/drafts (19 characters) is longer than Allow /shop/public/ (13), so
        // it wins.
        assertFalse(robots.isAllowed("/shop/public/drafts/1"))
    }

    @Test
    fun `a group naming the user agent applies before the wildcard group`() {
        val robots = parser.parse("User-agent: *\nDisallow: /\n\nUser-agent: SiteAuditBot\nDisallow: /tmp/\n")
        // A versioned agent such as SiteAuditBot/1.0 still picks the SiteAuditBot group over the
        // wildcard one.
        assertTrue(robots.isAllowed("/page", "SiteAuditBot/1.0"))
        assertFalse(robots.isAllowed("/tmp/x", "SiteAuditBot/1.0"))
        assertFalse(robots.isAllowed("/page", "OtherBot"))
        // With neither a matching group nor a wildcard group, every path is allowed.
        assertTrue(parser.parse("User-agent: OtherBot\nDisallow: /\n").isAllowed("/page", "SiteAuditBot"))
    }

    @Test
    fun `consecutive user-agent lines share the rules that follow them`() {
        val robots = parser.parse("User-agent: SiteAuditBot\nUser-agent: OtherBot\nDisallow: /tmp/\n\nUser-agent: *\nDisallow:\n")
        assertFalse(robots.isAllowed("/tmp/x", "SiteAuditBot/1.0"))
        assertFalse(robots.isAllowed("/tmp/x", "OtherBot"))
        // The wildcard group's empty Disallow allows everything for agents not named elsewhere.
        assertTrue(robots.isAllowed("/tmp/x", "ThirdBot"))
    }

    @Test
    fun `a star in a rule matches any characters and a final dollar ends the path`() {
        val robots = parser.parse("User-agent: *\nDisallow: /*.pdf$\nDisallow: /shop/\nAllow: /shop/*/public\n")
        assertFalse(robots.isAllowed("/files/a.pdf"))
        // The $ anchors the match at the end, so a path that continues after .pdf is allowed.
        assertTrue(robots.isAllowed("/files/a.pdf.html"))
        assertTrue(robots.isAllowed("/shop/tents/public"))
    }

    @Test
    fun `Sitemap lines are collected once each`() {
        // A Sitemap line counts even outside a group, and a repeat is dropped while first-seen
        // order is kept.
        val robots = parser.parse("Sitemap: https://a.example/s1.xml\nUser-agent: *\nSitemap: https://a.example/s1.xml\nSitemap: https://a.example/s2.xml\n")
        assertEquals(listOf("https://a.example/s1.xml", "https://a.example/s2.xml"), robots.sitemaps)
    }
}
