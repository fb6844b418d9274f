// Stand-in for the host: a new state for one aspect of a device, with the event it raises, if any.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.DevAspect;

public abstract class DevStateDelta {
	private final DevAspect aspect;
	private final Enum<?> state;
	private final EvtBuilder evtBuilder;

	protected DevStateDelta(DevAspect aspect, Enum<?> state, EvtBuilder evtBuilder) {
		this.aspect = aspect;
		this.state = state;
		this.evtBuilder = evtBuilder;
	}

	public DevAspect getAspect() { return aspect; }
	public Enum<?> getState() { return state; }
	public EvtBuilder getEvtBuilder() { return evtBuilder; }
}
