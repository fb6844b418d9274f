package z9.drivers.video.verkada.api_sim

/** Simulator configuration. */
data class VerkadaApiSimConfig @JvmOverloads constructor(
	/** Port the simulated Verkada API listens on. */
	var apiListenPort: Int = 4391,

	/** API key the driver must supply. */
	var validApiKey: String = "test-verkada-api-key",

	/** Organization id the driver must supply. */
	var orgId: String = "test-org-0001",

	/** Camera-list page size. */
	var pageSize: Int = 200,
)
