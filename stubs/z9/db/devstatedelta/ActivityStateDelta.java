// Stand-in for the host: a new activity state of one aspect.
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

public class ActivityStateDelta extends DevStateDelta {
	public ActivityStateDelta(DevAspect aspect, ActivityState activityState) { super(aspect, activityState, null); }
}
