package com.soldevik.gradle.seoaudit.models

import java.io.Serializable
import java.time.Instant

/**
 * Root data model for the audit report.
 */
data class AuditReportData(
    val schemaVersion: String = "1.0.0",
    val generatedAt: String = Instant.now().toString(),
    val targetWebsite: String,
    val summary: AuditSummary,
    val findings: List<AuditFinding>,
    val pageResults: List<PageAuditResult>,
    val crawledPagesSummary: List<String>,
) : Serializable
