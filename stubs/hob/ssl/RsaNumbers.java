// Stand-in for the maker's hob.ssl library (outside code, not available): an RSA key (PKCS#1 order).
package hob.ssl;

public class RsaNumbers {
    public BigNumBuffer modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient;
}
