package com.soldevik.gradle.seoaudit.models

/**
 * Severity level for SEO issues
 */
enum class IssueSeverity {
    /** Critical issues that severely impact SEO */
    CRITICAL,
    /** High priority issues that should be fixed soon */
    HIGH,
    /** Medium priority issues */
    MEDIUM,
    /** Low priority issues */
    LOW,
    /** Information only */
    INFO
}
