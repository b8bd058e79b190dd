/*
 * Holds on or off switches for each audit rule, all enabled by default, plus numeric limits for
 * title length, description length and a word threshold. Each value is a lazy property, so a build
 * script can override any of them before tasks read them.
 */
package com.soldevik.gradle.seoaudit.config

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class RulesConfig @Inject constructor(objects: ObjectFactory) {
    val checkTitles: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkMetaDescriptions: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkCanonicalTags: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkHeadings: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkImages: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkInternalLinks: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkExternalLinks: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkStructuredData: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkHreflang: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkOpenGraph: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkSecurityHeaders: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkUrlQuality: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val checkPerformanceSignals: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    /**
     * Titles default to a 30 to 60 range and descriptions to 70 to 160; each bound is its own
     * property, so a build can change one end without touching the other.
     */
    val minTitleLength: Property<Int> = objects.property(Int::class.java).convention(30)
    val maxTitleLength: Property<Int> = objects.property(Int::class.java).convention(60)
    val minDescriptionLength: Property<Int> = objects.property(Int::class.java).convention(70)
    val maxDescriptionLength: Property<Int> = objects.property(Int::class.java).convention(160)
    /**
     * The default threshold is 200, held as an Int like the length limits above.
     */
    val thinContentWordThreshold: Property<Int> = objects.property(Int::class.java).convention(200)
}
