/*
 * Starts the simulator from the command line: parses the options into a VerkadaApiSimConfig, seeds
 * a VerkadaApiSimModel with three fixed cameras plus any extra ones, then starts VerkadaApiSim and
 * blocks the main thread forever. A shutdown hook stops the simulator when the JVM exits, and any
 * failure during this is logged as fatal and ends the process with status 1.
 */
package z9.drivers.video.verkada.api_sim

import kotlin.system.exitProcess
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.CommandLineParser
import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.commons.cli.UnrecognizedOptionException

object VerkadaSimMain {
	private const val APP_NAME = "VerkadaSim"

	@JvmStatic
	fun main(args: Array<String>) {
		try {
			val options = Options()
			options.addOption("port", true, "API listen port (default 4391)")
			options.addOption("apiKey", true, "API key the simulator accepts")
			options.addOption("orgId", true, "Organization id the simulator accepts")
			options.addOption("cameras", true, "Number of simulated cameras (default 3)")
			val parser: CommandLineParser = GnuParser()
			var cmdLine: CommandLine
			try {
				cmdLine = parser.parse(options, args)
			} catch (ex: UnrecognizedOptionException) {
				HelpFormatter().printHelp(APP_NAME, options)
				// Rethrown so the outer catch logs it as fatal and exits with status 1.
				throw ex
			}

			val config = VerkadaApiSimConfig(
				apiListenPort = cmdLine.getOptionValue("port")?.toIntOrNull() ?: 4391,
				validApiKey = cmdLine.getOptionValue("apiKey")?.takeIf { it.isNotBlank() }
					?: "test-verkada-api-key",
				orgId = cmdLine.getOptionValue("orgId")?.takeIf { it.isNotBlank() }
					?: "test-org-0001",
			)

			val model = VerkadaApiSimModel()
			// Default demo cameras: a live one, a second live one, and an offline one.
			model.cameras.add(SimCamera("cam-vk-001", "Front Entrance", status = "Live"))
			model.cameras.add(SimCamera("cam-vk-002", "Parking Garage", status = "Live"))
			model.cameras.add(SimCamera("cam-vk-003", "Lobby", status = "Offline"))
			val extra = cmdLine.getOptionValue("cameras")?.toIntOrNull() ?: 0
			// Starts at 3 because the fixed cameras count toward the total: -cameras 5 adds
			// cam-vk-004 and cam-vk-005, while 3 or less adds none.
			for (i in 3 until extra) {
				model.cameras.add(SimCamera("cam-vk-%03d".format(i + 1), "Camera ${i + 1}"))
			}

			val sim = VerkadaApiSim(config, model)
			sim.start()
			mainLogger.info(
				"VerkadaSim listening on ${config.apiListenPort} (orgId=${config.orgId}, " +
					"cameras=${model.cameras.size})",
			)

			Runtime.getRuntime().addShutdownHook(Thread { sim.stop() })
			// Joining its own thread never returns, which keeps the JVM alive until shutdown.
			Thread.currentThread().join()
		} catch (t: Throwable) {
			mainLogger.fatal(t, t)
			exitProcess(1)
		}
	}
}
