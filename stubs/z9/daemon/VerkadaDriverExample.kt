// Stand-in for the host: an example that plays the host's part once. It creates a Verkada VMS
// pointed at the simulator, runs VerkadaDriver for a few polls and prints what the driver stored.
package z9.daemon

import kotlin.system.exitProcess
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import z9.db.DbFacade
import z9.drivers.video.verkada.DevCreationTemplateData_VMS_VERKADA
import z9.drivers.video.verkada.VerkadaCrossAuthenticator
import z9.drivers.video.verkada.VerkadaDriver
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.DevStateRecord
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

object VerkadaDriverExample {
	@JvmStatic
	fun main(args: Array<String>) {
		val options = Options().addOption("port", true, "simulator port (default 4391)")
			.addOption("orgId", true, "organization id (default test-org-0001)")
			.addOption("apiKey", true, "API key (default test-verkada-api-key)")
		val cmdLine = DefaultParser().parse(options, args)
		val db = DbFacade()

		// The host's database: an account, a node and its NODE_DEV, with a Verkada VMS under it.
		val session = db.openSession()
		DbFacade.beginTransactionIfNotActive(session)
		val account = Account().apply { name = "Example account" }
		val node = Node().apply { name = "Example node" }
		val parent = Dev().apply { name = "Node device"; devType = DevType.NODE_DEV; enabled = true; this.node = node; this.account = account }
		listOf(account, node, parent).forEach { session.save(it) }
		val factory = DevCreationTemplateData_VMS_VERKADA.Factory()
		val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_VERKADA)
		params.physicalParent = EvtDevRef(parent)
		val vms = factory.createTemplateData(node.id, "en", params, emptyList())
			.generateData(session, node, parent, account).devs.single() as VMS
		vms.address = "localhost"
		vms.port = cmdLine.getOptionValue("port", "4391").toInt()
		vms.commType = VMSCommType.HTTP
		vms.vmsConfig.username = cmdLine.getOptionValue("orgId", "test-org-0001")
		vms.vmsConfig.password = cmdLine.getOptionValue("apiKey", "test-verkada-api-key")
		session.save(vms)
		// Cameras an earlier installation stored: one listed by the simulator under an old name, one it no longer lists.
		for ((id, name) in listOf("cam-vk-001" to "Old camera name", "cam-vk-removed" to "Removed camera")) {
			session.save(Camera().apply { this.name = name; externalId = id; enabled = true; physicalParent = vms; this.node = node; this.account = account })
		}
		DbFacade.flushAndCommit(session)
		db.closeSession(session)

		val globals = Z9DaemonGlobals(db)
		globals.daemonConfig.videoDriverConfigs.verkadaDriverConfig.apply { isAutoSyncCameras = true; devStatePollInterval = 1000 }
		val threadGroup = ThreadGroup("verkada-driver")
		VerkadaDriver().run(globals, threadGroup)
		Thread.sleep(3500)

		val s = db.openSession()
		val stored = s.get(VMS::class.java, vms.id)
		println("VMS ${stored.name}: cameras")
		for (camera in s.createQuery("from Camera where physicalParent = :vms", Camera::class.java).setParameter("vms", stored).list()) {
			val states = s.createQuery("from DevStateRecord where devUnid = :unid", DevStateRecord::class.java)
				.setParameter("unid", camera.id).list().joinToString { "${it.aspect}=${it.state}" }
			println("  ${camera.externalId} \"${camera.name}\": $states")
		}
		println("Streaming token: ${VerkadaCrossAuthenticator().crossAuthenticate(stored, "GET", s)}")
		db.closeSession(s)
		threadGroup.interrupt()
		exitProcess(0)
	}
}
