/*
 * Lists eleven rule categories, each pairing its constant with a human-readable displayName.
 */
package com.soldevik.gradle.seoaudit.models

/**
 * Declaration order fixes each constant's ordinal and the order that values() and entries return
 * them in.
 */
enum class RuleCategory(val displayName: String) {
    PAGE_METADATA("Page Metadata"),
    HEADINGS_CONTENT("Heading Structure & Content"),
    CRAWLABILITY_INDEXABILITY("Crawlability & Indexability"),
    LINK_ANALYSIS("Link Analysis"),
    IMAGE_SEO("Image SEO"),
    STRUCTURED_DATA("Structured Data"),
    OPEN_GRAPH_SOCIAL("Open Graph & Social"),
    TECHNICAL_PERFORMANCE("Technical Performance Signals"),
    HTTP_SECURITY("HTTP & Security Signals"),
    INTERNATIONAL_MOBILE("International & Mobile SEO"),
    URL_QUALITY("URL Quality")
}
