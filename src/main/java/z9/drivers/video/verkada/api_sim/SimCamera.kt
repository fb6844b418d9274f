package z9.drivers.video.verkada.api_sim

/**
 * @param status mutable so the simulator can change it at runtime
 */
data class SimCamera(
  val cameraId: String,
  val name: String,
  val model: String = "CP52-E",
  val serial: String = "SIM-0000",
  val site: String = "Sim Site",
  val siteId: String = "site-0001",
  @Volatile var status: String = "Live",
)
