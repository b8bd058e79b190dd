package com.soldevik.gradle.seoaudit.config

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory

/**
 * Open with an injected constructor because it is built through objects.newInstance. Conventions
 * are only defaults; a value set in the build script overrides them.
 */
open class ThresholdsConfig @Inject constructor(objects: ObjectFactory) {
    /** Minimum passing SEO score. Default 80. */
    val minimumScore = objects.property(Int::class.java).convention(80)

    /** Fail build on CRITICAL issues. Default true. */
    val failOnCriticalIssues = objects.property(Boolean::class.java).convention(true)

    /** Fail build on HIGH issues. Default false. */
    val failOnHighIssues = objects.property(Boolean::class.java).convention(false)

    /** Max allowed CRITICAL issues. Default 0. */
    val maxCriticalIssuesBudget = objects.property(Int::class.java).convention(0)

    /** Max allowed HIGH issues. Default 5. */
    val maxHighIssuesBudget = objects.property(Int::class.java).convention(5)
}
