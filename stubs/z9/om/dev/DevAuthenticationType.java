// Stand-in for the host: how a device authenticates.
package z9.om.dev;

public enum DevAuthenticationType { API_KEY }
