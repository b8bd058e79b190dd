/*
 * Crawls one website from a start URL and collects a CrawledPage for each URL it fetches,
 * following only links on the start URL's origin. crawl() reads robots.txt once, seeds a first-in
 * first-out queue and then runs a coordinator loop that hands queued items to a fixed thread pool.
 * Each task runs processUrl, which applies the robots.txt rules and the deny and allow patterns,
 * fetches through fetchUrl, stores the page and enqueues the same-origin links it finds.
 * visitedUrls, crawledPages and pendingTasks are shared by the loop and all workers, and their
 * sizes decide when the loop stops. fetchUrl turns exceptions into pages with status 0 instead of
 * throwing.
 */
package com.soldevik.gradle.seoaudit.crawler

import com.soldevik.gradle.seoaudit.models.CrawlConfiguration
import com.soldevik.gradle.seoaudit.models.CrawledPage
import com.soldevik.gradle.seoaudit.robots.RobotsTxtParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.jsoup.Jsoup

/**
 * Recursive, multi-threaded Website Crawler.
 */
class WebsiteCrawler(
    private val config: CrawlConfiguration,
    private val logger: ((String) -> Unit)? = null
) {
    /**
     * Holds every normalized URL ever queued. The add() in enqueueUrl is the only gate to the
     * queue, so a URL found by several threads at once is queued only once.
     */
    private val visitedUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * Results keyed by queued URL. Its size is the page count that is checked against maxPages.
     */
    private val crawledPages = ConcurrentHashMap<String, CrawledPage>()
    private val urlQueue = ConcurrentLinkedQueue<CrawlQueueItem>()
    private val robotsParser = RobotsTxtParser()
    /**
     * Set only in crawl(), before any task is submitted. While it is null, processUrl allows every
     * path.
     */
    private var parsedRobots: RobotsTxtParser.ParsedRobotsTxt? = null

    // Tasks submitted to the executor that have not finished yet
    private val pendingTasks = AtomicInteger()

    /**
     * Depth is 0 for the start URL and grows by one per followed link. parentUrl is the page the
     * link was found on, or null for the start URL.
     */
    data class CrawlQueueItem(val url: String, val depth: Int, val parentUrl: String?)

    /**
     * Run the crawler starting from config.websiteUrl.
     * Returns a map containing canonical URL mappings to CrawledPage data.
     */
    fun crawl(): Map<String, CrawledPage> {
        val rootUri = URI.create(config.websiteUrl).normalize()
        val rootOrigin = "${rootUri.scheme}://${rootUri.host}${if (rootUri.port != -1) ":${rootUri.port}" else ""}"
        log("Starting crawl for origin: $rootOrigin (maxPages: ${config.maxPages}, maxDepth: ${config.maxDepth})")

        // Initialize robots.txt if requested
        if (config.respectRobotsTxt) {
            // A failed or non-200 robots.txt fetch is only logged, and the crawl goes on with no
            // rules.
            try {
                val robotsUrl = "$rootOrigin/robots.txt"
                // An explicit accept value makes fetchUrl keep the body even though robots.txt is
                // not HTML.
                val robotsResp = fetchRaw(robotsUrl, "text/plain")
                if (robotsResp.statusCode == 200) {
                    parsedRobots = robotsParser.parse(robotsResp.html)
                    log("Fetched and parsed robots.txt with ${parsedRobots?.rules?.size ?: 0} rules")
                }
            } catch (e: Exception) {
                log("Notice: robots.txt could not be retrieved (${e.message})")
            }
        }

        // Add start URL to queue
        val startUrl = rootUri.toString()
        // If the start URL is not http or https, nothing is queued, the loop breaks on its first
        // pass and an empty map is returned.
        enqueueUrl(startUrl, 0, null)

        // Thread pool for parallel requests
        val executor = Executors.newFixedThreadPool(config.concurrency.coerceIn(1, 16))

        try {
            while (crawledPages.size < config.maxPages) {
                // An empty queue alone does not end the crawl, because running tasks may still
                // enqueue links. pendingTasks covers tasks submitted but not yet finished, and
                // activeCount covers running threads.
                if (urlQueue.isEmpty()) {
                    // Check if any threads are active or tasks still pending
                    if (!hasActiveThreads(executor) && pendingTasks.get() == 0) {
                        break
                    }
                }

                // Counts in-flight tasks against the budget. For example, with maxPages 10, 7
                // pages stored and 3 pending, nothing more is submitted. A URL skipped by the deny
                // or allow patterns is not stored either, so it also frees its place.
                if (crawledPages.size + pendingTasks.get() >= config.maxPages) {
                    // Wait for the running fetches: one skipped by robots.txt frees its place
                    Thread.sleep(50)
                    continue
                }

                // poll can still return null here, because the queue may be empty while tasks are
                // running.
                val item = urlQueue.poll()
                if (item == null) {
                    // Wait briefly for async threads to discover new URLs
                    Thread.sleep(50)
                    continue
                }

                // Schedule parallel execution
                pendingTasks.incrementAndGet()
                // The counter is raised before submit, so it is not zero while a task waits inside
                // the executor. The finally block lowers it even when processing throws.
                executor.submit {
                    try {
                        // The delay runs on the worker thread before its fetch, so it spaces the
                        // requests of each worker, not all requests together.
                        if (config.delayBetweenRequestsMillis > 0) {
                            Thread.sleep(config.delayBetweenRequestsMillis)
                        }
                        processUrl(item, rootOrigin)
                    } catch (e: Exception) {
                        log("Error processing ${item.url}: ${e.message}")
                    } finally {
                        pendingTasks.decrementAndGet()
                    }
                }
            }

            // Lets tasks already submitted finish, waiting up to twice the request timeout. The
            // finally block then interrupts whatever is still running.
            executor.shutdown()
            executor.awaitTermination(config.requestTimeoutSeconds.toLong() * 2, TimeUnit.SECONDS)
        } finally {
            executor.shutdownNow()
        }

        log("Crawl completed. Crawled ${crawledPages.size} pages.")
        // Returns the internal map itself. A second crawl() on the same instance finds the start
        // URL already in visitedUrls and returns the earlier results.
        return crawledPages
    }

    /**
     * Perform a single fetch of a specific URL.
     */
    fun crawlSingleUrl(url: String): CrawledPage {
        // Skips robots.txt, patterns and deduplication, and does not record the page in
        // crawledPages.
        val uri = URI.create(url).normalize()
        return fetchUrl(uri.toString(), 0, null)
    }

    private fun hasActiveThreads(executor: ExecutorService): Boolean {
        // If the executor is not a ThreadPoolExecutor, the count is 0 and only pendingTasks keeps
        // the loop alive.
        return ((executor as? ThreadPoolExecutor)?.activeCount ?: 0) > 0
    }

    private fun enqueueUrl(url: String, depth: Int, parentUrl: String?) {
        // URLs that cannot be parsed, or that use another scheme, are dropped without a log
        // message.
        val normalized = normalizeUrl(url) ?: return
        if (visitedUrls.add(normalized)) {
            urlQueue.add(CrawlQueueItem(normalized, depth, parentUrl))
        }
    }

    private fun processUrl(item: CrawlQueueItem, rootOrigin: String) {
        val uri = URI.create(item.url)
        val path = uri.path?.takeIf { it.isNotEmpty() } ?: "/"

        // 1. Check robots.txt compliance
        val robots = parsedRobots
        if (config.respectRobotsTxt && robots != null) {
            // The query is part of the tested path, for example "/search?q=x".
            if (!robots.isAllowed(path + (uri.rawQuery?.let { "?$it" } ?: ""), config.userAgent)) {
                log("URL skipped due to robots.txt: ${item.url}")
                return
            }
        }

        // 2. Check denylist and allowlist patterns
        if (config.denylistPatterns.any { item.url.contains(it) }) {
            log("URL matches denylist pattern: ${item.url}")
            return
        }

        // The patterns are plain substring tests on the whole URL. The denylist is checked first,
        // so a URL that matches both lists is dropped.
        if (config.allowlistPatterns.isNotEmpty() && !config.allowlistPatterns.any { item.url.contains(it) }) {
            // If allowlist patterns are specified, url must contain at least one pattern
            return
        }

        // 3. Fetch Page
        val page = fetchUrl(item.url, item.depth, item.parentUrl)
        // Error pages and non-2xx pages are stored too, so failed requests count toward maxPages.
        crawledPages[item.url] = page

        // 4. Parse links and scan for internal targets
        if (page.statusCode in 200..299 && page.html.isNotEmpty() && item.depth < config.maxDepth) {
            // Parsing against finalUrl makes relative links resolve from the location reached
            // after redirects.
            val doc = Jsoup.parse(page.html, page.finalUrl)
            val links = doc.select("a[href]")
            for (link in links) {
                val absHref = link.attr("abs:href").trim()
                // Other non-web schemes are filtered later by the origin check or by normalizeUrl.
                if (absHref.isEmpty() || absHref.startsWith("mailto:") || absHref.startsWith("tel:") || absHref.startsWith("javascript:")) {
                    continue
                }

                try {
                    val linkUri = URI.create(absHref).normalize()
                    // The origin is built the same way as rootOrigin. An http link on an https
                    // site counts as a different origin, and only the comparison below ignores
                    // case.
                    val linkOrigin = "${linkUri.scheme}://${linkUri.host}${if (linkUri.port != -1) ":${linkUri.port}" else ""}"

                    // Same-origin condition
                    if (linkOrigin.equals(rootOrigin, ignoreCase = true)) {
                        val cleanUrl = removeFragment(absHref)
                        // visitedUrls holds normalized URLs, so this check is only a quick filter.
                        // The add() inside enqueueUrl decides for certain.
                        if (cleanUrl.isNotEmpty() && !visitedUrls.contains(cleanUrl)) {
                            // Links stop being queued once the budget is filled, but items already
                            // in the queue stay there.
                            if (crawledPages.size < config.maxPages) {
                                enqueueUrl(cleanUrl, item.depth + 1, item.url)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Skip malformed links
                }
            }
        }
    }

    private fun fetchUrl(urlStr: String, depth: Int, parentUrl: String?, accept: String? = null): CrawledPage {
        val startTime = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            // When redirects are not followed, a 3xx response is returned as it is, and finalUrl
            // matches the request.
            conn.instanceFollowRedirects = config.followRedirects
            // Seconds are converted to milliseconds, for example 10 becomes 10000, and the value
            // is applied separately to connecting and to each read.
            conn.connectTimeout = config.requestTimeoutSeconds * 1000
            conn.readTimeout = config.requestTimeoutSeconds * 1000
            conn.setRequestProperty("User-Agent", config.userAgent)
            conn.setRequestProperty("Accept", accept ?: "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")

            conn.connect()
            val statusCode = conn.responseCode
            // The header map holds the status line under a null key, which is removed here.
            val responseHeaders = conn.headerFields.filterKeys { it != null }
            val contentType = conn.contentType ?: ""

            // Read the body only for HTML responses or error pages, capped at 5 MiB
            var html = ""
            var size = 0L
            val isHtml = contentType.contains("text/html", true) || contentType.contains("application/xhtml", true)
            
            // For error statuses the body comes from errorStream, which may be null. In that case
            // html stays empty.
            val stream = if (statusCode >= 400) conn.errorStream else conn.inputStream
            // The body is read for HTML, for error statuses or when fetchRaw supplied accept. A
            // 200 image fetched through fetchUrl gets an empty html and size 0.
            if (stream != null && (isHtml || statusCode >= 400 || accept != null)) {
                val (content, actualSize) = readLimitedStream(stream, 5 * 1024 * 1024)
                html = content
                size = actualSize
            }

            // The elapsed time includes reading the body.
            val elapsed = System.currentTimeMillis() - startTime
            // finalUrl is taken from the connection, so it reflects any redirects that were
            // followed.
            return CrawledPage(
                url = urlStr,
                statusCode = statusCode,
                headers = responseHeaders,
                html = html,
                responseTimeMs = elapsed,
                byteSize = size,
                depth = depth,
                finalUrl = conn.url.toString(),
                parentUrl = parentUrl
            )
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            // Status 0 marks a failure. processUrl then follows no links, because 0 is outside
            // 2xx.
            return CrawledPage(
                url = urlStr,
                statusCode = 0,
                headers = emptyMap(),
                html = "",
                responseTimeMs = elapsed,
                byteSize = 0L,
                depth = depth,
                parentUrl = parentUrl,
                error = e.message ?: "Connection failure"
            )
        } finally {
            // Runs on both the success path and the failure path.
            conn?.disconnect()
        }
    }

    /**
     * Fetch a URL and keep its body whatever its content type.
     */
    fun fetchRaw(urlStr: String, accept: String): CrawledPage {
        // Uses depth 0 and no parent, and the page is not stored in crawledPages.
        return fetchUrl(urlStr, 0, null, accept)
    }

    /**
     * Returns the UTF-8 text and the number of bytes kept, not the full body length. With a 5 MiB
     * cap (5,242,880 bytes), 5,240,000 bytes read so far and a read of 8,192, only 2,880 more
     * bytes are written before stopping.
     */
    private fun readLimitedStream(input: InputStream, maxBytes: Int): Pair<String, Long> {
        val buffer = ByteArray(8192)
        var read: Int
        val baos = ByteArrayOutputStream()
        var total = 0
        // The use block closes the stream even when the loop breaks at the cap.
        input.use { inStream ->
            while (inStream.read(buffer).also { read = it } != -1) {
                if (total + read <= maxBytes) {
                    baos.write(buffer, 0, read)
                    total += read
                } else {
                    val remaining = maxBytes - total
                    if (remaining > 0) {
                        baos.write(buffer, 0, remaining)
                        total += remaining
                    }
                    break
                }
            }
        }
        // Text is decoded as UTF-8 whatever charset the server declared, and a cut in the middle
        // of a multibyte character decodes to a replacement character.
        return baos.toString(Charsets.UTF_8.name()) to total.toLong()
    }

    private fun normalizeUrl(rawUrl: String): String? {
        return try {
            val uri = URI.create(rawUrl).normalize()
            // Only http and https in any case pass. Relative URLs and other schemes return null.
            if (uri.scheme != null && uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
                removeFragment(uri.toString())
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun removeFragment(url: String): String {
        val hashIdx = url.indexOf('#')
        return if (hashIdx != -1) url.substring(0, hashIdx) else url
    }

    private fun log(message: String) {
        // With no logger set, messages are dropped.
        logger?.invoke(message)
    }
}
