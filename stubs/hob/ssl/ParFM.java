// Stand-in for the maker's hob.ssl library (outside code, not available): the loader of the native
// certificate module. There is no native library to load: the module stand-in, HOBsecJNI, is plain Java.
package hob.ssl;

public class ParFM
{
    public ParFM()
    {
    }

    /** No library name: libNameLen[0] = 0. */
    public int getUserHome(byte[][] libName, int[] libNameLen)
    {
        libNameLen[0] = 0;
        return 0;
    }

    public int loadJNIntfNat(Class<?> anchor)
    {
        return 0;
    }
}
