// Stand-in for the host: the reason named by a NoObfuscate marker.
package z9.obfuscation;

public enum NoObfuscateReason { REFLECTION, EXTERNAL }
