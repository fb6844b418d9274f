/*
 * Holds the module-wide log4j logger, keyed to the VerkadaApiSim class.
 */
@file:JvmName("VerkadaApiSimKt")

package z9.drivers.video.verkada.api_sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(VerkadaApiSim::class.java)
