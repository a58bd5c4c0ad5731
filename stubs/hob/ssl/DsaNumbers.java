// Stand-in for the maker's hob.ssl library (outside code, not available): a DSA key.
package hob.ssl;

public class DsaNumbers {
    public BigNumBuffer p, q, g, y, x;
}
