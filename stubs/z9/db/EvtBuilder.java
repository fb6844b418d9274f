// Stand-in for the host: builds an event of one code.
package z9.db;

import z9.om.evt.EvtCode;

public class EvtBuilder {
	private final EvtCode evtCode;

	public EvtBuilder(EvtCode evtCode) { this.evtCode = evtCode; }

	public EvtCode getEvtCode() { return evtCode; }
}
