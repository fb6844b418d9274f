/*
 * Drives a Verkada cloud VMS by listing its cameras through the REST client and mapping them onto
 * Camera devices under the VMS. run loads the driver config before the base class starts.
 * prepareVMS fills in a default host and port, and initVMSState then builds the API client and
 * extension state that doConnect and doMaintainConnect use to probe the API. Each pollDevState
 * lists cameras once, then in a single session optionally syncs Camera children and reports their
 * comm and movie states, and afterwards refreshes the streaming token in separate sessions. The
 * lastApiSuccessMs timestamp in VerkadaVMSExt is set after each successful listing, which lets the
 * maintain check skip API calls within one poll interval.
 */
package z9.drivers.video.verkada

import java.util.Date
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.video.VerkadaDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.video.VideoDriverBase
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.DevMod
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr

/**
 * Video driver for Verkada cloud-managed VMS.
 *
 * Polls the Verkada REST API (see [VerkadaApiClient]) for the list of cameras and
 * their online statuses. Camera devices are optionally auto-synced under the VMS dev.
 *
 *  - Login: API key (`vms.password`); organization id is stored in `vms.username`.
 *  - Configuration: set VMS.commType and VMS.address (defaults to
 *    `api.verkada.com`).
 *  - Dev types: Camera.
 *  - Polling interval: configurable via [VerkadaDriverConfig.devStatePollInterval].
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class VerkadaDriver: VideoDriverBase<VerkadaApiClient, VerkadaVMSExt>(PLATFORM, NAME, REQUIRED_VMS_DEV_MODS, logger) {

    companion object {
        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(VerkadaDriver::class.java, "z9.drivers.video.verkada", "VerkadaDriver")

        @JvmField
        val PLATFORM = DevPlatform.VIDEO_VERKADA

        const val NAME = "Verkada Video Driver"

        @JvmField
        val REQUIRED_VMS_DEV_MODS = DevModRestriction(DevMod.VMS_VERKADA)
        @JvmField
        val EXTERNAL_ID_PREFIX: String = PLATFORM.externalIdPrefix

        /**
         * Used both as the port that prepareVMS fills in and as the HTTPS port that buildBaseUrl
         * leaves out of the URL.
         */
        const val DEFAULT_PORT = 443
    }

    /**
     * Set only in run, so devStatePollIntervalMs and pollDevState throw
     * UninitializedPropertyAccessException if the base class uses them before run has assigned it.
     */
    private lateinit var driverConfig: VerkadaDriverConfig

    override val devStatePollIntervalMs: Int
        get() {
            // A null interval in the config falls back to 5000 ms; the same value also sets how
            // long doMaintainConnect trusts a recent success.
            return driverConfig.devStatePollInterval ?: 5000
        }

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // This must happen before super.run, because the base loop reads devStatePollIntervalMs
        // and the auto-sync flag from this config.
        this.driverConfig = daemonGlobals.daemonConfig.videoDriverConfigs.verkadaDriverConfig
        logger.info("Verkada driver config: autoSyncCameras=${this.driverConfig.isAutoSyncCameras}, devStatePollInterval=${this.driverConfig.devStatePollInterval}")
        super.run(daemonGlobals, threadGroup)
    }

    override fun prepareVMS(vms: VMS, session: Session) {
        // The port is defaulted only when the address is also blank, so a configured host with no
        // port keeps its null or 0 port, and buildBaseUrl then omits it.
        if (NullSafe.isNullOrBlank(vms.address)) {
            logger.info("${Logging.logPrefix(vms)}No address configured, defaulting to api.verkada.com")
            vms.address = VerkadaApiClient.DEFAULT_HOST
            if (vms.port == null || vms.port == 0) {
                vms.port = DEFAULT_PORT
            }
            // Writes the defaulted address and port back through the caller's session so that
            // later runs see them stored.
            session.update(vms)
        }
    }

    override fun initVMSState(vmsState: VMSState, session: Session) {
        val vmsConfig = vmsState.vmsConfig
        val apiKey = vmsConfig.password
        // require throws IllegalArgumentException, so a missing API key stops state setup before
        // any client exists.
        require(!apiKey.isNullOrBlank()) {
            "Missing Verkada API key (VMS password)"
        }
        val orgId = vmsConfig.username
        // The organization id is checked for presence and logged, but the client is built only
        // from the base URL and the API key.
        require(!orgId.isNullOrBlank()) {
            "Missing Verkada organization id (VMS username)"
        }

        val baseUrl = buildBaseUrl(vmsState)
        logger.info("${vmsState.logPrefix}Creating API client: baseUrl=$baseUrl, orgId=$orgId")
        vmsState.api = VerkadaApiClient(baseUrl = baseUrl, apiKey = apiKey)
        // A fresh extension starts with lastApiSuccessMs at 0, so the first doMaintainConnect
        // always calls the API.
        vmsState.ext = VerkadaVMSExt()
    }

    private fun buildBaseUrl(vmsState: VMSState): String {
        val host = if (NullSafe.isNullOrBlank(vmsState.vmsAddress)) {
            VerkadaApiClient.DEFAULT_HOST
        } else {
            vmsState.vmsAddress
        }
        val scheme = if (vmsState.vmsCommType == VMSCommType.HTTP) {
            "http"
        } else {
            "https"
        }
        val port = vmsState.vmsPort
        val defaultPort = if (scheme == "http") 80 else DEFAULT_PORT
        return if (port != null && port != 0 && port != defaultPort) {
            "$scheme://$host:$port"
        } else {
            "$scheme://$host"
        }
    }

    override fun doConnect(vmsState: VMSState) {
        val api = vmsState.api!!
        // Listing cameras serves as the connectivity probe; any exception it raises leaves
        // doConnect before the success time is stamped.
        api.listCameras()
        markApiSuccess(vmsState)
    }

    override fun doMaintainConnect(vmsState: VMSState) {
        val ext = vmsState.ext
        // Example: with a 5000 ms interval and a success 3000 ms ago, the call returns without
        // touching the API. A null ext never skips.
        if (ext != null && (System.currentTimeMillis() - ext.lastApiSuccessMs) < devStatePollIntervalMs) {
            return
        }
        val api = vmsState.api!!
        api.listCameras()
        markApiSuccess(vmsState)
    }

    private fun markApiSuccess(vmsState: VMSState) {
        // When no extension has been set, nothing is recorded, so the maintain check keeps calling
        // the API every time.
        vmsState.ext?.let { ext ->
            ext.lastApiSuccessMs = System.currentTimeMillis()
        }
    }

    override fun pollDevState(vmsState: VMSState) {
        val api = vmsState.api!!
        // The camera list is fetched once per poll and shared by syncDevs and reportDevState, so
        // both work from the same snapshot.
        val cameras = api.listCameras()
        markApiSuccess(vmsState)

        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val vms = session.load(VMS::class.java, vmsState.vmsUnid)
            // With the VMS marked read-only, Hibernate skips dirty-checking its own columns at
            // flush. Camera rows are written by explicit save, update and delete calls.
            session.setReadOnly(vms, true)

            if (driverConfig.isAutoSyncCameras) {
                syncDevs(vmsState, vms, cameras, session)
            }
            // This runs after syncDevs, so cameras that were inserted or removed in this pass are
            // already reflected in vms.physicalChildren.
            reportDevState(vmsState, vms, cameras, session)

            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }

        //  The streaming-token work runs after the state session is closed; the
        //  helpers open their own sessions.
        refreshStreamingTokenIfNeeded(vmsState, api)
    }

    override fun onVMSStateRemoved(vmsState: VMSState, session: Session?) {
        if (session != null) {
            // With a caller-supplied session, the records are cleared inside the caller's
            // transaction and nothing is committed here. A VMS that no longer exists is simply
            // ignored.
            val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
            dbFacade.clearDevStateRecordsWithDescendants(session, vms)
            return
        }
        try {
            // Without a caller session, the method opens its own session, commits, and logs any
            // failure instead of throwing it to the caller.
            val s = dbFacade.openSession()
            try {
                DbFacade.beginTransactionIfNotActive(s)
                val vms = s.get(VMS::class.java, vmsState.vmsUnid)
                if (vms != null) {
                    dbFacade.clearDevStateRecordsWithDescendants(s, vms)
                }
                DbFacade.flushAndCommit(s)
            } finally {
                dbFacade.closeSession(s)
            }
        } catch (e: Exception) {
            logger.warn("${vmsState.logPrefix}onVMSStateRemoved: $e", e)
        }
    }

    /**
     * The client caches the streaming token in memory; the driver persists it to the
     * DB only when the value returned by the client differs from the one it held before.
     */
    private fun refreshStreamingTokenIfNeeded(vmsState: VMSState, api: VerkadaApiClient) {
        val previous = api.streamingToken
        try {
            val current = api.ensureStreamingToken()
            // The database is written only when ensureStreamingToken returns a different value
            // from the one cached before the call, so an unchanged token costs no session.
            if (current != previous) {
                persistStreamingToken(vmsState, current)
            }
        } catch (e: Exception) {
            // Token failures are only logged, so a poll whose state reporting succeeded is not
            // failed by the token step.
            logger.warn("${vmsState.logPrefix}Failed to obtain streaming token: $e")
        }
    }

    /**
     * Stores the streaming token as an [EncryptionKey], linked from the VMS config via
     * [EncryptionKeyRef], in a session of its own.
     *
     * Best-effort: on error, log at warn.
     */
    private fun persistStreamingToken(vmsState: VMSState, streamingToken: String) {
        try {
            val session = dbFacade.openSession()
            try {
                DbFacade.beginTransactionIfNotActive(session)
                // Returning here goes through the finally block, which closes the session without
                // a commit, so nothing is written when the VMS is gone.
                val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return

                // The size is recorded in bits. For example, a 40-character token gives 40 bytes
                // and a size of 320.
                val tokenBytes = streamingToken.toByteArray(Charsets.US_ASCII)
                val encryptionKeyIdentifier = "VERKADA_TOKEN_STREAM_VMS_${vmsState.vmsUnid}"
                val existingRef = vms.vmsConfig.encryptionKeyRef
                // There are three cases: no reference creates a new key and reference, a reference
                // whose key cannot be loaded gets a replacement pair, and a reference with a
                // loaded key has its bytes and size overwritten.
                if (existingRef == null) {
                    val encryptionKey = EncryptionKey(
                        "OAUTH_TOKEN_ACCESS",
                        tokenBytes.size * 8,
                        encryptionKeyIdentifier,
                        tokenBytes
                    )
                    encryptionKey.account = vms.account
                    session.save(encryptionKey)

                    val newRef = EncryptionKeyRef(encryptionKey)
                    newRef.account = vms.account
                    session.save(newRef)

                    // The VMS config is pointed at the new reference, and the explicit update
                    // persists that link despite the read-only load elsewhere.
                    vms.vmsConfig.encryptionKeyRef = newRef
                    session.update(vms)
                    logger.info("${vmsState.logPrefix}Persisted streaming token (created EncryptionKey + EncryptionKeyRef)")
                } else {
                    val encryptionKey = dbFacade.loadEncryptionKey(session, existingRef)
                    if (encryptionKey == null) {
                        logger.warn("${vmsState.logPrefix}EncryptionKeyRef exists but EncryptionKey not found, creating")
                        // The replacement key gets a ref of its own, which the VMS config points at.
                        val replacementKey = EncryptionKey(
                            "OAUTH_TOKEN_ACCESS",
                            tokenBytes.size * 8,
                            encryptionKeyIdentifier,
                            tokenBytes
                        )
                        replacementKey.account = vms.account
                        session.save(replacementKey)
                        val newRef = EncryptionKeyRef(replacementKey)
                        newRef.account = vms.account
                        session.save(newRef)
                        vms.vmsConfig.encryptionKeyRef = newRef
                        session.update(vms)
                    } else {
                        encryptionKey.bytes = tokenBytes
                        encryptionKey.size = tokenBytes.size * 8
                        session.update(encryptionKey)
                    }
                    // This trace line covers both the replacement path and the in-place overwrite.
                    if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Persisted streaming token (updated existing)")
                }
                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        } catch (e: Exception) {
            logger.warn("${vmsState.logPrefix}Failed to persist streaming token: $e", e)
        }
    }

    // ----------------------------------------------------------------------
    //  Dev state polling
    // ----------------------------------------------------------------------

    /**
     * Sync Camera children under the VMS with the cameras reported by Verkada.
     *
     * Keyed on `Dev.externalId` (the Verkada `camera_id`). Enforces the [Camera]
     * license quota before inserting new rows.
     */
    private fun syncDevs(
        vmsState: VMSState,
        vms: VMS,
        verkadaCameras: List<VerkadaApiClient.VerkadaCamera>,
        session: Session
    ) {
        // Headless validation mode is switched on before any camera entity is changed, and this
        // method does not switch it back off.
        HeadlessValidationMgr.setHeadless(true)
        val existingCamerasByExternalId = HashMap<String, Camera>()
        for (child in vms.physicalChildren) {
            if (child.externalId != null && child.devType == DevType.CAMERA) {
                // If two children share an externalId, the later one in the iteration replaces the
                // earlier one in this map.
                existingCamerasByExternalId[child.externalId!!] = ObjectModel.proxySafeCast(child, Camera::class.java)
            }
        }

        // rowCount takes only the Camera class and no VMS, so the quota is checked against every
        // Camera row, not just this VMS's children.
        val countCameraBefore = dbFacade.rowCount(session, Camera::class.java).toInt()
        var countCameraAfter = countCameraBefore
        // null means no camera limit
        val maxCountCamera: Int? = try {
            LicenseFacade.verify(Quantifiable.CAMERA, true)
        } catch (e: LicenseException) {
            if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}$e", e)
            // A LicenseException is treated as a limit of 0, which blocks insertion of any new
            // camera in this pass.
            0
        }

        val toInsert = ArrayList<Camera>()
        val toUpdate = ArrayList<Camera>()
        val toDelete = ArrayList<Camera>()

        val currentExternalIds = HashSet<String>()
        for (verkadaCamera in verkadaCameras) {
            if (NullSafe.isNullOrBlank(verkadaCamera.cameraId)) {
                logger.warn("${vmsState.logPrefix}Null/blank camera_id, skipping: $verkadaCamera")
                continue
            }
            if (NullSafe.isNullOrBlank(verkadaCamera.name)) {
                logger.warn("${vmsState.logPrefix}Null/blank name, skipping: $verkadaCamera")
                continue
            }
            val externalId = verkadaCamera.cameraId!!
            val name = verkadaCamera.name!!

            // Only entries with both an id and a name are recorded as current; the deletion loop
            // later compares existing children against this set.
            currentExternalIds.add(externalId)

            val existing = existingCamerasByExternalId[externalId]
            if (existing != null) {
                if (!NullSafe.equals(existing.name, name)) {
                    logger.info("${vmsState.logPrefix}Updated camera: $verkadaCamera")
                    existing.name = name
                    toUpdate.add(existing)
                } else if (logger.isTraceEnabled) {
                    logger.trace("${vmsState.logPrefix}Existing unchanged camera: $verkadaCamera")
                }
            } else {
                logger.info("${vmsState.logPrefix}New camera: $verkadaCamera")
                val now = Date()
                val newCamera = Camera().apply {
                    created = now
                    lastModified = now
                    enabled = true
                    this.name = name
                    address = ""
                    this.externalId = externalId
                    // The Verkada camera id serves as both the externalId used for matching and
                    // the uuid of the new device.
                    uuid = externalId
                    devMod = null
                    physicalParent = vms
                    node = vms.node
                    partition = vms.partition
                    account = vms.account
                    devPlatform = PLATFORM
                    DbFacade.setDevPlatformAuto(this)
                }
                toInsert.add(newCamera)
            }
        }

        for (child in vms.physicalChildren) {
            if (child.externalId != null) {
                // A child is deleted only when it is a camera and its externalId is missing from
                // this poll's valid entries; children of other types are never touched.
                if (child.devType == DevType.CAMERA && !currentExternalIds.contains(child.externalId)) {
                    if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}Deleted camera: name=${child.name} uid=${child.externalId}")
                    toDelete.add(ObjectModel.proxySafeCast(child, Camera::class.java))
                }
            }
        }

        for (camera in toUpdate) {
            // A null version becomes 0, and any other version goes up by one, so 3 becomes 4.
            camera.version = camera.version?.plus(1) ?: 0
            session.update(camera)
        }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Updated cameras: ${toUpdate.size}")

        for (camera in toDelete) {
            dbFacade.deleteDevStateRecordsWithDescendants(session, camera)
            DbFacade.clearSyncStateWithDescendants(session, camera)
            session.delete(camera)
            // Removing the camera from the children list keeps reportDevState from sending states
            // for a device that was just deleted.
            vms.physicalChildren.remove(camera)
            // Deletions run before inserts, so the quota slots they free can be used by new
            // cameras in the same pass.
            countCameraAfter--
        }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Deleted cameras: ${toDelete.size}")

        for (camera in toInsert) {
            // Example: with a limit of 10, 9 rows before the pass and one deletion, the count is
            // 8; two inserts bring it to 10, and the third insert stops the loop, so no later
            // camera is tried.
            if (maxCountCamera == null || countCameraAfter < maxCountCamera) {
                // The new camera is added to the children list before it is saved, so
                // reportDevState gives it a state in this same poll.
                vms.physicalChildren.add(camera)
                session.save(camera)
                countCameraAfter++
            } else {
                logger.warn("${vmsState.logPrefix}Camera license limit reached ($maxCountCamera), not inserting: ${camera.name}")
                break
            }
        }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Inserted cameras: ${toInsert.size}")
    }

    private fun reportDevState(
        vmsState: VMSState,
        vms: VMS,
        verkadaCameras: List<VerkadaApiClient.VerkadaCamera>,
        session: Session
    ) {
        val verkadaCameraById = HashMap<String, VerkadaApiClient.VerkadaCamera>()
        for (c in verkadaCameras) {
            if (c.cameraId != null) {
                // If two entries share a camera id, the later entry wins; entries without an id
                // cannot be matched and are dropped.
                verkadaCameraById[c.cameraId!!] = c
            }
        }

        for (child in vms.physicalChildren) {
            if (child.devType == DevType.CAMERA && child.externalId != null) {
                val verkadaCamera = verkadaCameraById[child.externalId]
                val childLogPrefix = "${vmsState.logPrefix}[${child.name}] "

                // A camera that is missing from the API list is reported OFFLINE, the same as one
                // whose status isOnline rejects.
                val commState = if (verkadaCamera != null && VerkadaApiClient.isOnline(verkadaCamera.status)) {
                    CommState.ONLINE
                } else {
                    CommState.OFFLINE
                }
                // The event code follows from the chosen comm state through
                // commStateToCameraEvtCode, so ONLINE and OFFLINE each produce their own camera
                // event.
                dbFacade.changeDevAspectState(childLogPrefix, session, child, CommStateDelta(
                    commState,
                    EvtBuilder(DbFacade.commStateToCameraEvtCode(commState))
                ))

                //  MOVIE activity is always reported as INACTIVE.
                dbFacade.changeDevAspectState(childLogPrefix, session, child, ActivityStateDelta(
                    DevAspect.MOVIE,
                    ActivityState.INACTIVE
                ))
            }
        }
    }
}
