// Stand-in for the host: the video driver framework, which runs a driver's lifecycle for each VMS.
package z9.drivers.video

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.dev.types.VMSConfig
import z9.util.Logging

abstract class VideoDriverBase<API, EXT>(
	platform: DevPlatform,
	val name: String,
	private val requiredVmsDevMods: DevModRestriction,
	private val logger: Logger,
) {
	lateinit var dbFacade: DbFacade

	open val devStatePollIntervalMs: Int = 5000

	/** Known VMSs by unid. */
	private val vmsStates = HashMap<Long, VMSState>()

	inner class VMSState(vms: VMS) {
		val vmsUnid: Long = vms.id
		val vmsConfig: VMSConfig = vms.vmsConfig
		val vmsAddress: String? = vms.address
		val vmsPort: Int? = vms.port
		val vmsCommType: VMSCommType? = vms.commType
		val logPrefix: String = Logging.logPrefix(vms)
		var api: API? = null
		var ext: EXT? = null
		internal var connected = false
	}

	abstract fun prepareVMS(vms: VMS, session: Session)
	abstract fun initVMSState(vmsState: VMSState, session: Session)
	abstract fun doConnect(vmsState: VMSState)
	abstract fun doMaintainConnect(vmsState: VMSState)
	abstract fun pollDevState(vmsState: VMSState)
	abstract fun onVMSStateRemoved(vmsState: VMSState, session: Session?)

	/** Starts the poll thread in [threadGroup]; it runs until interrupted. */
	open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
		dbFacade = daemonGlobals.dbFacade
		val thread = Thread(threadGroup, {
			try {
				while (!Thread.currentThread().isInterrupted) {
					pollRound()
					Thread.sleep(devStatePollIntervalMs.toLong())
				}
			} catch (e: InterruptedException) {
				logger.info("$name stopped")
			}
		}, name)
		thread.isDaemon = true
		thread.start()
	}

	private fun pollRound() {
		val session = dbFacade.openSession()
		try {
			DbFacade.beginTransactionIfNotActive(session)
			val found = session.createQuery("from VMS where enabled = :enabled", VMS::class.java)
				.setParameter("enabled", true).list().filter { requiredVmsDevMods.allows(it.devMod) }
			for (vms in found) {
				try {
					var state = vmsStates[vms.id]
					if (state == null) {
						prepareVMS(vms, session)
						DbFacade.flushAndCommit(session)
						DbFacade.beginTransactionIfNotActive(session)
					}
					if (state == null || !state.connected) {
						// A VMS whose init or connect failed starts again here, from its current row.
						state = VMSState(vms)
						vmsStates[vms.id] = state
						initVMSState(state, session)
						doConnect(state)
						state.connected = true
					} else {
						doMaintainConnect(state)
					}
					pollDevState(state)
				} catch (e: Exception) {
					logger.warn("${Logging.logPrefix(vms)}Driver call failed: $e", e)
				}
			}
			val foundUnids = found.map { it.id }.toSet()
			for (unid in vmsStates.keys - foundUnids) {
				onVMSStateRemoved(vmsStates.remove(unid)!!, session)
			}
			DbFacade.flushAndCommit(session)
		} finally {
			dbFacade.closeSession(session)
		}
	}
}
