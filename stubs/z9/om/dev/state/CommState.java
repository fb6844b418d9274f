// Stand-in for the host: whether a device can be reached.
package z9.om.dev.state;

public enum CommState { ONLINE, OFFLINE }
