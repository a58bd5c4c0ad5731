// Stand-in for the maker's hob.ssl library (outside code, not available): the same generator as DrbgRandom.
package hob.ssl;

public class rn2 extends DrbgRandom { }
