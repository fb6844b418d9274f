// Stand-in for the host: event codes.
package z9.om.evt;

public enum EvtCode { CAMERA_ONLINE, CAMERA_OFFLINE }
