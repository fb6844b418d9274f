package z9.drivers.video.verkada.api_sim

import java.util.Collections
import java.util.UUID

/** Mutable runtime counters and state. */
class VerkadaApiSimModel {
	/**
	 * The list is synchronized because the camera list may be changed while request handling reads
	 * it.
	 */
	val cameras: MutableList<SimCamera> = Collections.synchronizedList(ArrayList<SimCamera>())

	/**
	 * Volatile makes updates to the counters and tokens visible across threads.
	 */
	@Volatile
	var apiTokenMintCount: Int = 0

	@Volatile
	var streamingTokenMintCount: Int = 0

	@Volatile
	var listCamerasRequestCount: Int = 0

	@Volatile
	var currentApiToken: String = "api-token-${UUID.randomUUID()}"

	@Volatile
	var currentStreamingJwt: String = "stream-jwt-${UUID.randomUUID()}"

	/** When true, the API token is treated as expired on its next use. */
	@Volatile
	var expireApiTokenOnNextUse: Boolean = false

	/**
	 * Returns null when no camera has this id.
	 */
	fun findCamera(cameraId: String): SimCamera? =
		cameras.firstOrNull { it.cameraId == cameraId }
}
