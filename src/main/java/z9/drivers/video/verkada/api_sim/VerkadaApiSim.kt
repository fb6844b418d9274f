package z9.drivers.video.verkada.api_sim

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.config.JavalinConfig
import io.javalin.http.Context
import java.util.UUID
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.ServerConnector

/**
 * - POST /token with `x-api-key` → API bearer
 * - GET /cameras/v1/footage/token with `x-api-key` → streaming JWT
 * - GET /cameras/v1/devices with API bearer or `x-api-key` → paged camera list.
 *   Honours `page_size` and `page_token`.
 * - GET /stream/cameras/v1/footage/stream/index.m3u8?jwt=...
 *   Returns a 2-second 5-segment HLS playlist.
 *   Mode header (`X-Sim-Mode: LIVE`/`RECORDED`) tells tests which
 *   mode was selected by the start_time/end_time query params
 * - GET /stream/cameras/v1/footage/segment/vk-sim-{n}.ts?camera_id=...
 *   Serves a bundled MPEG-TS asset. The playlist references
 *   `0 until SEGMENT_COUNT`; names not matching `vk-sim-{n}.ts` 404.
 */

/**
 * uses 0/0 as the "live" sentinel
 * Sim returns a playlist and includes `X-Sim-Mode: LIVE`.
 * For recorded: endTimeSec > startTimeSec within
 * [maxHistoricalWindowSecs]; longer windows 400.
 */
class VerkadaApiSim(
    private val config: VerkadaApiSimConfig,
    val model: VerkadaApiSimModel,
) {
  private var apiServer: Javalin? = null
  private val maxHistoricalWindowSecs: Long = 3600

  fun start() {
    logger.info("Starting Verkada API simulator on port {}", config.apiListenPort)
    apiServer = Javalin.create { cfg ->
      applyCommonConfig(cfg, config.apiListenPort)
      cfg.routes.apiBuilder {
        // Auth: mint an API bearer token from the dev's API key.
        post("/token") { handleMintApiToken(it) }

        // Auth: mint a streaming JWT. The sim returns a 30-minute
        // lifetime.
        get("/cameras/v1/footage/token") { handleMintStreamingToken(it) }

        // Inventory: paged camera list.
        get("/cameras/v1/devices") { handleListCameras(it) }

        // HLS: the playlist the driver fetches. Handles any `{file}`
        // (e.g. `stream.m3u8` or `index.m3u8`) — sim returns a
        // 5-segment playlist either way. Serves only if `?jwt=` matches
        // the current streaming JWT.
        get("/stream/cameras/v1/footage/stream/{file}") { handleStream(it) }

        // HLS: media segments referenced from the playlist. Path must
        // match `vk-sim-{n}.ts` as emitted by [buildPlaylist]; anything
        // else 404s.
        get("/stream/cameras/v1/footage/segment/{file}") { handleSegment(it) }
      }
    }
    // start() again without stop() replaces apiServer and leaves the earlier server running.
    apiServer!!.start(config.apiListenPort)
    logger.info("Verkada API simulator started")
  }

  fun stop() {
    logger.info("Stopping Verkada API simulator")
    apiServer?.stop()
    // Cleared so a later start() builds a fresh server.
    apiServer = null
  }

  private fun applyCommonConfig(cfg: JavalinConfig, httpPort: Int) {
    cfg.startup.showJavalinBanner = false
    cfg.bundledPlugins.enableCors { cors -> cors.addRule { it.anyHost() } }
    cfg.requestLogger.http { ctx, ms ->
      logger.info("REQ {} {} -> {} ({} ms)", ctx.method(), ctx.path(), ctx.status().code, ms.toLong())
    }
    // Adds a plain HTTP connector on the given port to the Jetty server.
    cfg.jetty.modifyServer { server ->
      val connector = ServerConnector(server, HttpConnectionFactory(HttpConfiguration()))
      connector.port = httpPort
      server.addConnector(connector)
    }
  }

  // === Auth ===

  private fun handleMintApiToken(ctx: Context) {
    val key = ctx.header("x-api-key")
    // A missing header is null and never equals the configured key, so it gets 401.
    if (key != config.validApiKey) {
      ctx.status(401).json(mapOf("message" to "invalid api key"))
      return
    }
    model.apiTokenMintCount++
    model.currentApiToken = "api-token-${UUID.randomUUID()}"
    // Freshly-minted tokens start clean; tests flip the flag explicitly
    // via [VerkadaApiSimModel.expireApiTokenOnNextUse] to exercise the
    // 401-rotation path.
    model.expireApiTokenOnNextUse = false
    ctx.json(mapOf("token" to model.currentApiToken))
  }

  private fun handleMintStreamingToken(ctx: Context) {
    // Gated on the same x-api-key header as /token; 401s if the key
    // is missing/wrong.
    val key = ctx.header("x-api-key")
    if (key != config.validApiKey) {
      ctx.status(401).json(mapOf("message" to "invalid api key"))
      return
    }
    model.streamingTokenMintCount++
    model.currentStreamingJwt = "stream-jwt-${UUID.randomUUID()}"
    val expirationSec = 1800 // 30 minutes
    // expiresAt is epoch seconds, now plus 1800.
    val expiresAt = (System.currentTimeMillis() / 1000) + expirationSec
    // permissions array is `[live, history]`.
    ctx.json(
        mapOf(
            "jwt" to model.currentStreamingJwt,
            "expiration" to expirationSec,
            "expiresAt" to expiresAt,
            "permission" to listOf("live", "history"),
        )
    )
  }

  /**
   * REST auth: API token in `x-verkada-auth` wins if present; x-api-key
   * falls back when absent.
   *
   * Returns true if the caller is authorized; on false the response
   * is already 401 and the caller should return immediately.
   */
  private fun authorizeRest(ctx: Context): Boolean {
    val token = ctx.header("x-verkada-auth")
    if (token != null) {
      // Token path. Force-expire flag fires once on the next call
      // that carries the current token, then auto-clears. The
      // mismatch arm catches stale tokens after a re-mint.
      if (model.expireApiTokenOnNextUse && token == model.currentApiToken) {
        model.expireApiTokenOnNextUse = false
        // Mint fresh so the re-auth produces a new value,
        // distinguishing it from the expired one.
        model.currentApiToken = "api-token-${UUID.randomUUID()}"
        ctx.status(401).json(mapOf("message" to "Token expired"))
        return false
      }
      if (token != model.currentApiToken) {
        ctx.status(401).json(mapOf("message" to "Token expired"))
        return false
      }
      return true
    }
    // x-api-key is consulted only when x-verkada-auth is absent; a present but bad token never
    // falls back to the key.
    val key = ctx.header("x-api-key")
    if (key == config.validApiKey) return true
    ctx.status(401).json(mapOf("message" to "missing credentials"))
    return false
  }

  // === REST: camera inventory ===

  private fun handleListCameras(ctx: Context) {
    if (!authorizeRest(ctx)) return
    model.listCamerasRequestCount++
    val requestedPageSize = ctx.queryParam("page_size")?.toIntOrNull() ?: 100
    // Asking for more than config.pageSize is clamped down to it, so an unset page_size of 100
    // still yields at most config.pageSize cameras; e.g. cap 2 with 5 cameras gives tokens "2",
    // "4", then none.
    val pageSize = requestedPageSize.coerceAtMost(config.pageSize)
    val pageToken = ctx.queryParam("page_token")
    // The page token is just the start index as a decimal string; an unparsable token restarts
    // from 0 rather than failing.
    val startIndex = pageToken?.toIntOrNull() ?: 0

    // Snapshot the camera list so the slice and the size check below see the same contents.
    val all = model.cameras.toList()
    val slice = all.drop(startIndex).take(pageSize)
    val nextIndex = startIndex + slice.size
    // next_page_token is omitted on the last page, which is how a client knows to stop paging; an
    // index past the end yields an empty list and no token.
    val nextToken = if (nextIndex < all.size) nextIndex.toString() else null

    val body = HashMap<String, Any>()
    body["cameras"] =
        slice.map { camera ->
          mapOf(
              "camera_id" to camera.cameraId,
              "name" to camera.name,
              "model" to camera.model,
              "serial" to camera.serial,
              "site" to camera.site,
              "site_id" to camera.siteId,
              "status" to camera.status,
              // Extra fields beyond what the driver reads.
              "last_online" to (System.currentTimeMillis() / 1000),
              "device_retention" to 30,
              "cloud_retention" to 60,
          )
        }
    if (nextToken != null) body["next_page_token"] = nextToken
    ctx.json(body)
  }

  // === HLS ===

  private fun handleStream(ctx: Context) {
    val jwt = ctx.queryParam("jwt")
    // A blank jwt is rejected even if no streaming token has been minted yet.
    if (jwt.isNullOrBlank() || jwt != model.currentStreamingJwt) {
      ctx.status(401).result("invalid streaming token")
      return
    }

    // org_id check: 403 if the org_id doesn't match the configured one.
    val orgId = ctx.queryParam("org_id")
    if (orgId != config.orgId) {
      ctx.status(403).result("wrong org_id")
      return
    }

    val cameraId = ctx.queryParam("camera_id")
    if (cameraId == null || model.findCamera(cameraId) == null) {
      ctx.status(404).result("unknown camera_id")
      return
    }

    val startTime = ctx.queryParam("start_time")?.toLongOrNull() ?: 0L
    val endTime = ctx.queryParam("end_time")?.toLongOrNull() ?: 0L
    // Both times missing or zero means live; a single nonzero time goes through the recorded
    // checks, e.g. start 0 with end 600 is a recorded 600-second window.
    val isLiveRequest = startTime == 0L && endTime == 0L

    if (!isLiveRequest) {
      if (endTime <= startTime) {
        ctx.status(400).result("end_time must be after start_time")
        return
      }
      // The window may equal maxHistoricalWindowSecs exactly; 3601 seconds is rejected.
      if (endTime - startTime > maxHistoricalWindowSecs) {
        ctx.status(400).result("requested window exceeds $maxHistoricalWindowSecs seconds")
        return
      }
    }

    val mode = if (isLiveRequest) "LIVE" else "RECORDED"
    ctx.header("X-Sim-Mode", mode)
    ctx.contentType("application/vnd.apple.mpegurl")
    ctx.result(buildPlaylist(cameraId, isLiveRequest))
  }

  private fun buildPlaylist(cameraId: String, live: Boolean): String {
    val sb = StringBuilder()
    sb.append("#EXTM3U\n")
    sb.append("#EXT-X-VERSION:3\n")
    sb.append("#EXT-X-TARGETDURATION:2\n")
    sb.append("#EXT-X-MEDIA-SEQUENCE:0\n")
    for (n in 0 until SEGMENT_COUNT) {
      sb.append("#EXTINF:2.000000,\n")
      // Relative segment URI carrying the camera_id.
      sb.append("../segment/vk-sim-$n.ts?camera_id=$cameraId\n")
    }
    // Live playlists omit ENDLIST so an HLS player keeps polling; recorded ones end after
    // SEGMENT_COUNT segments of 2 s, 10 s in total.
    if (!live) sb.append("#EXT-X-ENDLIST\n")
    return sb.toString()
  }

  private fun handleSegment(ctx: Context) {
    val file = ctx.pathParam("file")
    // The pattern keeps the resource lookup within hls/vk-sim-N.ts names; a matching number that
    // has no bundled file still 404s below.
    if (!SEGMENT_PATTERN.matches(file)) {
      ctx.status(404).result("unknown segment")
      return
    }
    val bytes =
        VerkadaApiSim::class.java.classLoader.getResourceAsStream("hls/$file")?.use {
          it.readBytes()
        }
    if (bytes == null) {
      ctx.status(404).result("segment not bundled")
      return
    }
    ctx.contentType("video/mp2t")
    ctx.result(bytes)
  }

  private companion object {
    /**
     * Bounds the playlist only; the segment route accepts any number.
     */
    const val SEGMENT_COUNT = 5
    private val SEGMENT_PATTERN = Regex("""vk-sim-[0-9]+\.ts""")
  }
}
