// Stand-in for the maker's hob.ssl library (outside code, not available): the big-number holder.
package hob.ssl;

/** Unsigned number in 32-bit words, least significant first; used = significant words (words[used-1] != 0). */
public class BigNumBuffer {
    public int used;
    public int[] words;

    BigNumBuffer(int capacityWords) { words = new int[Math.max(capacityWords, 0)]; }
}
