package z9.drivers.video.verkada.api_sim

import java.net.ServerSocket

/** The simulated API in-process on a free port: five cameras, the third offline, two a page. */
class TestSim {
	val port = ServerSocket(0).use { it.localPort }
	/**
	 * At two a page, five cameras make every full listing three requests.
	 */
	val config = VerkadaApiSimConfig(apiListenPort = port, pageSize = 2)
	val model = VerkadaApiSimModel().apply {
		cameras.add(SimCamera("cam-vk-001", "Front Entrance"))
		cameras.add(SimCamera("cam-vk-002", "Parking Garage"))
		// The only offline camera, so isOnline gives false for the third entry alone.
		cameras.add(SimCamera("cam-vk-003", "Lobby", status = "Offline"))
		cameras.add(SimCamera("cam-vk-004", "Camera 4"))
		cameras.add(SimCamera("cam-vk-005", "Camera 5"))
	}
	val sim = VerkadaApiSim(config, model).also { it.start() }
}
