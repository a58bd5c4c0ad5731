// Stand-in for the maker's hob.ssl library (outside code, not available): the same SHA-1 as Sha1.
package hob.ssl;

public class Sha1Digest extends Sha1 { }
