/*
 * Builds one enabled VMS device under a node or IO-controller parent from template parameters. The
 * nested factory is the entry point. Its first method presets API-key authentication on new
 * parameters. Its second checks the requested parent reference's type and constructs the template
 * object. Later, generateData checks the actual parent Dev again, creates and configures the VMS,
 * links it to that parent in both directions, gives it a unique name and returns it as a
 * one-element result.
 */
package z9.drivers.video.verkada

import org.hibernate.Session
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevType
import z9.om.dev.types.VMS
import z9.om.evt.EvtDevRef

@Obfuscate
class DevCreationTemplateData_VMS_VERKADA(
    nodeId: Long?,
    devCreationTemplateParams: DevCreationTemplateParams,
    parentRef: EvtDevRef?
) : DevCreationTemplateData(nodeId, null, devCreationTemplateParams) {

    @Throws(Exception::class)
    override fun generateData(
        session: Session,
        node: Node,
        parentDev: Dev?,
        account: Account?
    ): DevCreationTemplateDataResult {
        // A null parent fails before any device is created, so nothing is attached to the parent
        // or session.
        if (parentDev == null) {
            throw IllegalArgumentException("Missing parentDev")
        }
        // Repeats the factory's parent-type rule on the resolved Dev, because the factory lets a
        // null parent reference through.
        if (parentDev.devType != DevType.NODE_DEV && parentDev.devType != DevType.IO_CONTROLLER) {
            throw IllegalArgumentException("Parent must be NODE_DEV or IO_CONTROLLER")
        }

        val devs: MutableList<Dev> = ArrayList()

        val vms = VMS()
        vms.devConfig.devCreationTemplateType = devCreationTemplateParams.getType()
        vms.setName("Verkada Video")
        vms.setAutoSetName(false)
        // applyTo runs after the default name and auto-name flag are set, so values from the
        // parameters can replace them; enabled and devMod are set afterwards, so those two always
        // override the parameters.
        devCreationTemplateParams.applyTo(vms, session)
        vms.enabled = true
        vms.devMod = devCreationTemplateParams.getType().devMod
        // The link is set on both sides, the child's parent and the parent's children list, so the
        // in-memory tree stays consistent.
        vms.setPhysicalParent(parentDev)
        parentDev.physicalChildren.add(vms)
        DbFacade.setDevPlatformAuto(vms)
        vms.node = node
        vms.account = account
        // Runs after name, node and account are assigned, so the uniqueness check sees the
        // device's final settings.
        UniqueNameHelper.ensureNameUnique_Dev(vms, session)
        devs.add(vms)

        // The result always holds exactly one device, the VMS.
        return DevCreationTemplateDataResult(devs)
    }

    class Factory : DevCreationTemplateDataFactory {
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            val params = DevCreationTemplateParams(type)
            // Parameters for this template default to API-key authentication before callers fill
            // in anything else.
            params.setAuthenticationType(DevAuthenticationType.API_KEY)
            return params
        }

        override fun createTemplateData(
            nodeId: Long?,
            language: String,
            devCreationTemplateParams: DevCreationTemplateParams,
            dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            val parentRef = devCreationTemplateParams.getPhysicalParent()
            // A null parent reference passes here; the non-null requirement is enforced only
            // later, in generateData.
            if (parentRef != null && parentRef.devType != DevType.NODE_DEV && parentRef.devType != DevType.IO_CONTROLLER) {
                throw IllegalArgumentException("Parent must be NODE_DEV or IO_CONTROLLER")
            }
            return DevCreationTemplateData_VMS_VERKADA(nodeId, devCreationTemplateParams, parentRef)
        }
    }
}
