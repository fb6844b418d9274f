// Stand-in for the host: a plain marker annotation; nothing reads it.
package z9.obfuscation;

public @interface NoObfuscate {
	NoObfuscateReason reason();
}
