/*
 * Parses robots.txt text into user-agent groups and sitemap URLs, then answers whether a path may
 * be crawled. parse reads the lines once, tracking the group being filled and the last directive
 * seen, so that consecutive user-agent lines share the same allow and disallow lists. isAllowed
 * picks one group for the agent and compares the longest allow and disallow patterns that match,
 * using matches.
 */
package com.soldevik.gradle.seoaudit.robots

class RobotsTxtParser {

    data class ParsedRobotsTxt(
        val sitemaps: List<String>,
        val rules: List<RobotsTxtRule>
    ) {
        /**
         * Returns true when no group applies; otherwise the longer of the best allow and best
         * disallow match decides, and equal lengths favour allow.
         */
        fun isAllowed(urlPath: String, userAgent: String = "SoldeVikBot"): Boolean {
            // Find a rule that applies to this user agent
            // A group naming this user agent comes before the "*" group
            val applicableRule = rules.find { it.userAgent != "*" && userAgent.contains(it.userAgent, ignoreCase = true) }
                ?: rules.find { it.userAgent == "*" } ?: return true
            
            // Normalize path
            val cleanPath = if (urlPath.startsWith("/")) urlPath else "/$urlPath"
            
            // find longest explicit allow rule matching
            val matchingAllow = applicableRule.allows
                .filter { matches(cleanPath, it) }
                .maxByOrNull { it.length }
                
            // find longest explicit disallow rule matching
            val matchingDisallow = applicableRule.disallows
                .filter { matches(cleanPath, it) }
                .maxByOrNull { it.length }
                
            // With allow "/a/b" and disallow "/a", path "/a/b/c" matches both, and 4 >= 2 means it
            // is allowed.
            return when {
                matchingAllow == null && matchingDisallow == null -> true
                matchingAllow != null && matchingDisallow == null -> true
                matchingAllow == null && matchingDisallow != null -> matchingDisallow.isEmpty()
                else -> matchingAllow!!.length >= matchingDisallow!!.length
            }
        }

        /** A rule is a path prefix, where '*' stands for any characters and a final '$' ends the path. */
        private fun matches(path: String, rule: String): Boolean {
            val pattern = rule.removeSuffix("$").split("*").joinToString(".*") { Regex.escape(it) }
            // matchesAt anchors only the start, so a rule without a trailing '$' acts as a path
            // prefix.
            return Regex(pattern + if (rule.endsWith("$")) "$" else "").matchesAt(path, 0)
        }
    }

    fun parse(content: String): ParsedRobotsTxt {
        val lines = content.lines()
        val sitemaps = mutableListOf<String>()
        val rules = mutableListOf<RobotsTxtRule>()
        
        var currentAgent: String? = null
        var currentRule: RobotsTxtRule? = null
        // Consecutive user-agent lines share the rules that follow them
        var previousDirective: String? = null

        for (line in lines) {
            // Text after '#' is a comment; lines that end up blank or have no colon are skipped.
            val cleanLine = line.substringBefore("#").trim()
            if (cleanLine.isEmpty()) continue

            val colonIndex = cleanLine.indexOf(':')
            if (colonIndex == -1) continue

            val directive = cleanLine.substring(0, colonIndex).trim().lowercase()
            // Only the first colon splits, so a sitemap URL keeps its own colons.
            val value = cleanLine.substring(colonIndex + 1).trim()

            when (directive) {
                "user-agent" -> {
                    // Save the previous block if it was started by a user-agent line
                    if (currentRule != null && currentAgent != null) {
                        rules.add(currentRule)
                    }
                    // Reusing the same list objects lets later allow and disallow lines reach
                    // every agent named in the run.
                    val sharedRule = currentRule?.takeIf { previousDirective == "user-agent" }
                    currentAgent = value
                    currentRule = RobotsTxtRule(userAgent = currentAgent, disallows = sharedRule?.disallows ?: mutableListOf(), allows = sharedRule?.allows ?: mutableListOf())
                }
                "disallow" -> {
                    if (currentRule == null) {
                        // Rules seen before any user-agent line go into a "*" group.
                        currentRule = RobotsTxtRule(userAgent = "*")
                    }
                    if (value.isNotEmpty()) {
                        currentRule.disallows.add(value)
                    }
                }
                "allow" -> {
                    if (currentRule == null) {
                        currentRule = RobotsTxtRule(userAgent = "*")
                    }
                    if (value.isNotEmpty()) {
                        currentRule.allows.add(value)
                    }
                }
                "crawl-delay" -> {
                    // A crawl-delay before any group is ignored, and a non-integer value is stored
                    // as null.
                    if (currentRule == null) continue
                    currentRule.crawlDelaySeconds = value.toIntOrNull()
                }
                "sitemap" -> {
                    if (value.isNotEmpty()) {
                        sitemaps.add(value)
                    }
                }
            }
            // Unknown directives also update this, so they end a run of shared user-agent lines.
            previousDirective = directive
        }

        // Add last rule
        if (currentRule != null && !rules.contains(currentRule)) {
            rules.add(currentRule)
        }

        return ParsedRobotsTxt(
            sitemaps = sitemaps.distinct(),
            rules = rules
        )
    }
}
