// Stand-in for the host: what a licence counts.
package z9.license;

public enum Quantifiable { CAMERA }
