package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * An individual SEO audit finding — one rule violation on one page.
 */
data class AuditFinding(
    val ruleId: String,
    val ruleName: String,
    val category: RuleCategory,
    val severity: IssueSeverity,
    val affectedUrl: String,
    val explanation: String,
    val evidence: String,
    val recommendedFix: String,
    val documentationUrl: String? = null,
    val affectsQualityGate: Boolean = true,
) : Serializable
