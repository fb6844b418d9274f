// Stand-in for the host: a credential data layout; a type only.
package z9.om.cred.datalayout;

public interface DataLayout {
}
