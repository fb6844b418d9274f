/*
 * Exercises VerkadaDriver against the simulator from TestSim, with a new database for each test.
 * createVms gives every test a template-made VMS aimed at the simulator's port and three stored
 * cameras, and cameraIds keeps their row ids. Some tests start the driver's thread with
 * startDriver and wait with awaitUntil for what it commits. Others call its lifecycle methods
 * directly on a VMSState from initializedState. Each database step commits in its own session
 * through inSession, so later steps see it.
 */
package z9.drivers.video.verkada

import java.util.UUID
import org.hibernate.Session
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.verkada.api_sim.TestSim
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevStateRecord
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

/** The driver in the host's stand-in (H2 in memory) against the simulated API in-process. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VerkadaDriverTest {
	/**
	 * The class has one instance (PER_CLASS), so a single simulator serves every test and its
	 * counters keep growing; tests therefore count requests from a baseline.
	 */
	private val testSim = TestSim()
	private val port = testSim.port
	private val simConfig = testSim.config
	private val model = testSim.model
	private val factory = DevCreationTemplateData_VMS_VERKADA.Factory()
	private val threadGroup = ThreadGroup("verkada-test")
	private lateinit var db: DbFacade
	private lateinit var node: Node
	private lateinit var account: Account
	private var vmsId = 0L
	/**
	 * Filled by createVms; states still finds "cam-gone" records by its id after the driver has
	 * deleted that row.
	 */
	private val cameraIds = HashMap<String, Long>()

	@AfterAll
	fun stopSim() = testSim.sim.stop()

	@AfterEach
	fun stopDriver() = threadGroup.interrupt()

	/** A VMS made by the factory under a NODE_DEV, pointed at the simulator, with cameras an earlier sync stored. */
	@BeforeEach
	fun createVms() {
		// A random name gives each test its own in-memory database, since the class instance is
		// shared.
		db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()}")
		vmsId = inSession { s ->
			account = Account().apply { name = "Account" }.also { s.save(it) }
			node = Node().apply { name = "Node" }.also { s.save(it) }
			val vms = createVms(s, parentOfType(s, DevType.NODE_DEV))
			vms.address = "localhost"
			vms.port = port
			vms.commType = VMSCommType.HTTP
			vms.vmsConfig.username = simConfig.orgId
			vms.vmsConfig.password = simConfig.validApiKey
			s.save(vms)
			// Three sync cases: "cam-vk-001" is listed by the simulator as "Front Entrance", so
			// its name should change; "cam-vk-003" already matches "Lobby", which the simulator
			// reports offline; "cam-gone" is not listed and should be deleted.
			for ((externalId, name) in listOf("cam-vk-001" to "Old name", "cam-vk-003" to "Lobby", "cam-gone" to "Gone")) {
				val camera = Camera().apply { this.name = name; this.externalId = externalId; enabled = true; physicalParent = vms }
				cameraIds[externalId] = s.save(camera) as Long
			}
			vms.id
		}
	}

	/**
	 * Commits only when work returns normally; if it throws, the commit is skipped, the session is
	 * still closed in finally and the exception reaches the test.
	 */
	private fun <T> inSession(work: (Session) -> T): T {
		val session = db.openSession()
		try {
			DbFacade.beginTransactionIfNotActive(session)
			return work(session).also { DbFacade.flushAndCommit(session) }
		} finally {
			db.closeSession(session)
		}
	}

	private fun parentOfType(s: Session, type: DevType) =
		Dev().apply { name = "$type parent"; devType = type; enabled = true }.also { s.save(it) }

	private fun createVms(s: Session, parent: Dev): VMS {
		val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_VERKADA)
		params.physicalParent = EvtDevRef(parent)
		return factory.createTemplateData(node.id, "en", params, emptyList())
			.generateData(s, node, parent, account).devs.single() as VMS
	}

	private fun states(externalId: String): Map<String, String> = inSession { s ->
		s.createQuery("from DevStateRecord where devUnid = :unid", DevStateRecord::class.java)
			.setParameter("unid", cameraIds[externalId]).list().associate { it.aspect.name to it.state }
	}

	private fun camerasHaveNoStates() = states("cam-vk-001").isEmpty() && states("cam-vk-003").isEmpty()

	private fun startDriver(pollIntervalMs: Int): VerkadaDriver {
		val globals = Z9DaemonGlobals(db)
		globals.daemonConfig.videoDriverConfigs.verkadaDriverConfig.apply {
			isAutoSyncCameras = true
			devStatePollInterval = pollIntervalMs
		}
		return VerkadaDriver().also { it.run(globals, threadGroup) }
	}

	/**
	 * Checks every 50 ms for up to 15 s, then fails with IllegalStateException("timed out"); a
	 * condition already true returns without sleeping.
	 */
	private fun awaitUntil(condition: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 15_000
		while (!condition()) {
			check(System.currentTimeMillis() < deadline) { "timed out" }
			Thread.sleep(50)
		}
	}

	/**
	 * A stored key reference is the sign that the driver has stored the streaming token; each
	 * check opens a new session to see the driver's commits.
	 */
	private fun awaitStreamingToken() = awaitUntil { inSession { s -> s.get(VMS::class.java, vmsId).vmsConfig.encryptionKeyRef != null } }

	/**
	 * Builds a VMSState from the current VMS row and runs initVMSState on it without starting any
	 * thread.
	 */
	private fun VerkadaDriver.initializedState(s: Session) =
		VMSState(s.get(VMS::class.java, vmsId)).also { initVMSState(it, s) }

	@Test
	fun prepareVmsDefaultsOnlyABlankAddress() {
		val driver = VerkadaDriver()
		inSession { s -> s.get(VMS::class.java, vmsId).apply { address = ""; this.port = null }.also { driver.prepareVMS(it, s) } }
		inSession { s -> s.get(VMS::class.java, vmsId).apply { assertEquals("api.verkada.com", address); assertEquals(443, this.port) } }
		inSession { s -> s.get(VMS::class.java, vmsId).apply { address = "localhost"; this.port = null }.also { driver.prepareVMS(it, s) } }
		inSession { s -> s.get(VMS::class.java, vmsId).apply { assertEquals("localhost", address); assertNull(this.port) } }
	}

	@Test
	fun initVmsStateChecksCredentialsAndBuildsTheBaseUrl() {
		val driver = VerkadaDriver()
		inSession { s ->
			assertEquals("http://localhost:$port", driver.initializedState(s).api!!.baseUrl)
			// initializedState's s.get returns this same managed entity, so the changes below
			// reach it without a flush.
			val vms = s.get(VMS::class.java, vmsId)
			vms.commType = VMSCommType.HTTPS
			vms.port = 443
			assertEquals("https://localhost", driver.initializedState(s).api!!.baseUrl)
			vms.vmsConfig.username = " "
			assertEquals("Missing Verkada organization id (VMS username)",
				assertThrows(IllegalArgumentException::class.java) { driver.initializedState(s) }.message)
			// The username is still blank here, yet the message names the API key, so the key is
			// checked before the organization id.
			vms.vmsConfig.password = null
			assertEquals("Missing Verkada API key (VMS password)",
				assertThrows(IllegalArgumentException::class.java) { driver.initializedState(s) }.message)
		}
	}

	@Test
	fun connectAndPollSyncCamerasAndStoreTheirStates() {
		val requestsBefore = model.listCamerasRequestCount
		val driver = startDriver(60_000)
		awaitStreamingToken()
		// Connect and poll each page through the three pages of two cameras.
		assertEquals(requestsBefore + 6, model.listCamerasRequestCount)
		inSession { s ->
			assertEquals("Front Entrance", s.get(Camera::class.java, cameraIds["cam-vk-001"]).name)
			assertNull(s.get(Camera::class.java, cameraIds["cam-gone"]))
			// The licence stand-in refuses, so none of the three new cameras is inserted.
			assertEquals(2L, db.rowCount(s, Camera::class.java))
		}
		assertEquals(mapOf("COMM" to "ONLINE", "MOVIE" to "INACTIVE"), states("cam-vk-001"))
		assertEquals(mapOf("COMM" to "OFFLINE", "MOVIE" to "INACTIVE"), states("cam-vk-003"))
		// The deleted camera gets no state records.
		assertTrue(states("cam-gone").isEmpty())

		inSession { s ->
			val state = driver.initializedState(s)
			driver.doConnect(state)
			// Taken after doConnect, so only doMaintainConnect's requests are counted.
			val requests = model.listCamerasRequestCount
			driver.doMaintainConnect(state)
			assertEquals(requests, model.listCamerasRequestCount)
			// With the last API success at zero, maintenance lists the cameras again: one full
			// listing, 3 requests.
			state.ext!!.lastApiSuccessMs = 0
			driver.doMaintainConnect(state)
			assertEquals(requests + 3, model.listCamerasRequestCount)
		}
	}

	@Test
	fun streamingTokenIsStoredUpdatedInPlaceAndHandedOut() {
		val driver = startDriver(60_000)
		awaitStreamingToken()
		val authenticator = VerkadaCrossAuthenticator()
		val first = inSession { s -> authenticator.crossAuthenticate(s.get(VMS::class.java, vmsId), "GET", s) }
		assertEquals(model.currentStreamingJwt, first)

		// A new client mints a new token on its next poll; the stored key takes it in place.
		inSession { s -> driver.initializedState(s) }.also { driver.pollDevState(it) }
		inSession { s ->
			assertNotEquals(first, model.currentStreamingJwt)
			assertEquals(model.currentStreamingJwt, authenticator.crossAuthenticate(s.get(VMS::class.java, vmsId), "GET", s))
			// Still one EncryptionKey row: the new token replaced the stored key's value instead
			// of adding a key.
			assertEquals(1L, db.rowCount(s, EncryptionKey::class.java))
			assertThrows(VideoCrossAuthenticationException::class.java) { authenticator.crossAuthenticate(VMS(), "GET", s) }
		}
	}

	@Test
	fun removedVmsHasItsStateRecordsCleared() {
		val driver = startDriver(200)
		awaitStreamingToken()
		inSession { s -> s.get(VMS::class.java, vmsId).enabled = false }
		// The host's next round finds the VMS disabled and removes it with its own session.
		awaitUntil { camerasHaveNoStates() }

		// A state polled once writes the records again, so the clearing below has something to
		// remove.
		val state = inSession { s -> driver.initializedState(s) }
		driver.pollDevState(state)
		assertEquals("ONLINE", states("cam-vk-001")["COMM"])
		// Even with a null session the driver clears the records.
		driver.onVMSStateRemoved(state, null)
		assertTrue(camerasHaveNoStates())
	}

	@Test
	fun deviceCreationMakesAVerkadaVmsUnderANodeOrIoControllerOnly() {
		// Name, mod, platform and API key authentication come from the template.
		inSession { s ->
			val vms = s.get(VMS::class.java, vmsId)
			assertEquals("Verkada Video", vms.name)
			assertEquals(DevMod.VMS_VERKADA, vms.devMod)
			assertEquals(DevPlatform.VIDEO_VERKADA, vms.devPlatform)
			assertEquals(DevAuthenticationType.API_KEY, vms.devConfig.authenticationType)
			assertEquals(DevType.NODE_DEV, vms.physicalParent.devType)
			// The first VMS keeps "Verkada Video", so a second one under an IO_CONTROLLER gets "
			// (2)".
			assertEquals("Verkada Video (2)", createVms(s, parentOfType(s, DevType.IO_CONTROLLER)).name)

			val camera = s.get(Camera::class.java, cameraIds["cam-vk-001"])
			val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_VERKADA)
			params.physicalParent = EvtDevRef(camera)
			// A camera parent given in the params is refused already here; without one,
			// generateData refuses a camera and a null parent, leaving NODE_DEV and IO_CONTROLLER
			// as the parents shown to pass.
			assertThrows(IllegalArgumentException::class.java) { factory.createTemplateData(node.id, "en", params, emptyList()) }
			params.physicalParent = null
			val data = factory.createTemplateData(node.id, "en", params, emptyList())
			assertThrows(IllegalArgumentException::class.java) { data.generateData(s, node, camera, account) }
			assertThrows(IllegalArgumentException::class.java) { data.generateData(s, node, null, account) }
		}
	}
}
