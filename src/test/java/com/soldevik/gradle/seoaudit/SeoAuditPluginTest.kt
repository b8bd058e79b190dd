/*
 * End-to-end tests that apply the plugin by its id to a ProjectBuilder project aimed at a local
 * TestSite. They run task actions directly and check the audit data saved as JSON under
 * build/reports/seo-audit. Tasks that read saved data depend on an earlier seoAudit run in the
 * same project directory.
 */
package com.soldevik.gradle.seoaudit

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.soldevik.gradle.seoaudit.TestSite.Companion.page
import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.models.AuditReportData
import com.soldevik.gradle.seoaudit.models.RuleCategory
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SeoAuditPluginTest {

    @TempDir
    lateinit var projectDir: File

    /**
     * The home page links to a 404 page and has an image without alt text. About has no
     * description, and Products repeats About's title. /docs redirects to /docs/, whose relative
     * link resolves to /docs/gone.html. /orphan.html is reached only through robots.txt, then the
     * sitemap index, then sitemap.xml.
     */
    private val site = TestSite(
        mapOf(
            "/" to page(
                "Home of the Test Shop for Audits",
                "<h1>Home</h1><a href=\"/about.html\">About</a><a href=\"/products.html\">Products</a>" +
                    "<a href=\"/missing.html\">Gone</a><img src=\"/a.png\" width=\"1\" height=\"1\"><a href=\"/docs\">Docs</a>"
            ),
            "/docs" to "REDIRECT /docs/",
            "/docs/" to page("Documentation of the Test Shop", "<h1>Docs</h1><a href=\"gone.html\">Gone</a>"),
            "/about.html" to page("About the Test Shop and Products", "<h1>About</h1><a href=\"/\">Home</a>", head = ""),
            "/products.html" to page("About the Test Shop and Products", "<h1>Products</h1>"),
            "/orphan.html" to page("A Page That No Link Reaches At All", "<h1>Orphan</h1>"),
            "/robots.txt" to "User-agent: *\nSitemap: BASE/sitemap-index.xml\n",
            "/sitemap-index.xml" to "<sitemapindex><sitemap><loc>BASE/sitemap.xml</loc></sitemap></sitemapindex>",
            "/sitemap.xml" to "<urlset><url><loc>BASE/</loc></url><url><loc>BASE/orphan.html</loc></url></urlset>"
        )
    )

    @AfterEach
    fun stopSite() = site.close()

    /**
     * A zero delay keeps the crawl from pausing between requests; the trailing slash makes the
     * target the home page.
     */
    private fun project(): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("com.soldevik.gradle.seoaudit")
        project.seoAudit.websiteUrl.set(site.url + "/")
        project.seoAudit.crawl.delayBetweenRequestsMillis.set(0L)
        return project
    }

    private val Project.seoAudit get() = extensions.getByType(SeoAuditExtension::class.java)

    /**
     * Runs the actions without Gradle's task graph, so no dependent task runs first and each test
     * calls seoAudit itself where needed.
     */
    private fun Project.run(taskName: String) {
        val task = tasks.getByName(taskName)
        task.actions.forEach { it.execute(task) }
    }

    private val reportDir get() = File(projectDir, "build/reports/seo-audit")

    private fun savedData(): AuditReportData =
        ObjectMapper().registerKotlinModule().readValue(File(reportDir, "latest-audit-data.json"), AuditReportData::class.java)

    /**
     * Removing the server's origin, which has a random port, lets assertions name plain paths.
     */
    private fun findings() = savedData().findings.map { it.ruleId to it.affectedUrl.removePrefix(site.url) }

    @Test
    fun `applying the plugin by its id gives the extension and the six tasks`() {
        val project = project()
        val names = listOf("seoAudit", "seoAuditSinglePage", "seoAuditSitemap", "seoAuditLinks", "seoAuditReport", "seoAuditCheck")
        names.forEach { assertEquals("verification", project.tasks.getByName(it).group) }
    }

    @Test
    fun `seoAudit crawls the site, finds its faults and writes the reports`() {
        val project = project()
        project.run("seoAudit")

        val findings = findings()
        assertTrue(("META_DESC_MISSING" to "/about.html") in findings)
        assertTrue(("META_TITLE_DUPLICATE" to "/products.html") in findings)
        assertTrue(("LINK_INTERNAL_BROKEN" to "/") in findings)
        assertTrue(("IMAGE_ALT_MISSING" to "/") in findings)
        // Links from / reach six addresses: /, /about.html, /products.html, /missing.html, /docs
        // and /docs/gone.html; no link reaches /orphan.html.
        assertEquals(6, savedData().summary.totalPagesAudited)
        listOf("index.html", "seo-audit.json", "seo-audit.xml").forEach { assertTrue(File(reportDir, it).isFile, it) }

        // With crawling off, only the target URL is audited.
        project.seoAudit.crawl.enabled.set(false)
        project.run("seoAudit")
        assertEquals(listOf(site.url + "/"), savedData().pageResults.map { it.url })
    }

    @Test
    fun `seoAudit fails with its own message when no URL is given`() {
        val project = project()
        // The cast picks the nullable overload, which clears the property.
        project.seoAudit.websiteUrl.set(null as String?)
        val error = assertThrows<GradleException> { project.run("seoAudit") }
        assertTrue(error.message!!.startsWith("No target website URL configured"))
    }

    @Test
    fun `seoAuditSinglePage audits the target URL alone`() {
        project().run("seoAuditSinglePage")
        assertEquals(listOf(site.url + "/"), savedData().crawledPagesSummary)
    }

    @Test
    fun `seoAuditSitemap audits the URLs of the sitemap index that robots txt names`() {
        project().run("seoAuditSitemap")
        // The order follows sitemap.xml, and the orphan page appears even though no link reaches
        // it.
        assertEquals(listOf(site.url + "/", site.url + "/orphan.html"), savedData().crawledPagesSummary)
    }

    @Test
    fun `seoAuditSitemap fails naming the sitemap it tried when none lists a URL`() {
        val project = project()
        // The empty site has no robots.txt and no sitemap, so the task falls back to /sitemap.xml;
        // that returns a 404 page with no URLs, and the error names it.
        TestSite(mapOf("/" to page("Empty", ""))).use { empty ->
            project.seoAudit.websiteUrl.set(empty.url + "/")
            val error = assertThrows<GradleException> { project.run("seoAuditSitemap") }
            assertTrue(error.message!!.contains(empty.url + "/sitemap.xml"), error.message)
        }
    }

    @Test
    fun `seoAuditLinks reports crawlability and link findings alone`() {
        project().run("seoAuditLinks")
        val categories = savedData().findings.map { it.category }.toSet()
        assertEquals(setOf(RuleCategory.CRAWLABILITY_INDEXABILITY, RuleCategory.LINK_ANALYSIS), categories)
        assertTrue(("LINK_INTERNAL_BROKEN" to "/") in findings())
        // The broken link on the redirected docs page is reported under /docs, the address that
        // was requested.
        assertTrue(("LINK_INTERNAL_BROKEN" to "/docs") in findings())
    }

    @Test
    fun `seoAuditReport rewrites the reports from the saved data without crawling`() {
        val project = project()
        project.seoAudit.reports.xml.set(false)
        project.run("seoAudit")
        assertFalse(File(reportDir, "seo-audit.xml").exists())

        // The server is stopped, so the reports can only come from the saved data.
        site.close()
        project.seoAudit.reports.xml.set(true)
        project.run("seoAuditReport")
        assertTrue(File(reportDir, "seo-audit.xml").readText().contains("LINK_INTERNAL_BROKEN"))
    }

    @Test
    fun `seoAuditCheck fails with the gate's reasons and passes under relaxed thresholds`() {
        val project = project()
        project.run("seoAudit")
        // The check reads the summary saved by the audit, so this site fails under the default
        // thresholds.
        val error = assertThrows<GradleException> { project.run("seoAuditCheck") }
        assertTrue(error.message!!.contains("below the configured minimum score"), error.message)

        project.seoAudit.thresholds.minimumScore.set(0)
        project.seoAudit.thresholds.failOnCriticalIssues.set(false)
        // The audit runs again because the gate's result is stored with the data, not worked out
        // by seoAuditCheck.
        project.run("seoAudit")
        project.run("seoAuditCheck")
    }

    @Test
    fun `seoAuditCheck and seoAuditReport ask for seoAudit first when no data is saved`() {
        val project = project()
        // The fresh temporary project directory has no saved audit data.
        for (taskName in listOf("seoAuditCheck", "seoAuditReport")) {
            val error = assertThrows<GradleException> { project.run(taskName) }
            assertTrue(error.message!!.endsWith("Run seoAudit first."), error.message)
        }
    }
}
