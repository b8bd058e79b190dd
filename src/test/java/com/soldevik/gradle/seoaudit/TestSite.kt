package com.soldevik.gradle.seoaudit

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Serves fixed pages from an in-process HTTP server on 127.0.0.1 with a free port.
 * "BASE" in a body stands for the server's own address; a path with no page gets a 404,
 * and a body "REDIRECT /path" a 301 to that path.
 */
class TestSite(private val pages: Map<String, String>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = pages[path]
            if (body != null && body.startsWith("REDIRECT ")) {
                exchange.responseHeaders.add("Location", body.removePrefix("REDIRECT "))
                // A length of -1 sends no body, so the exchange is closed at once.
                exchange.sendResponseHeaders(301, -1)
                return@createContext exchange.close()
            }
            val type = when {
                path.endsWith(".txt") -> "text/plain"
                path.endsWith(".xml") -> "application/xml"
                else -> "text/html"
            }
            // BASE is replaced as each response is served, when the port is known.
            val bytes = (body ?: "<html><body>Not found</body></html>").replace("BASE", url).toByteArray()
            exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            // The length is the UTF-8 byte count, which can exceed the character count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** An HTML page with the given title, extra head tags and body. */
        fun page(title: String, body: String, head: String = "<meta name=\"description\" content=\"A page of the test site.\">") =
            "<!DOCTYPE html><html lang=\"en\"><head><title>$title</title>$head</head><body>$body</body></html>"
    }
}
