/*
 * Holds the log4j logger named VerkadaSimMain that the entry point logs through.
 */
@file:JvmName("VerkadaSimMainKt")

package z9.drivers.video.verkada.api_sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val mainLogger: Logger = LogManager.getLogger("VerkadaSimMain")
