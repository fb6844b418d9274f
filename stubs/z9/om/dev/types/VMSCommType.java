// Stand-in for the host: how the host reaches a VMS.
package z9.om.dev.types;

public enum VMSCommType { HTTP, HTTPS }
