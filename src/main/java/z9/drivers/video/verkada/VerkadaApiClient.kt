package z9.drivers.video.verkada

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import kotlinx.coroutines.runBlocking
import z9.obfuscation.Obfuscate

/**
 * Minimal client for the Verkada public v1 API: API token, authenticated GETs,
 * streaming token.
 *
 *  - All calls go to [baseUrl].
 *  - The `x-api-key` is sent only on the token requests to [baseUrl].
 *  - The `x-verkada-auth` token is sent only to [baseUrl] and never appears in
 *    exception messages.
 *
 * **Backend:** Ktor Client + CIO. `runBlocking` bridges the suspending calls to a
 * synchronous return so every method keeps a plain synchronous signature.
 */
@Obfuscate
class VerkadaApiClient(
    var baseUrl: String,
    private val apiKey: String,
    private val client: HttpClient = defaultClient
) {

    /** Cached `x-verkada-auth` header value. */
    @Volatile
    var apiToken: String? = null

    /** Absolute expiry of [apiToken] in epoch ms. */
    @Volatile
    private var apiTokenExpiresAtMs: Long = 0L

    /** Cached streaming JWT. */
    @Volatile
    var streamingToken: String? = null

    /** Absolute expiry of [streamingToken] in epoch ms. */
    @Volatile
    private var streamingTokenExpiresAtMs: Long = 0L

    /**
     * POST `/token` with `x-api-key`. Returns the minted `x-verkada-auth` token.
     * Throws [java.io.IOException] on a failed request or any non-2xx response.
     */
    @Throws(java.io.IOException::class)
    fun fetchApiToken(): String = runBlocking {
        // Any transport exception is wrapped in IOException so callers only handle the declared
        // type.
        val response = try {
            client.post(baseUrl + "/token") {
                accept(ContentType.Application.Json)
                header(HEADER_API_KEY, apiKey)
            }
        } catch (e: Exception) {
            throw java.io.IOException("Failed POST /token: ${e.message}", e)
        }
        if (response.status.value !in 200..299) {
            // Reading the error body is best-effort; if it fails the message carries an empty body
            // rather than masking the HTTP status.
            val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw java.io.IOException("HTTP ${response.status.value} from /token: $errorBody")
        }
        val body = response.bodyAsText()
        // A body that is valid JSON without `token` yields a null field and the explicit
        // IOException below.
        val parsed = gson.fromJson(body, ApiTokenResponse::class.java)
        val tok = parsed.token
            ?: throw java.io.IOException("POST /token returned no token")
        apiToken = tok
        // The server response carries no expiry here, so the lifetime is the assumed
        // API_TOKEN_LIFETIME_MS counted from receipt.
        apiTokenExpiresAtMs = System.currentTimeMillis() + API_TOKEN_LIFETIME_MS
        tok
    }

    /** Return a valid `x-verkada-auth` token, refreshing if expired or near expiry. */
    @Throws(java.io.IOException::class)
    fun ensureApiToken(): String {
        val cached = apiToken
        // The margin of 5 minutes against the assumed 30-minute lifetime means a cached token is
        // reused for at most 25 minutes after minting before a new POST /token.
        if (cached != null && System.currentTimeMillis() < apiTokenExpiresAtMs - TOKEN_REFRESH_MARGIN_MS) {
            return cached
        }
        return fetchApiToken()
    }

    /**
     * GET `/cameras/v1/footage/token` to mint a streaming JWT.
     * Returns the parsed response.
     */
    @Throws(java.io.IOException::class)
    fun fetchStreamingToken(): StreamingTokenResponse = runBlocking {
        val response = try {
            // Uses the API key, not the x-verkada-auth token, so it works without calling
            // ensureApiToken first.
            client.get(baseUrl + "/cameras/v1/footage/token?exclude_accessible_resources=true") {
                accept(ContentType.Application.Json)
                header(HEADER_API_KEY, apiKey)
            }
        } catch (e: Exception) {
            throw java.io.IOException("Failed GET /cameras/v1/footage/token: ${e.message}", e)
        }
        if (response.status.value !in 200..299) {
            val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw java.io.IOException("HTTP ${response.status.value} from /cameras/v1/footage/token: $errorBody")
        }
        val parsed = gson.fromJson(response.bodyAsText(), StreamingTokenResponse::class.java)
        val jwt = parsed.jwt
            ?: throw java.io.IOException("GET /cameras/v1/footage/token returned no jwt")
        streamingToken = jwt
        // `expiresAt` is absolute epoch seconds; `expiration` is seconds from now.
        // If neither is present, fall back to STREAMING_TOKEN_LIFETIME_MS.
        val expiresAtMs = parsed.expiresAt?.let { it * 1000L }
            ?: parsed.expiration?.let { System.currentTimeMillis() + it * 1000L }
            ?: (System.currentTimeMillis() + STREAMING_TOKEN_LIFETIME_MS)
        // Expiry is taken from `expiresAt` first, then `expiration`, then the fallback. Example:
        // `expiration` = 3600 gives now + 3,600,000 ms, which ensureStreamingToken treats as stale
        // after 55 minutes.
        streamingTokenExpiresAtMs = expiresAtMs
        parsed
    }

    /** Return a valid streaming JWT, re-minting when less than the refresh margin remains. */
    @Throws(java.io.IOException::class)
    fun ensureStreamingToken(): String {
        val cached = streamingToken
        if (cached != null && System.currentTimeMillis() < streamingTokenExpiresAtMs - TOKEN_REFRESH_MARGIN_MS) {
            return cached
        }
        val resp = fetchStreamingToken()
        // Safe to assert non-null because fetchStreamingToken throws rather than return a response
        // whose jwt is null.
        return resp.jwt!!
    }

    /**
     * Authenticated GET that returns the full v1 camera list, paging through
     * `next_page_token` while the response indicates more pages.
     */
    @Throws(java.io.IOException::class)
    fun listCameras(): List<VerkadaCamera> {
        val all = mutableListOf<VerkadaCamera>()
        var pageToken: String? = null
        do {
            val sb = StringBuilder("/cameras/v1/devices?page_size=").append(MAX_PAGE_SIZE)
            // The token comes from the server and is URL-encoded so reserved characters cannot
            // break the query string.
            if (pageToken != null) sb.append("&page_token=").append(urlEncode(pageToken))
            val resp: CameraListResponse = apiGet(sb.toString(), CameraListResponse::class.java)
            // A page with no `cameras` field contributes nothing but paging still follows its
            // token.
            resp.cameras?.let { all.addAll(it) }
            pageToken = resp.nextPageToken
        } while (!pageToken.isNullOrEmpty())
        return all
    }

    /**
     * Runs an authenticated GET against [path] and returns the raw JSON body.
     * On 401 the API token is re-minted and the request retried once.
     */
    @Throws(java.io.IOException::class)
    fun apiGetRawJson(path: String): String {
        ensureApiToken()
        try {
            return doGetRaw(path)
        } catch (e: HttpUnauthorizedException) {
            // Re-mint even if the cached token looked fresh: the server can reject it before the
            // assumed expiry. Only one retry; a second 401 from doGetRaw reaches the caller as
            // the IOException it is.
            fetchApiToken()
            return doGetRaw(path)
        }
    }

    @Throws(java.io.IOException::class)
    private fun doGetRaw(path: String): String = runBlocking {
        val response = try {
            client.get(baseUrl + path) {
                accept(ContentType.Application.Json)
                // The auth header is read from apiToken at request time, so the retry after
                // fetchApiToken picks up the new token. If apiToken is null the request is sent
                // without it.
                apiToken?.let { header(HEADER_AUTH, it) }
            }
        } catch (e: Exception) {
            throw java.io.IOException("Failed GET $path: ${e.message}", e)
        }
        // 401 is separated from other failures so the caller can re-mint and retry; it must be
        // checked before the generic non-2xx branch, which would otherwise turn it into a plain
        // IOException.
        if (response.status.value == 401) throw HttpUnauthorizedException(path)
        if (response.status.value !in 200..299) {
            val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw java.io.IOException("HTTP ${response.status.value} from $path: $errorBody")
        }
        response.bodyAsText()
    }

    @Throws(java.io.IOException::class)
    private fun <T> apiGet(path: String, responseType: Class<T>): T {
        // Pre-emptive refresh + on-401 retry once.
        ensureApiToken()
        try {
            return doGet(path, responseType)
        } catch (e: HttpUnauthorizedException) {
            // Token was rejected: re-mint and retry once.
            fetchApiToken()
            return doGet(path, responseType)
        }
    }

    @Throws(java.io.IOException::class)
    private fun <T> doGet(path: String, responseType: Class<T>): T = runBlocking {
        val response = try {
            client.get(baseUrl + path) {
                accept(ContentType.Application.Json)
                apiToken?.let { header(HEADER_AUTH, it) }
            }
        } catch (e: Exception) {
            throw java.io.IOException("Failed GET $path: ${e.message}", e)
        }
        // Same 401 split as doGetRaw, so apiGet can retry once with a fresh token.
        if (response.status.value == 401) throw HttpUnauthorizedException(path)
        if (response.status.value !in 200..299) {
            val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
            throw java.io.IOException("HTTP ${response.status.value} from $path: $errorBody")
        }
        // Gson fills only declared fields; absent fields stay null, so callers must null-check
        // every DTO property.
        gson.fromJson(response.bodyAsText(), responseType)
    }

    // ----- DTOs -----

    class ApiTokenResponse {
        var token: String? = null
    }

    class StreamingTokenResponse {
        var jwt: String? = null
        var expiration: Int? = null // seconds from now
        /**
         * Matches the JSON name exactly; Gson would use the field name anyway, so this pins it
         * against renames.
         */
        @SerializedName("expiresAt")
        var expiresAt: Long? = null // epoch seconds
        var permission: List<String>? = null
    }

    class CameraListResponse {
        var cameras: List<VerkadaCamera>? = null

        @SerializedName("next_page_token")
        var nextPageToken: String? = null
    }

    /**
     * Camera entry from `GET /cameras/v1/devices`.
     *
     * Only the fields declared here are populated; Gson ignores any other fields
     * in the response.
     */
    class VerkadaCamera {
        @SerializedName("camera_id") var cameraId: String? = null
        var name: String? = null
        var model: String? = null
        var serial: String? = null
        var site: String? = null
        @SerializedName("site_id") var siteId: String? = null
        var status: String? = null
        @SerializedName("last_online") var lastOnline: Long? = null
        @SerializedName("device_retention") var deviceRetention: Int? = null
        @SerializedName("cloud_retention") var cloudRetention: Int? = null

        override fun toString(): String {
            return "VerkadaCamera{cameraId=$cameraId, name=$name, model=$model, status=$status}"
        }
    }

    /**
     * Private: it signals the retry path inside this class, and reaches callers as an
     * IOException when the retry is rejected too.
     */
    private class HttpUnauthorizedException(path: String) : java.io.IOException("HTTP 401 from $path")

    companion object {
        const val DEFAULT_HOST = "api.verkada.com"
        const val HEADER_API_KEY = "x-api-key"
        const val HEADER_AUTH = "x-verkada-auth"

        /** Camera status string that [isOnline] treats as online. */
        const val CAMERA_STATUS_LIVE = "Live"

        /** Assumed lifetime of the x-verkada-auth token: 30 minutes. */
        const val API_TOKEN_LIFETIME_MS = 30L * 60 * 1000

        /** Fallback TTL if the response carries neither `expiresAt` nor `expiration`. */
        const val STREAMING_TOKEN_LIFETIME_MS = 30L * 60 * 1000

        /** Re-mint margin: refresh tokens this many ms before their stated expiry. */
        const val TOKEN_REFRESH_MARGIN_MS = 5L * 60 * 1000

        const val MAX_PAGE_SIZE = 200

        /**
         * HTML escaping is off so characters such as < and & reach logs and output unescaped.
         */
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        /** Shared Ktor client used when none is supplied. */
        private val defaultClient: HttpClient =
            HttpClient(CIO)

        /**
         * Form-style encoding: spaces become "+", which suits query parameter values.
         */
        fun urlEncode(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

        /** True if [status] equals [CAMERA_STATUS_LIVE], ignoring case. */
        @JvmStatic
        fun isOnline(status: String?): Boolean = CAMERA_STATUS_LIVE.equals(status, ignoreCase = true)
    }
}
