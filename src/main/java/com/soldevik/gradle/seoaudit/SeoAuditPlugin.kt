/*
 * Registers the seoAudit extension and six audit tasks on the project, wiring the same extension
 * object and report directory into each task. The report directory defaults to reports/seo-audit
 * under the build directory unless the build script assigns one. Tasks are registered lazily, so
 * each configuration block runs only when Gradle realizes that task. The only ordering rule
 * between tasks is that seoAuditCheck runs after seoAudit when both are scheduled.
 */
package com.soldevik.gradle.seoaudit

import com.soldevik.gradle.seoaudit.config.SeoAuditExtension
import com.soldevik.gradle.seoaudit.tasks.SeoAuditCheckTask
import com.soldevik.gradle.seoaudit.tasks.SeoAuditLinksTask
import com.soldevik.gradle.seoaudit.tasks.SeoAuditReportTask
import com.soldevik.gradle.seoaudit.tasks.SeoAuditSinglePageTask
import com.soldevik.gradle.seoaudit.tasks.SeoAuditSitemapTask
import com.soldevik.gradle.seoaudit.tasks.SeoAuditTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class SeoAuditPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // The ObjectFactory is passed in so the extension can build its own properties, and build
        // scripts reach it through the seoAudit block.
        val extension = project.extensions.create("seoAudit", SeoAuditExtension::class.java, project.objects)
        // A convention rather than set, so any directory assigned in the build script replaces
        // this default.
        extension.reports.outputDirectory.convention(project.layout.buildDirectory.dir("reports/seo-audit"))

        val mainTask = project.tasks.register("seoAudit", SeoAuditTask::class.java) {
            it.extension.set(extension)
            // The task is given the property itself rather than its current value, so a directory
            // assigned later in the build script still reaches the task.
            it.outputDirectory.set(extension.reports.outputDirectory)
        }
        project.tasks.register("seoAuditSinglePage", SeoAuditSinglePageTask::class.java) {
            it.extension.set(extension)
            it.outputDirectory.set(extension.reports.outputDirectory)
        }
        project.tasks.register("seoAuditSitemap", SeoAuditSitemapTask::class.java) {
            it.extension.set(extension)
            it.outputDirectory.set(extension.reports.outputDirectory)
        }
        project.tasks.register("seoAuditLinks", SeoAuditLinksTask::class.java) {
            it.extension.set(extension)
            it.outputDirectory.set(extension.reports.outputDirectory)
        }
        project.tasks.register("seoAuditReport", SeoAuditReportTask::class.java) {
            it.extension.set(extension)
            it.outputDirectory.set(extension.reports.outputDirectory)
        }
        project.tasks.register("seoAuditCheck", SeoAuditCheckTask::class.java) {
            it.extension.set(extension)
            it.outputDirectory.set(extension.reports.outputDirectory)
            // mustRunAfter only orders the two tasks when both are in the task graph, so running
            // seoAuditCheck alone does not pull in seoAudit.
            it.mustRunAfter(mainTask)
        }
    }
}
