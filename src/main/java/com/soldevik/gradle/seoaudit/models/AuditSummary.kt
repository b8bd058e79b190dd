package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * Overall audit summary with scores and gate status.
 */
data class AuditSummary(
    val overallScore: Int,
    val totalPagesAudited: Int,
    val totalUrlsSkipped: Int,
    val totalFailedRequests: Int,
    val crawlDurationMs: Long,
    val categoryScores: Map<RuleCategory, CategoryScore>,
    val issuesBySeverity: Map<IssueSeverity, Int>,
    val totalIssues: Int,
    val qualityGatePassed: Boolean,
    val qualityGateFailureReasons: List<String> = emptyList(),
) : Serializable
