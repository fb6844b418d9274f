// Stand-in for the host: device types.
package z9.om.dev;

public enum DevType { CAMERA, VMS, NODE_DEV, IO_CONTROLLER }
