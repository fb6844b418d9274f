// Stand-in for the host: whether a device aspect is active.
package z9.om.dev.state;

public enum ActivityState { ACTIVE, INACTIVE }
