/*
 * Checks the simulator through VerkadaApiClient and through plain java.net.http requests. The
 * tests cover token minting and reuse, the paged camera list with one retry after a rejected
 * token, live and recorded HLS playlists with their parameter checks, and the segments a playlist
 * names. Mint and request counters are compared as differences, since one TestSim serves all tests
 * of the instance. A throwaway HttpServer that rejects every token shows how the client fails once
 * its retry is refused too.
 */
package z9.drivers.video.verkada.api_sim

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.drivers.video.verkada.VerkadaApiClient

/** The simulated API in-process on a free port, through the driver's client and plain HTTP. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VerkadaApiSimTest {
	private val testSim = TestSim()
	private val config = testSim.config
	private val model = testSim.model
	private val base = "http://localhost:${testSim.port}"
	private val http = HttpClient.newHttpClient()

	@AfterAll
	fun stop() = testSim.sim.stop()

	/**
	 * Headers come as flat name, value pairs, as HttpRequest.Builder.headers takes them; bodies
	 * are read as bytes because segments are binary.
	 */
	private fun get(path: String, vararg headers: String): HttpResponse<ByteArray> {
		val request = HttpRequest.newBuilder(URI.create(base + path))
		if (headers.isNotEmpty()) request.headers(*headers)
		return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
	}

	/**
	 * Each default can be swapped to hit one error case; the JWT default is read from the model at
	 * each call.
	 */
	private fun playlistPath(jwt: String = model.currentStreamingJwt, org: String = config.orgId, camera: String = "cam-vk-001") =
		"/stream/cameras/v1/footage/stream/index.m3u8?jwt=$jwt&org_id=$org&camera_id=$camera"

	@Test
	fun tokensAreMintedWithTheApiKeyAndReusedWhileFresh() {
		val client = VerkadaApiClient(base, config.validApiKey)
		val minted = model.apiTokenMintCount
		val token = client.ensureApiToken()
		// The second call reuses the token: only one mint.
		assertEquals(token, client.ensureApiToken())
		assertEquals(minted + 1, model.apiTokenMintCount)

		val jwt = client.ensureStreamingToken()
		assertEquals(model.currentStreamingJwt, jwt)
		assertEquals(jwt, client.ensureStreamingToken())
		val response = client.fetchStreamingToken()
		// expiresAt is in seconds, hence the division of the millisecond clock.
		assertTrue(response.expiresAt!! > System.currentTimeMillis() / 1000)
		assertEquals(listOf("live", "history"), response.permission)

		val wrongKey = VerkadaApiClient(base, "wrong-key")
		assertTrue(assertThrows(IOException::class.java) { wrongKey.fetchApiToken() }.message!!.contains("HTTP 401"))
		assertTrue(assertThrows(IOException::class.java) { wrongKey.fetchStreamingToken() }.message!!.contains("HTTP 401"))
		assertEquals(401, get("/cameras/v1/footage/token").statusCode())
	}

	@Test
	fun cameraListIsPagedAndARejectedTokenIsReplacedOnce() {
		val client = VerkadaApiClient(base, config.validApiKey)
		val requests = model.listCamerasRequestCount
		val cameras = client.listCameras()
		assertEquals((1..5).map { "cam-vk-00$it" }, cameras.map { it.cameraId })
		// Five cameras at two a page: 3 requests.
		assertEquals(requests + 3, model.listCamerasRequestCount)
		assertEquals(listOf(true, true, false, true, true), cameras.map { VerkadaApiClient.isOnline(it.status) })

		val minted = model.apiTokenMintCount
		// The simulator rejects the token once; the client mints a new one and retries, still
		// getting all 5 cameras.
		model.expireApiTokenOnNextUse = true
		assertEquals(5, client.listCameras().size)
		model.expireApiTokenOnNextUse = true
		// The raw call returns only the first page of one camera, with next_page_token "1". Two
		// rejections give exactly two new mints.
		assertTrue(client.apiGetRawJson("/cameras/v1/devices?page_size=1").contains("\"next_page_token\":\"1\""))
		assertEquals(minted + 2, model.apiTokenMintCount)

		// The simulator also accepts the API key header directly, while an unknown token or no
		// credential gives 401.
		assertEquals(200, get("/cameras/v1/devices", "x-api-key", config.validApiKey).statusCode())
		assertEquals(401, get("/cameras/v1/devices", "x-verkada-auth", "stale-token").statusCode())
		assertEquals(401, get("/cameras/v1/devices").statusCode())

		// A server that mints tokens and rejects each of them: the retry fails as an IOException.
		val rejecting = HttpServer.create(InetSocketAddress("localhost", 0), 0)
		rejecting.createContext("/") { exchange ->
			val minted = exchange.requestURI.path == "/token"
			// In com.sun.net.httpserver a length of 0 sends a chunked body of any size and -1
			// sends none.
			exchange.sendResponseHeaders(if (minted) 200 else 401, if (minted) 0 else -1)
			exchange.responseBody.use { if (minted) it.write("""{"token":"t"}""".toByteArray()) }
		}
		rejecting.start()
		try {
			val rejected = VerkadaApiClient("http://localhost:${rejecting.address.port}", "key")
			// The message names the requested path, here with the client's page_size=200.
			assertEquals("HTTP 401 from /cameras/v1/devices?page_size=200",
				assertThrows(IOException::class.java) { rejected.listCameras() }.message)
			assertEquals("HTTP 401 from /cameras/v1/devices",
				assertThrows(IOException::class.java) { rejected.apiGetRawJson("/cameras/v1/devices") }.message)
		} finally {
			rejecting.stop(0)
		}
	}

	@Test
	fun playlistIsLiveOrRecordedAndChecksItsParameters() {
		VerkadaApiClient(base, config.validApiKey).fetchStreamingToken()
		val live = get(playlistPath())
		assertEquals(200, live.statusCode())
		assertEquals("LIVE", live.headers().firstValue("X-Sim-Mode").get())
		// A live HLS playlist has no EXT-X-ENDLIST; the recorded one ends with it.
		assertFalse(String(live.body()).contains("#EXT-X-ENDLIST"))
		val recorded = get(playlistPath() + "&start_time=1000&end_time=1600")
		assertEquals("RECORDED", recorded.headers().firstValue("X-Sim-Mode").get())
		assertTrue(String(recorded.body()).endsWith("#EXT-X-ENDLIST\n"))

		assertEquals(401, get(playlistPath(jwt = "stale")).statusCode())
		assertEquals(403, get(playlistPath(org = "other-org")).statusCode())
		assertEquals(404, get(playlistPath(camera = "cam-unknown")).statusCode())
		assertEquals(400, get(playlistPath() + "&start_time=1600&end_time=1000").statusCode())
		// A span of 3601 seconds is refused, while the 600 above is served.
		assertEquals(400, get(playlistPath() + "&start_time=1000&end_time=4601").statusCode())
	}

	@Test
	fun segmentsNamedByThePlaylistAreServed() {
		VerkadaApiClient(base, config.validApiKey).fetchStreamingToken()
		// Lines that are neither empty nor HLS tags are segment URIs, resolved below against the
		// playlist's URL.
		val uris = String(get(playlistPath()).body()).lines().filter { it.isNotEmpty() && !it.startsWith("#") }
		assertEquals(5, uris.size)
		for (uri in uris) {
			val segment = http.send(
				HttpRequest.newBuilder(URI.create(base + playlistPath()).resolve(uri)).build(),
				HttpResponse.BodyHandlers.ofByteArray(),
			)
			assertEquals(200, segment.statusCode())
			assertEquals("video/mp2t", segment.headers().firstValue("Content-Type").get())
			// 0x47 is the MPEG-TS sync byte and 188 bytes the TS packet size, so each body holds
			// whole packets.
			assertEquals(0x47.toByte(), segment.body()[0])
			assertEquals(0, segment.body().size % 188)
		}
		assertEquals(404, get("/stream/cameras/v1/footage/segment/vk-sim-9.ts").statusCode())
		assertEquals(404, get("/stream/cameras/v1/footage/segment/other.ts").statusCode())
	}
}
