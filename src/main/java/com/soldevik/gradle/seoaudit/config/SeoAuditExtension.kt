/*
 * Holds the audit settings a build script fills in: a website URL property plus four nested config
 * objects created through Gradle's ObjectFactory. Each block function below configures one nested
 * object in place.
 */
package com.soldevik.gradle.seoaudit.config

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

/**
 * The injected ObjectFactory builds every property and nested config during construction, so all
 * of them exist before any block runs.
 */
open class SeoAuditExtension @Inject constructor(
    val objects: ObjectFactory
) {
    /** Full URL to audit */
    val websiteUrl = objects.property(String::class.java)

    /** Crawling behaviour */
    val crawl = objects.newInstance(CrawlConfig::class.java)

    /** Rules configuration */
    val rules = objects.newInstance(RulesConfig::class.java)

    /** Pass/fail thresholds */
    val thresholds = objects.newInstance(ThresholdsConfig::class.java)

    /** Report output formats */
    val reports = objects.newInstance(ReportsConfig::class.java)

    /**
     * Applies the script's block to the existing crawl instance rather than a new one, so repeated
     * blocks add to earlier settings; the three functions below work the same way.
     */
    fun crawl(action: Action<CrawlConfig>) = action.execute(crawl)
    fun rules(action: Action<RulesConfig>) = action.execute(rules)
    fun thresholds(action: Action<ThresholdsConfig>) = action.execute(thresholds)
    fun reports(action: Action<ReportsConfig>) = action.execute(reports)
}
