// Stand-in for the host: what the daemon hands to its drivers: the database and the settings.
package z9.daemon;

import z9.config.video.VerkadaDriverConfig;
import z9.db.DbFacade;

public class Z9DaemonGlobals {
	private final DbFacade dbFacade;
	private final DaemonConfig daemonConfig = new DaemonConfig();

	public Z9DaemonGlobals(DbFacade dbFacade) { this.dbFacade = dbFacade; }

	public DbFacade getDbFacade() { return dbFacade; }
	public DaemonConfig getDaemonConfig() { return daemonConfig; }

	public static class DaemonConfig {
		private final VideoDriverConfigs videoDriverConfigs = new VideoDriverConfigs();

		public VideoDriverConfigs getVideoDriverConfigs() { return videoDriverConfigs; }
	}

	public static class VideoDriverConfigs {
		private final VerkadaDriverConfig verkadaDriverConfig = new VerkadaDriverConfig();

		public VerkadaDriverConfig getVerkadaDriverConfig() { return verkadaDriverConfig; }
	}
}
