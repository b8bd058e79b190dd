/*
 * Turns one AuditReportData into up to three report files in one output directory: an indented
 * JSON dump, a hand-built XML document, and a self-contained HTML dashboard with inline CSS and a
 * small filtering script. generateReports is the only public entry point. It creates the directory
 * first, then writes each enabled format independently, so the formats share nothing but the input
 * data. The XML and HTML builders pass every free-text field through escapeXml before splicing it
 * into markup, while numbers, booleans and enum names go in as they are. Apart from its reusable
 * JSON mapper, the generator keeps no state between calls.
 */
package com.soldevik.gradle.seoaudit.reports

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.soldevik.gradle.seoaudit.models.AuditReportData
import com.soldevik.gradle.seoaudit.models.IssueSeverity
import java.io.File

/**
 * Can be reused for many reports, since each call reads only its arguments and the mapper.
 */
class ReportGenerator {

    /**
     * Built once per generator. The Kotlin module lets Jackson handle Kotlin classes, and
     * INDENT_OUTPUT spreads the JSON over indented lines instead of a single line.
     */
    private val jsonMapper = ObjectMapper().registerKotlinModule().enable(SerializationFeature.INDENT_OUTPUT)

    /**
     * Each flag defaults to true, so a call with only data and directory writes all three files.
     * The file names are fixed, so a second run into the same directory replaces the earlier
     * reports. With every flag false, only the directory is created.
     */
    fun generateReports(
        reportData: AuditReportData,
        outputDir: File,
        generateHtml: Boolean = true,
        generateJson: Boolean = true,
        generateXml: Boolean = true
    ) {
        // The directory must exist before any writer opens a file in it, and mkdirs also creates
        // missing parent directories.
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        if (generateJson) {
            val jsonFile = File(outputDir, "seo-audit.json")
            // Jackson creates or truncates the file and writes the whole report object graph,
            // including the nested summary and findings.
            jsonMapper.writeValue(jsonFile, reportData)
        }

        if (generateXml) {
            val xmlFile = File(outputDir, "seo-audit.xml")
            // writeText encodes with UTF-8 by default, matching the encoding that the XML
            // declaration announces.
            xmlFile.writeText(buildXmlReport(reportData))
        }

        if (generateHtml) {
            val htmlFile = File(outputDir, "index.html")
            // index.html is the conventional name for a directory's default page, so the dashboard
            // is what opens for the folder.
            htmlFile.writeText(buildHtmlDashboard(reportData))
        }
    }

    /**
     * Replaces the five characters that are special in XML and HTML text and attribute values with
     * entity references. The ampersand has to go first: done last, it would turn the "&lt;"
     * produced for "<" into "&amp;lt;". Example: Tom's <b> & "x" becomes Tom&apos;s &lt;b&gt;
     * &amp; &quot;x&quot;.
     */
    private fun escapeXml(str: String): String {
        return str.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Builds the XML by string concatenation rather than through an XML library, so
     * well-formedness rests on escaping each text value and attribute here. The output nests root,
     * targetWebsite, summary and findings with fixed two-space indentation.
     */
    private fun buildXmlReport(data: AuditReportData): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        // Both attributes are double-quoted, so escaping the quote characters stops a value such
        // as the timestamp from closing the attribute early.
        sb.append("<seoAuditReport schemaVersion=\"${escapeXml(data.schemaVersion)}\" generatedAt=\"${escapeXml(data.generatedAt)}\">\n")
        sb.append("  <targetWebsite>${escapeXml(data.targetWebsite)}</targetWebsite>\n")
        sb.append("  <summary>\n")
        // Summary numbers and the boolean are written via their string form and need no escaping.
        sb.append("    <overallScore>${data.summary.overallScore}</overallScore>\n")
        sb.append("    <totalPagesAudited>${data.summary.totalPagesAudited}</totalPagesAudited>\n")
        sb.append("    <totalFailedRequests>${data.summary.totalFailedRequests}</totalFailedRequests>\n")
        sb.append("    <crawlDurationMs>${data.summary.crawlDurationMs}</crawlDurationMs>\n")
        sb.append("    <qualityGatePassed>${data.summary.qualityGatePassed}</qualityGatePassed>\n")
        // The total attribute is taken from summary.totalIssues as stored; it is not recomputed
        // from the per-severity entries below.
        sb.append("    <issuesCount total=\"${data.summary.totalIssues}\">\n")
        // One issue element is written per map entry, in the map's own iteration order. A severity
        // absent from the map produces no element rather than a zero count.
        for ((sev, count) in data.summary.issuesBySeverity) {
            sb.append("      <issue severity=\"${sev.name}\">${count}</issue>\n")
        }
        sb.append("    </issuesCount>\n")
        sb.append("  </summary>\n")
        sb.append("  <findings count=\"${data.findings.size}\">\n")
        for (f in data.findings) {
            // Enum names are identifiers, so severity and category are written unescaped, while
            // ruleId is free text and is escaped.
            sb.append("    <finding ruleId=\"${escapeXml(f.ruleId)}\" severity=\"${f.severity.name}\" category=\"${f.category.name}\">\n")
            sb.append("      <ruleName>${escapeXml(f.ruleName)}</ruleName>\n")
            sb.append("      <affectedUrl>${escapeXml(f.affectedUrl)}</affectedUrl>\n")
            sb.append("      <explanation>${escapeXml(f.explanation)}</explanation>\n")
            sb.append("      <evidence>${escapeXml(f.evidence)}</evidence>\n")
            sb.append("      <recommendedFix>${escapeXml(f.recommendedFix)}</recommendedFix>\n")
            // documentationUrl is optional. When it is null, the element is left out entirely
            // rather than written empty, so readers of the XML must treat its absence as having no
            // link.
            if (f.documentationUrl != null) {
                sb.append("      <documentationUrl>${escapeXml(f.documentationUrl)}</documentationUrl>\n")
            }
            sb.append("    </finding>\n")
        }
        sb.append("  </findings>\n")
        sb.append("</seoAuditReport>\n")
        return sb.toString()
    }

    /**
     * Produces one HTML page by splicing precomputed table rows and category cards into a fixed
     * template. The overall score decides the colour of the score circle.
     */
    private fun buildHtmlDashboard(data: AuditReportData): String {
        val summary = data.summary
        // Thresholds are inclusive lower bounds: 95 or 90 give green, 85 or 70 give amber, and 69
        // or anything lower gives red.
        val scoreColor = when {
            summary.overallScore >= 90 -> "#10b981" // green
            summary.overallScore >= 70 -> "#f59e0b" // amber
            else -> "#ef4444" // red
        }

        // Each finding becomes one table row that carries its severity and category names as data
        // attributes, which the page script reads when filtering. Rows are joined with newlines in
        // the order of data.findings. The badge when is used as a value and has no else branch, so
        // every IssueSeverity constant must be mapped there. Each badge class matches a CSS rule
        // of the same name in the template below.
        val findingsRows = data.findings.joinToString("\n") { f ->
            val badgeClass = when (f.severity) {
                IssueSeverity.CRITICAL -> "badge-crit"
                IssueSeverity.HIGH -> "badge-high"
                IssueSeverity.MEDIUM -> "badge-med"
                IssueSeverity.LOW -> "badge-low"
                IssueSeverity.INFO -> "badge-info"
            }
            """
            <tr class="issue-row" data-severity="${f.severity.name}" data-category="${f.category.name}">
                <td><span class="badge $badgeClass">${f.severity.name}</span></td>
                <td><strong>${escapeXml(f.ruleName)}</strong><br/><small class="text-muted">${escapeXml(f.ruleId)}</small></td>
                <td><code>${escapeXml(f.affectedUrl)}</code></td>
                <td>${escapeXml(f.explanation)}<br/><small class="evidence"><strong>Evidence:</strong> ${escapeXml(f.evidence)}</small></td>
                <td><span class="rec">${escapeXml(f.recommendedFix)}</span></td>
            </tr>
            """.trimIndent()
        }

        // One card is built per entry of categoryScores, in the map's value order, and only the
        // critical and high counts appear on each card. The card score always uses the green
        // success colour from the stylesheet, whatever its value.
        val categoryCards = summary.categoryScores.values.joinToString("\n") { cat ->
            """
            <div class="cat-card">
                <div class="cat-header">
                    <h4>${escapeXml(cat.category.displayName)}</h4>
                    <span class="cat-score">${cat.score}/100</span>
                </div>
                <div class="cat-stats">
                    <span>Issues: <strong>${cat.totalIssues}</strong></span>
                    <span class="text-crit">Crit: ${cat.criticalIssues}</span>
                    <span class="text-high">High: ${cat.highIssues}</span>
                </div>
            </div>
            """.trimIndent()
        }

        // The literal starts at column zero, so trimIndent here strips no common indentation and
        // mainly drops the blank first line and the whitespace-only last line. All text fields are
        // escaped, while numbers, enum names and the scoreColor hex string go in as they are. The
        // script's filterTable hides a row unless its lowercased text contains the search box text
        // and its data-severity equals the selected option (or the option is ALL). An empty search
        // matches every row.
        return """
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>SEO WebChecker Audit Report - ${escapeXml(data.targetWebsite)}</title>
    <style>
        :root {
            --bg: #f8fafc;
            --surface: #ffffff;
            --text: #0f172a;
            --text-muted: #64748b;
            --border: #e2e8f0;
            --crit: #ef4444;
            --high: #f97316;
            --med: #f59e0b;
            --low: #3b82f6;
            --info: #64748b;
            --success: #10b981;
        }
        * { box-sizing: border-box; margin: 0; padding: 0; }
        body { font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Oxygen, Ubuntu, Cantarell, sans-serif; background: var(--bg); color: var(--text); padding: 24px; line-height: 1.5; }
        .container { max-width: 1300px; margin: 0 auto; }
        header { display: flex; justify-content: space-between; align-items: center; background: var(--surface); padding: 24px 32px; border-radius: 12px; border: 1px solid var(--border); margin-bottom: 24px; }
        .header-title h1 { font-size: 24px; margin-bottom: 4px; }
        .header-title p { color: var(--text-muted); font-size: 14px; }
        .overall-score { text-align: center; }
        .score-circle { width: 90px; height: 90px; border-radius: 50%; display: flex; align-items: center; justify-content: center; font-size: 32px; font-weight: bold; color: #fff; background: $scoreColor; box-shadow: 0 4px 12px rgba(0,0,0,0.1); }
        .stats-grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(200px, 1fr)); gap: 16px; margin-bottom: 24px; }
        .stat-card { background: var(--surface); padding: 20px; border-radius: 10px; border: 1px solid var(--border); }
        .stat-card h3 { font-size: 13px; color: var(--text-muted); text-transform: uppercase; letter-spacing: 0.5px; }
        .stat-card .val { font-size: 28px; font-weight: 700; margin-top: 6px; }
        .cat-grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(280px, 1fr)); gap: 16px; margin-bottom: 24px; }
        .cat-card { background: var(--surface); border: 1px solid var(--border); border-radius: 10px; padding: 18px; }
        .cat-header { display: flex; justify-content: space-between; align-items: center; margin-bottom: 12px; }
        .cat-score { font-size: 16px; font-weight: bold; color: var(--success); }
        .cat-stats { display: flex; gap: 12px; font-size: 13px; }
        .text-crit { color: var(--crit); font-weight: 600; }
        .text-high { color: var(--high); font-weight: 600; }
        .table-section { background: var(--surface); border: 1px solid var(--border); border-radius: 12px; padding: 24px; }
        .table-section h2 { font-size: 18px; margin-bottom: 16px; display: flex; justify-content: space-between; align-items: center; }
        .filter-bar { display: flex; gap: 12px; margin-bottom: 16px; }
        .filter-bar input, .filter-bar select { padding: 8px 12px; border-radius: 6px; border: 1px solid var(--border); font-size: 14px; }
        table { width: 100%; border-collapse: collapse; font-size: 14px; }
        th, td { padding: 12px 14px; border-bottom: 1px solid var(--border); text-align: left; vertical-align: top; }
        th { background: #f1f5f9; color: var(--text-muted); font-weight: 600; }
        .badge { display: inline-block; padding: 4px 8px; border-radius: 6px; font-size: 11px; font-weight: 700; color: #fff; text-transform: uppercase; }
        .badge-crit { background: var(--crit); }
        .badge-high { background: var(--high); }
        .badge-med { background: var(--med); }
        .badge-low { background: var(--low); }
        .badge-info { background: var(--info); }
        .evidence { color: #475569; display: block; margin-top: 4px; font-size: 12px; }
        .rec { color: #047857; font-size: 13px; font-weight: 500; }
        code { background: #f1f5f9; padding: 2px 6px; border-radius: 4px; font-size: 12px; word-break: break-all; }
        footer { margin-top: 32px; text-align: center; font-size: 13px; color: var(--text-muted); }
    </style>
</head>
<body>
<div class="container">
    <header>
        <div class="header-title">
            <h1>SEO WebChecker Audit Dashboard</h1>
            <p>Target: <strong>${escapeXml(data.targetWebsite)}</strong> &bull; Generated: ${escapeXml(data.generatedAt)}</p>
            <p>Quality Gate: <strong>${if (summary.qualityGatePassed) "<span style='color:var(--success)'>PASSED</span>" else "<span style='color:var(--crit)'>FAILED</span>"}</strong></p>
        </div>
        <div class="overall-score">
            <div class="score-circle">${summary.overallScore}</div>
            <small style="margin-top:6px; display:block; color:var(--text-muted)">SEO Score</small>
        </div>
    </header>

    <div class="stats-grid">
        <div class="stat-card"><h3>Pages Audited</h3><div class="val">${summary.totalPagesAudited}</div></div>
        <div class="stat-card"><h3>Total Issues</h3><div class="val">${summary.totalIssues}</div></div>
        <div class="stat-card"><h3>Critical Issues</h3><div class="val" style="color:var(--crit)">${summary.issuesBySeverity[IssueSeverity.CRITICAL] ?: 0}</div></div>
        <div class="stat-card"><h3>High Issues</h3><div class="val" style="color:var(--high)">${summary.issuesBySeverity[IssueSeverity.HIGH] ?: 0}</div></div>
        <div class="stat-card"><h3>Crawl Duration</h3><div class="val">${summary.crawlDurationMs} ms</div></div>
    </div>

    <h3 style="margin-bottom: 12px; font-size: 16px;">Category Performance</h3>
    <div class="cat-grid">
        $categoryCards
    </div>

    <div class="table-section">
        <h2>
            <span>Detailed Audit Findings (${data.findings.size})</span>
        </h2>
        <div class="filter-bar">
            <input type="text" id="searchInput" placeholder="Filter by rule, URL or keyword..." onkeyup="filterTable()">
            <select id="severityFilter" onchange="filterTable()">
                <option value="ALL">All Severities</option>
                <option value="CRITICAL">Critical</option>
                <option value="HIGH">High</option>
                <option value="MEDIUM">Medium</option>
                <option value="LOW">Low</option>
                <option value="INFO">Info</option>
            </select>
        </div>
        <table id="findingsTable">
            <thead>
                <tr>
                    <th style="width: 100px;">Severity</th>
                    <th style="width: 220px;">Rule</th>
                    <th style="width: 250px;">Affected URL</th>
                    <th>Explanation & Evidence</th>
                    <th style="width: 280px;">Recommended Fix</th>
                </tr>
            </thead>
            <tbody>
                $findingsRows
            </tbody>
        </table>
    </div>

    <footer>
        <p>Generated by <strong>SEO WebChecker Gradle Audit Plugin</strong> &bull; <a href="https://audit-tool.example/" target="_blank">audit-tool.example</a></p>
    </footer>
</div>

<script>
function filterTable() {
    var search = document.getElementById('searchInput').value.toLowerCase();
    var severity = document.getElementById('severityFilter').value;
    var rows = document.querySelectorAll('.issue-row');

    rows.forEach(function(row) {
        var rowSev = row.getAttribute('data-severity');
        var text = row.innerText.toLowerCase();
        var matchesSearch = text.includes(search);
        var matchesSev = (severity === 'ALL' || rowSev === severity);

        row.style.display = (matchesSearch && matchesSev) ? '' : 'none';
    });
}
</script>
</body>
</html>
        """.trimIndent()
    }
}
