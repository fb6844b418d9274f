// Stand-in for the host: the database facade, Hibernate 5.6 over H2.
package z9.db;

import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import z9.db.devstatedelta.DevStateDelta;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.Dev;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.evt.EvtCode;

public class DbFacade {
	private static final Logger logger = LogManager.getLogger(DbFacade.class);
	private final SessionFactory sessionFactory;

	/** An in-memory database. */
	public DbFacade() { this("jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1"); }

	/** The schema is created anew at start. */
	public DbFacade(String url) {
		Configuration cfg = new Configuration()
			.setProperty("hibernate.connection.url", url)
			.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
			.setProperty("hibernate.hbm2ddl.auto", "create");
		for (Class<?> c : List.of(Account.class, Node.class, Partition.class, Dev.class, VMS.class, Camera.class,
				EncryptionKey.class, EncryptionKeyRef.class, DevStateRecord.class)) {
			cfg.addAnnotatedClass(c);
		}
		sessionFactory = cfg.buildSessionFactory();
	}

	public Session openSession() { return sessionFactory.openSession(); }

	/** Rolls back what is uncommitted, then closes. */
	public void closeSession(Session session) {
		if (session.getTransaction().isActive()) session.getTransaction().rollback();
		session.close();
	}

	public Long rowCount(Session session, Class<?> cls) {
		return (Long) session.createCriteria(cls).setProjection(Projections.rowCount()).uniqueResult();
	}

	public EncryptionKey loadEncryptionKey(Session session, EncryptionKeyRef ref) {
		return session.createQuery("from EncryptionKey where keyIdentifier = :id", EncryptionKey.class)
			.setParameter("id", ref.getKeyIdentifier()).uniqueResult();
	}

	/** Keeps one state record per dev and aspect; writes it, and logs the event, when the state differs. */
	public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta delta) {
		DevStateRecord record = session.createQuery("from DevStateRecord where devUnid = :dev and aspect = :aspect", DevStateRecord.class)
			.setParameter("dev", dev.getId()).setParameter("aspect", delta.getAspect()).uniqueResult();
		String state = delta.getState().name();
		if (record != null && state.equals(record.getState())) return;
		if (record == null) {
			record = new DevStateRecord();
			record.setDevUnid(dev.getId());
			record.setAspect(delta.getAspect());
		}
		record.setState(state);
		session.saveOrUpdate(record);
		EvtBuilder evt = delta.getEvtBuilder();
		logger.info("{}{} -> {}{}", logPrefix, delta.getAspect(), state, evt == null ? "" : " (" + evt.getEvtCode() + ")");
	}

	public void clearDevStateRecordsWithDescendants(Session session, Dev dev) { deleteDevStateRecordsWithDescendants(session, dev); }

	public void deleteDevStateRecordsWithDescendants(Session session, Dev dev) {
		List<Long> unids = new ArrayList<>();
		collectUnids(dev, unids);
		session.createQuery("delete from DevStateRecord where devUnid in (:unids)").setParameterList("unids", unids).executeUpdate();
	}

	private static void collectUnids(Dev dev, List<Long> unids) {
		unids.add(dev.getId());
		for (Dev child : dev.getPhysicalChildren()) collectUnids(child, unids);
	}

	public static void beginTransactionIfNotActive(Session session) {
		if (!session.getTransaction().isActive()) session.beginTransaction();
	}

	public static void flushAndCommit(Session session) {
		session.flush();
		session.getTransaction().commit();
	}

	/** The devPlatform follows from the devMod, when one is set. */
	public static void setDevPlatformAuto(Dev dev) {
		if (dev.getDevMod() != null) dev.setDevPlatform(dev.getDevMod().getDevPlatform());
	}

	/** The stand-in keeps no sync state: nothing to clear. */
	public static void clearSyncStateWithDescendants(Session session, Dev dev) {
	}

	public static EvtCode commStateToCameraEvtCode(CommState commState) {
		return commState == CommState.ONLINE ? EvtCode.CAMERA_ONLINE : EvtCode.CAMERA_OFFLINE;
	}
}
