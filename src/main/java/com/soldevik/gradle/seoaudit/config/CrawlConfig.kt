/*
 * Holds crawl settings as lazy Gradle properties, each with a default convention that any value
 * set in the build script replaces. Gradle instantiates the class through the injected
 * ObjectFactory, and values are read only when a task queries them.
 */
package com.soldevik.gradle.seoaudit.config

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

open class CrawlConfig @Inject constructor(objects: ObjectFactory) {
    val enabled: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val maxPages: Property<Int> = objects.property(Int::class.java).convention(200)
    val maxDepth: Property<Int> = objects.property(Int::class.java).convention(5)
    val concurrency: Property<Int> = objects.property(Int::class.java).convention(4)
    val requestTimeoutSeconds: Property<Int> = objects.property(Int::class.java).convention(15)
    /**
     * The delay is a Long, unlike the Int timeout above, and defaults to 250.
     */
    val delayBetweenRequestsMillis: Property<Long> = objects.property(Long::class.java).convention(250L)
    val respectRobotsTxt: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val followRedirects: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val userAgent: Property<String> = objects.property(String::class.java).convention("SiteAuditBot/1.0 (+https://siteaudit.example/)")
    /**
     * Both pattern lists default to an empty list rather than staying unset, so reading them
     * without any configuration yields an empty list instead of failing.
     */
    val allowlistPatterns: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())
    val denylistPatterns: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())
}
