package com.soldevik.gradle.seoaudit.models

import java.io.Serializable

/**
 * Score breakdown for a specific category
 */
data class CategoryScore(
    val category: RuleCategory,
    val score: Int,
    val totalIssues: Int,
    val criticalIssues: Int,
    val highIssues: Int,
    val mediumIssues: Int,
    val lowIssues: Int,
    val infoIssues: Int
) : Serializable
