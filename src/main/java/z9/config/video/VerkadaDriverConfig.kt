package z9.config.video

/** Settings of the Verkada video driver, read by [z9.drivers.video.verkada.VerkadaDriver]. */
class VerkadaDriverConfig {
	/** Camera poll interval in ms; unset means the driver's default. */
	var devStatePollInterval: Int? = null

	/** Whether the driver adds, renames and removes Camera rows under the VMS. */
	var isAutoSyncCameras: Boolean = false
}
