// Stand-in for the host: a new COMM state.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;

public class CommStateDelta extends DevStateDelta {
	public CommStateDelta(CommState commState, EvtBuilder evtBuilder) { super(DevAspect.COMM, commState, evtBuilder); }
}
