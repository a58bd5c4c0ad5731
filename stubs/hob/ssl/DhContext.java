// Stand-in for the maker's hob.ssl library (outside code, not available): Diffie-Hellman state.
package hob.ssl;

public class DhContext {
    /** modulus p, generator g, public value (own e, then the peer's f), private exponent x */
    public BigNumBuffer a, c, e, g;
    /** bits of the private exponent */
    public int h;
}
