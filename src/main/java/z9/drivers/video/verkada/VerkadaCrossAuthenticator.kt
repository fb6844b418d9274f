/*
 * Supplies the Verkada streaming token for cross-authentication. It follows the VMS config's
 * encryption key reference, looks up the stored EncryptionKey by its identifier and decodes its
 * bytes as ASCII. Each missing link raises VideoCrossAuthenticationException with a message naming
 * that link: the reference, its identifier or the stored key. The method argument is only logged.
 */
package z9.drivers.video.verkada

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.VideoCrossAuthenticator
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.dev.types.VMS

/**
 * Returns the cached Verkada streaming token, which is stored as an
 * EncryptionKey referenced from the VMS config's encryptionKeyRef.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class VerkadaCrossAuthenticator : VideoCrossAuthenticator {

    companion object
    {
        private val logger: Logger = LogManager.getLogger(VerkadaCrossAuthenticator::class.java)
    }

    @Throws(VideoCrossAuthenticationException::class, Exception::class)
    override fun crossAuthenticate(vms: VMS, method: String, session: Session): String {
        // The guard skips building the message string when trace logging is off.
        if (logger.isTraceEnabled) {
            logger.trace("crossAuthenticate: method=${method}")
        }

        val encryptionKeyRef = vms.vmsConfig.encryptionKeyRef
            ?: throw VideoCrossAuthenticationException("No cached streaming token -- Verkada driver may not have connected yet")

        val keyIdentifier = encryptionKeyRef.keyIdentifier
            ?: throw VideoCrossAuthenticationException("EncryptionKeyRef has no keyIdentifier")

        // The Hibernate Criteria query matches on keyIdentifier; uniqueResult throws if several
        // rows match. A null or non-EncryptionKey result becomes the not-found exception through
        // the safe cast.
        val ek: EncryptionKey = session.createCriteria(EncryptionKey::class.java).apply {
            add(Restrictions.eq("keyIdentifier", keyIdentifier))
        }.uniqueResult() as? EncryptionKey
            ?: throw VideoCrossAuthenticationException("EncryptionKey not found for keyIdentifier=$keyIdentifier")

        // US-ASCII decoding turns any byte above 127 into a replacement character rather than
        // failing.
        return String(ek.bytes, Charsets.US_ASCII)
    }
}
