/*
 * Runs a technical SEO audit as a Gradle task. It resolves a target URL, crawls the site (or
 * fetches only that URL), audits each page, scores the combined findings, writes the enabled
 * report formats, saves the raw report data as JSON, and logs a summary. executeAudit drives these
 * steps in that order. crawlPages and createAuditEngine are open hooks that subclasses can
 * override. readSavedReportData reads back the JSON file that executeAudit writes, so it needs an
 * earlier run into the same output directory.
 */
package com.soldevik.gradle.seoaudit.tasks

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.crawler.WebsiteCrawler
import com.soldevik.gradle.seoaudit.models.AuditReportData
import com.soldevik.gradle.seoaudit.models.AuditSummary
import com.soldevik.gradle.seoaudit.models.CrawlConfiguration
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.PageAuditResult
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.reports.ReportGenerator
import com.soldevik.gradle.seoaudit.rules.SeoAuditEngine
import com.soldevik.gradle.seoaudit.scoring.ScoringEngine
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import java.io.File

/**
 * Main Gradle Task that drives technical SEO audits.
 */
abstract class SeoAuditTask : DefaultTask() {

    /**
     * Marked Internal, so Gradle does not treat the extension's settings as task inputs. They are
     * read only when the action runs.
     */
    @get:Internal
    val extension: Property<SeoAuditExtension> = project.objects.property(SeoAuditExtension::class.java)

    /**
     * Optional input that is filled only by the --url command-line option through setCliUrl.
     * getEffectiveUrl ignores it when blank.
     */
    @get:Input
    @get:Optional
    val cliUrl: Property<String> = project.objects.property(String::class.java)

    /**
     * Declared as the task's output directory. Reports, the JSON data file and readSavedReportData
     * all use this location.
     */
    @get:OutputDirectory
    val outputDirectory: DirectoryProperty = project.objects.directoryProperty()

    init {
        group = "verification"
        description = "Executes technical SEO audit across crawled website pages."
    }

    /**
     * Exposes this setter as the --url command-line option, which takes precedence over every
     * other URL source.
     */
    @Option(option = "url", description = "The target URL to audit.")
    fun setCliUrl(url: String) {
        this.cliUrl.set(url)
    }

    @TaskAction
    open fun executeAudit() {
        // Property.get() throws if no extension was assigned, so a plugin must set it before the
        // task runs.
        val ext = extension.get()
        val targetUrl = getEffectiveUrl(ext)

        // Catches the empty string that getEffectiveUrl returns when no source supplies a URL.
        if (targetUrl.isBlank()) {
            throw GradleException(
                "No target website URL configured. Specify 'seoAudit { websiteUrl.set(\"...\") }' " +
                "or command line property -Pseo.audit.url=..."
            )
        }

        val outDir = outputDirectory.asFile.get()
        logger.lifecycle("================================================================================")
        logger.lifecycle("SEO WebChecker: Starting technical SEO audit for $targetUrl")
        logger.lifecycle("================================================================================")

        // The elapsed time is taken right after the crawl, so it covers crawling only. That same
        // value is passed to the scoring engine.
        val startTime = System.currentTimeMillis()

        // 1. Crawl the website
        val crawlConfig = CrawlConfiguration(
            websiteUrl = targetUrl,
            maxPages = ext.crawl.maxPages.get(),
            maxDepth = ext.crawl.maxDepth.get(),
            concurrency = ext.crawl.concurrency.get(),
            requestTimeoutSeconds = ext.crawl.requestTimeoutSeconds.get(),
            delayBetweenRequestsMillis = ext.crawl.delayBetweenRequestsMillis.get(),
            respectRobotsTxt = ext.crawl.respectRobotsTxt.get(),
            followRedirects = ext.crawl.followRedirects.get(),
            userAgent = ext.crawl.userAgent.get(),
            allowlistPatterns = ext.crawl.allowlistPatterns.get(),
            denylistPatterns = ext.crawl.denylistPatterns.get()
        )

        // Crawler messages go to the info log level, so they appear only when Gradle runs with
        // --info or a finer level.
        val crawler = WebsiteCrawler(crawlConfig) { msg -> logger.info("[SEO Crawler] $msg") }
        val crawledPages = crawlPages(crawler, ext, targetUrl)

        val crawlElapsed = System.currentTimeMillis() - startTime
        logger.lifecycle("Crawled ${crawledPages.size} page(s) in ${crawlElapsed}ms")

        // 2. Audit each page and compile results
        val engine = createAuditEngine(ext)
        val allFindings = mutableListOf<AuditFinding>()
        val pageResults = mutableListOf<PageAuditResult>()

        // Each page is audited against the full crawled map, which lets rules compare a page with
        // the others. Findings are collected both globally and per page.
        for ((url, page) in crawledPages) {
            val pageFindings = engine.auditPage(page, crawledPages)
            allFindings.addAll(pageFindings)

            // Per-page result with the remaining fields left at their defaults
            pageResults.add(
                PageAuditResult(
                    url = url,
                    statusCode = page.statusCode,
                    responseTimeMs = page.responseTimeMs,
                    htmlSizeKb = page.byteSize / 1024.0,
                    depth = page.depth,
                    findings = pageFindings
                )
            )
        }

        // 3. Score results and generate report aggregates
        val scoringEngine = ScoringEngine(ext.thresholds)
        // A status of 0 counts as failed along with every 4xx and 5xx code. For example, pages
        // returning 200, 404 and 0 give a count of 2.
        val failedRequestsCount = crawledPages.values.count { it.statusCode >= 400 || it.statusCode == 0 }
        val summary = scoringEngine.calculateSummary(allFindings, crawledPages.size, 0, failedRequestsCount, crawlElapsed)

        val reportData = AuditReportData(
            targetWebsite = targetUrl,
            summary = summary,
            findings = allFindings,
            pageResults = pageResults,
            crawledPagesSummary = crawledPages.keys.toList()
        )

        // 4. Render configured output formats
        generateReports(ext, reportData, outDir)

        // Store the raw report data as JSON next to the reports
        val cachedReportFile = File(outDir, "latest-audit-data.json")
        // The Kotlin module lets Jackson build the Kotlin model classes when readSavedReportData
        // reads this file back.
        val mapper = ObjectMapper()
            .registerKotlinModule()
        // Overwrites any earlier data file. The file name must stay identical to the one used in
        // readSavedReportData.
        mapper.writeValue(cachedReportFile, reportData)

        printConsoleSummary(summary, outDir)
    }

    /**
     * Fetches the pages to audit.
     */
    protected open fun crawlPages(crawler: WebsiteCrawler, ext: SeoAuditExtension, targetUrl: String): Map<String, CrawledPage> {
        // When crawling is disabled, only the target URL is fetched, giving a one-entry map keyed
        // by that URL. The page count is then 1.
        return if (ext.crawl.enabled.get()) {
            crawler.crawl()
        } else {
            val page = crawler.crawlSingleUrl(targetUrl)
            mapOf(targetUrl to page)
        }
    }

    /**
     * Creates the engine that audits each page.
     */
    protected open fun createAuditEngine(ext: SeoAuditExtension) = SeoAuditEngine(ext.rules)

    /**
     * Renders the report formats that the extension enables.
     */
    protected fun generateReports(ext: SeoAuditExtension, reportData: AuditReportData, outDir: File) {
        // Each format flag is read from the extension here. Which files appear in outDir depends
        // on ReportGenerator.
        val reportGen = ReportGenerator()
        reportGen.generateReports(
            reportData = reportData,
            outputDir = outDir,
            generateHtml = ext.reports.html.get(),
            generateJson = ext.reports.json.get(),
            generateXml = ext.reports.xml.get()
        )
    }

    /**
     * Reads the audit data that the last seoAudit run stored.
     */
    protected fun readSavedReportData(): AuditReportData {
        // Uses the same directory and file name that executeAudit writes to.
        val cachedReportFile = File(outputDirectory.asFile.get(), "latest-audit-data.json")
        if (!cachedReportFile.exists()) {
            throw GradleException("No saved SEO audit data at ${cachedReportFile.absolutePath}. Run seoAudit first.")
        }
        // Deserializes the whole report, including the summary, findings and page results, into
        // the same model that was written.
        return ObjectMapper().registerKotlinModule().readValue(cachedReportFile, AuditReportData::class.java)
    }

    protected fun getEffectiveUrl(ext: SeoAuditExtension): String {
        // Precedence is the --url option, then the seo.audit.url project property, then the
        // extension's websiteUrl. For example, with --url=a and -Pseo.audit.url=b, the result is
        // a.
        if (cliUrl.isPresent && !cliUrl.get().isBlank()) return cliUrl.get()
        // hasProperty is checked first because project.property throws for a property that does
        // not exist.
        if (project.hasProperty("seo.audit.url")) {
            val propVal = project.property("seo.audit.url")?.toString()
            if (!propVal.isNullOrBlank()) return propVal
        }
        // Returning an empty string instead of null leaves the error to the blank check in
        // executeAudit.
        return if (ext.websiteUrl.isPresent) ext.websiteUrl.get() else ""
    }

    private fun printConsoleSummary(summary: AuditSummary, outDir: File) {
        logger.lifecycle("--------------------------------------------------------------------------------")
        logger.lifecycle("SEO AUDIT RESULTS SUMMARY")
        logger.lifecycle("--------------------------------------------------------------------------------")
        logger.lifecycle("Overall SEO Score:  ${summary.overallScore} / 100")
        logger.lifecycle("Pages Audited:      ${summary.totalPagesAudited}")
        logger.lifecycle("Total Issues:       ${summary.totalIssues}")
        // Severities with no findings may be missing from the map, so they are shown as 0.
        logger.lifecycle("  - CRITICAL:       ${summary.issuesBySeverity[IssueSeverity.CRITICAL] ?: 0}")
        logger.lifecycle("  - HIGH:           ${summary.issuesBySeverity[IssueSeverity.HIGH] ?: 0}")
        logger.lifecycle("  - MEDIUM:         ${summary.issuesBySeverity[IssueSeverity.MEDIUM] ?: 0}")
        logger.lifecycle("  - LOW:            ${summary.issuesBySeverity[IssueSeverity.LOW] ?: 0}")
        logger.lifecycle("  - INFO:           ${summary.issuesBySeverity[IssueSeverity.INFO] ?: 0}")
        // The gate result is only printed here. This method does not fail the build when the gate
        // fails.
        logger.lifecycle("Quality Gate:       ${if (summary.qualityGatePassed) "PASSED" else "FAILED"}")
        logger.lifecycle("Reports generated:  ${outDir.absolutePath}")
        logger.lifecycle("--------------------------------------------------------------------------------")
    }
}
