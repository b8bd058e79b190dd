package com.soldevik.gradle.seoaudit.tasks

/**
 * Makes the reports again from the data that seoAudit stored, without crawling.
 */
abstract class SeoAuditReportTask : SeoAuditTask() {

    init {
        description = "Regenerates the SEO audit reports from the last stored audit data."
    }

    override fun executeAudit() {
        val outDir = outputDirectory.asFile.get()
        generateReports(extension.get(), readSavedReportData(), outDir)
        logger.lifecycle("SEO audit reports regenerated in ${outDir.absolutePath}")
    }
}
