/*
 * Decides which URLs a Next-Step web view may navigate to or load, and which URL its cookie is
 * scoped to. Every check first goes through parse, which compares the URL against the base origin.
 * Each public method then matches the method, path, query and fragment against fixed patterns. An
 * invalid base makes every check fail.
 */
package sg.weltevio.next.domain.model

import java.net.URI

/**
 * Allowlist of the Next-Step URLs that may be navigated to or loaded.
 * Only https URLs on the same host and port as the base URL are accepted.
 */
class NextStepUrlPolicy(baseUrl: String) {
    /**
     * Null when baseUrl is not a valid URI; parse then rejects every URL and cookieUrl returns
     * null.
     */
    private val origin = runCatching { URI(baseUrl) }.getOrNull()
    /** The pattern of a proposal or opinion oid in a path. */
    private val oid = "[0-9a-f]{24}"

    /**
     * The query must be exactly a 43-character ticket, optionally followed by view=feedback in
     * that order, so "view=feedback&ticket=..." fails.
     */
    fun validHandoff(raw: String?): Boolean {
        val uri = parse(raw) ?: return false
        return uri.fragment == null &&
            uri.rawPath == "/next-step/handoff/" &&
            Regex("""ticket=[A-Za-z0-9_-]{43}(?:&view=feedback)?""").matches(uri.rawQuery ?: return false)
    }

    fun allowsNavigation(raw: String?, method: String, handoffUrl: String): Boolean {
        val uri = parse(raw) ?: return false
        // The handoff URL passes only when it equals the expected string and is well formed, and
        // then only for GET; otherwise it falls through, and its path is rejected below.
        if (raw == handoffUrl && validHandoff(raw)) return method == "GET"
        val path = uri.rawPath
        // Form posts to the stance, opinion, like, participant and leave endpoints pass only with
        // no query and no fragment.
        val immutablePost = method == "POST" &&
            uri.fragment == null &&
            uri.rawQuery == null &&
            (
                Regex("""/next-step/p/$oid/(stance|opinion)/""").matches(path) ||
                    Regex("""/next-step/opinions/$oid/like/""").matches(path) ||
                    path in setOf("/next-step/participant/", "/next-step/leave/")
                )
        if (immutablePost) return true
        if (method != "GET") return false

        // Allowed query parameters per page, each with a pattern for its value.
        val parameters = when (path) {
            "/next-step/" -> mapOf("sort" to "new|hot", "page" to "[1-9][0-9]*")
            "/next-step/feedback/" -> mapOf("page" to "[1-9][0-9]*")
            "/next-step/participant/" -> emptyMap()
            else -> if (Regex("""/next-step/p/$oid/""").matches(path)) {
                mapOf("saved" to "stance|opinion|like", "discussion" to "[1-9][0-9]*")
            } else {
                // Unlisted paths fail, so a GET to a like or leave endpoint is rejected.
                return false
            }
        }
        // Only proposal pages may carry a fragment, and only "discussion".
        if (uri.fragment != null) {
            if (!Regex("""/next-step/p/$oid/""").matches(path) || uri.fragment != "discussion") return false
        }
        val query = uri.rawQuery ?: return true
        // For example, "sort=hot&page=2" on "/next-step/" passes, while "page=0", "page" without
        // "=", "x=1" and "page=1&page=2" fail. On the participant page, the empty map makes any
        // query fail.
        val pairs = query.split('&').map { it.split('=', limit = 2) }
        return pairs.all { it.size == 2 && parameters[it[0]]?.let { pattern -> Regex(pattern).matches(it[1]) } == true } &&
            pairs.map { it[0] }.distinct().size == pairs.size
    }

    fun allowsResource(raw: String?, method: String): Boolean {
        val uri = parse(raw) ?: return false
        return uri.fragment == null &&
            method == "GET" &&
            uri.rawPath == "/static/next_step/next_step.css" &&
            uri.rawQuery == null
    }

    /**
     * rawAuthority keeps an explicit port in the cookie URL.
     */
    fun cookieUrl(): String? = origin?.takeIf { it.scheme == "https" && it.host != null }?.let { "https://${it.rawAuthority}/next-step/" }

    /**
     * Input with a backslash or percent sign is refused before parsing, so escaped or alternate
     * path forms never reach the patterns. Any exception while parsing yields null instead of
     * propagating.
     */
    private fun parse(raw: String?): URI? = try {
        if (raw.isNullOrEmpty() || raw.contains('\\') || raw.contains('%')) null else {
            val uri = URI(raw)
            val base = origin ?: return null
            // A base that carries user info is also refused.
            if (base.scheme != "https" || base.host == null || base.userInfo != null) null
            else if (uri.scheme != "https" || uri.host != base.host || uri.userInfo != null || effectivePort(uri) != effectivePort(base)) null
            else uri
        }
    } catch (_: Throwable) {
        null
    }

    private fun effectivePort(url: URI): Int = if (url.port == -1) 443 else url.port

    companion object {
        const val COOKIE_NAME = "__Secure-53hz_next_step"
    }
}
