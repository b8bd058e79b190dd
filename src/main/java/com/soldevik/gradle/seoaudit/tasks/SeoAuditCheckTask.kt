package com.soldevik.gradle.seoaudit.tasks

import org.gradle.api.GradleException

/**
 * The quality gate: fails the build when the last audit did not pass it.
 */
abstract class SeoAuditCheckTask : SeoAuditTask() {

    init {
        description = "Fails the build when the last SEO audit did not pass the quality gate."
    }

    override fun executeAudit() {
        val summary = readSavedReportData().summary
        if (!summary.qualityGatePassed) {
            throw GradleException(
                "SEO quality gate failed:\n" + summary.qualityGateFailureReasons.joinToString("\n") { " - $it" }
            )
        }
        logger.lifecycle("SEO quality gate passed with score ${summary.overallScore} / 100")
    }
}
