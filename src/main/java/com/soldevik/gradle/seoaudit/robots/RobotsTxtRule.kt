/*
 * Holds one user-agent group's allow and disallow patterns and optional crawl delay.
 */
package com.soldevik.gradle.seoaudit.robots

class RobotsTxtRule(
    val userAgent: String,
    val disallows: MutableList<String> = mutableListOf(),
    val allows: MutableList<String> = mutableListOf(),
    var crawlDelaySeconds: Int? = null
)
