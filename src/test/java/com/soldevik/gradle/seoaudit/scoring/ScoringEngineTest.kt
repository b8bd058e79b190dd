/*
 * Tests ScoringEngine.calculateSummary: the overall score from weighted, deduplicated findings
 * scaled by site size, separate category scores, and the quality-gate reasons. The thresholds come
 * from Gradle's ObjectFactory with their defaults and are changed in place within a test.
 */
package com.soldevik.gradle.seoaudit.scoring

import com.soldevik.gradle.seoaudit.config.ThresholdsConfig
import com.soldevik.gradle.seoaudit.models.AuditFinding
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import com.soldevik.gradle.seoaudit.models.RuleCategory
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScoringEngineTest {

    private val thresholds = ProjectBuilder.builder().build().objects.newInstance(ThresholdsConfig::class.java)

    /**
     * The rule id defaults to one for each severity, so two findings of one severity on one URL
     * are duplicates.
     */
    private fun finding(severity: IssueSeverity, url: String, ruleId: String = "RULE_$severity") =
        AuditFinding(ruleId, ruleId, RuleCategory.PAGE_METADATA, severity, url, "", "", "")

    private fun summary(findings: List<AuditFinding>, pages: Int = 1) =
        ScoringEngine(thresholds).calculateSummary(findings, pages, 0, 0, 0)

    @Test
    fun `a clean site scores 100 and passes the gate`() {
        val summary = summary(emptyList())
        assertEquals(100, summary.overallScore)
        assertTrue(summary.qualityGatePassed)
    }

    @Test
    fun `the score falls with weighted, deduplicated findings and the site size`() {
        // One HIGH, one MEDIUM and one LOW finding on the same page.
        val findings = listOf(IssueSeverity.HIGH, IssueSeverity.MEDIUM, IssueSeverity.LOW).map { finding(it, "/a") }
        // (10 + 3 + 0.5) / (1 + 1 * 0.1)
        assertEquals(87, summary(findings + findings).overallScore)
        // divided by (1 + 10 * 0.1) instead
        assertEquals(93, summary(findings, pages = 10).overallScore)
        val category = summary(findings).categoryScores.getValue(RuleCategory.PAGE_METADATA)
        // Category scores use other weights (10, 4 and 1) and no size factor.
        assertEquals(100 - 10 - 4 - 1, category.score)
        // The total counts all six findings, although the score counts each duplicate once.
        assertEquals(6, summary(findings + findings).totalIssues)
    }

    @Test
    fun `each quality gate rule adds its own reason`() {
        thresholds.minimumScore.set(90)
        // (10 + 3) / 1.1 is about 11.82, which gives 88, below 90.
        assertEquals(
            listOf("Overall SEO score (88) is below the configured minimum score threshold (90)."),
            summary(listOf(finding(IssueSeverity.HIGH, "/a"), finding(IssueSeverity.MEDIUM, "/a"))).qualityGateFailureReasons
        )
        thresholds.minimumScore.set(0)

        val criticals = listOf(finding(IssueSeverity.CRITICAL, "/a"), finding(IssueSeverity.CRITICAL, "/b"))
        // Two CRITICAL findings exceed the default budget of 0.
        assertEquals(listOf("Found 2 CRITICAL SEO issues, exceeding the allowed budget of 0."), summary(criticals).qualityGateFailureReasons)
        thresholds.maxCriticalIssuesBudget.set(2)
        assertTrue(summary(criticals).qualityGatePassed)
        thresholds.maxCriticalIssuesBudget.set(0)
        thresholds.failOnCriticalIssues.set(false)
        assertTrue(summary(criticals).qualityGatePassed)

        val highs = (1..6).map { finding(IssueSeverity.HIGH, "/$it") }
        // HIGH findings do not fail the gate until failOnHighIssues is set; the budget of 5 then
        // lets six fail.
        assertTrue(summary(highs).qualityGatePassed)
        thresholds.failOnHighIssues.set(true)
        assertEquals(listOf("Found 6 HIGH SEO issues, exceeding the allowed budget of 5."), summary(highs).qualityGateFailureReasons)
    }
}
