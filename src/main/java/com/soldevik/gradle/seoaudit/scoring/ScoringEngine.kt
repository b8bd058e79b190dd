/*
 * Builds an AuditSummary from a flat list of findings. Severity counts and the total use every
 * finding, while category and overall scores use findings deduplicated by rule and URL. A quality
 * gate then checks the overall score and the critical and high counts against the thresholds,
 * which are read each time calculateSummary runs.
 */
package com.soldevik.gradle.seoaudit.scoring

import com.soldevik.gradle.seoaudit.config.ThresholdsConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.AuditSummary
import com.soldevik.gradle.seoaudit.models.CategoryScore
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory

class ScoringEngine(private val thresholds: ThresholdsConfig) {

    fun calculateSummary(
        findings: List<AuditFinding>,
        totalPages: Int,
        totalSkipped: Int,
        totalFailed: Int,
        crawlDurationMs: Long
    ): AuditSummary {
        // Count all findings per severity
        val issuesBySeverity = IssueSeverity.entries.associateWith { severity ->
            findings.count { it.severity == severity }
        }

        // Deduplicate findings by ruleId and affected URL, keeping first occurrences
        val uniqueFindings = findings.distinctBy { "${it.ruleId}:${it.affectedUrl}" }

        // Calculate category statistics
        val categoryScores = mutableMapOf<RuleCategory, CategoryScore>()
        for (category in RuleCategory.entries) {
            // The filter uses the deduplicated list, so repeats of one rule on one URL cost a
            // category only once, even though they still count in issuesBySeverity and
            // totalIssues.
            val catFindings = uniqueFindings.filter { it.category == category }
            val crit = catFindings.count { it.severity == IssueSeverity.CRITICAL }
            val high = catFindings.count { it.severity == IssueSeverity.HIGH }
            val med = catFindings.count { it.severity == IssueSeverity.MEDIUM }
            val low = catFindings.count { it.severity == IssueSeverity.LOW }
            val info = catFindings.count { it.severity == IssueSeverity.INFO }

            // Local category score (0-100)
            // Deduct points: Critical: -20, High: -10, Medium: -4, Low: -1
            val penalty = (crit * 20) + (high * 10) + (med * 4) + (low * 1)
            // INFO findings never deduct points. Example: 3 high and 2 medium give 30 + 8 = 38,
            // for a score of 62. 6 critical give 120, which clamps to 0.
            val score = maxOf(0, 100 - penalty)

            categoryScores[category] = CategoryScore(
                category = category,
                score = score,
                totalIssues = catFindings.size,
                criticalIssues = crit,
                highIssues = high,
                mediumIssues = med,
                lowIssues = low,
                infoIssues = info
            )
        }

        // Global Overall Score calculation
        val critCount = uniqueFindings.count { it.severity == IssueSeverity.CRITICAL }
        val highCount = uniqueFindings.count { it.severity == IssueSeverity.HIGH }
        val medCount = uniqueFindings.count { it.severity == IssueSeverity.MEDIUM }
        val lowCount = uniqueFindings.count { it.severity == IssueSeverity.LOW }

        // Base score is 100. Points are deducted based on severity and site size:
        // penalty = (crit * 25) + (high * 10) + (med * 3) + (low * 0.5),
        // divided by (1 + pages * 0.1) so larger sites are penalized less per issue.
        val pageFactor = maxOf(1.0, totalPages.toDouble())
        // Example: 2 critical and 4 low on 10 pages give 50 + 2 = 52. The divisor is 1 + 10 × 0.1
        // = 2.0, so the normalized penalty is 26 and the score is 74. A page count of 0 or below
        // is treated as 1, so the divisor is at least 1.1.
        val weightedPenalty = (critCount * 25.0) + (highCount * 10.0) + (medCount * 3.0) + (lowCount * 0.5)
        val normalizedPenalty = weightedPenalty / (1.0 + (pageFactor * 0.1))
        // toInt truncates, so 73.9 becomes 73. The clamp only matters once the normalized penalty
        // exceeds 100.
        val overallScore = maxOf(0, (100.0 - normalizedPenalty).toInt())

        // Determine gate status vs thresholds
        val failureReasons = mutableListOf<String>()
        val minScore = thresholds.minimumScore.get()
        
        // The comparison is strict, so a score equal to the minimum passes.
        if (overallScore < minScore) {
            failureReasons.add("Overall SEO score ($overallScore) is below the configured minimum score threshold ($minScore).")
        }

        val critBudget = thresholds.maxCriticalIssuesBudget.get()
        // A count equal to the budget passes. When the flag is off, this check is skipped however
        // many critical issues exist.
        if (thresholds.failOnCriticalIssues.get() && critCount > critBudget) {
            failureReasons.add("Found $critCount CRITICAL SEO issues, exceeding the allowed budget of $critBudget.")
        }

        val highBudget = thresholds.maxHighIssuesBudget.get()
        // Works the same as the critical check, using the high count and its own flag and budget.
        if (thresholds.failOnHighIssues.get() && highCount > highBudget) {
            failureReasons.add("Found $highCount HIGH SEO issues, exceeding the allowed budget of $highBudget.")
        }

        // The checks run in sequence and each adds its own reason, so every failed check is
        // reported, not just the first.
        val qualityGatePassed = failureReasons.isEmpty()

        return AuditSummary(
            overallScore = overallScore,
            totalPagesAudited = totalPages,
            totalUrlsSkipped = totalSkipped,
            totalFailedRequests = totalFailed,
            crawlDurationMs = crawlDurationMs,
            categoryScores = categoryScores,
            issuesBySeverity = issuesBySeverity,
            totalIssues = findings.size,
            qualityGatePassed = qualityGatePassed,
            qualityGateFailureReasons = failureReasons
        )
    }
}
