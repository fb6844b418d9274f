// Stand-in for the host: the aspects of a device that carry a state.
package z9.om.dev.state;

public enum DevAspect { COMM, MOVIE }
