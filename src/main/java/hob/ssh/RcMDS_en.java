/*
 * English message texts for the SSH client's host key warnings and dialogs, stored through put
 * under the same single-character keys as the German table. Values are mostly sentence fragments
 * whose spaces and punctuation are part of the text, so callers that join consecutive keys get
 * complete sentences. Where English word order needs fewer pieces than German, a key maps to an
 * empty string, so the key still resolves but adds no text.
 */
package hob.ssh;

import hob.tools.HashtableResourceBundle;

/**
* English resource bundle for the SSH messages.<br>
*
**/
public class RcMDS_en extends HashtableResourceBundle
{
   /**
   * Data Table Contents.<br>
   *
   * @see HashtableResourceBundle<br>
   **/
   protected final void getContents()
   {
      // Window titles; both tables keep the same keys so that either language serves the same
      // lookups.
      put( "\u6a01", "SSH Connection Warning");
      put( "\u6a02", "SSH Logon Message");
      put( "\u6a03", "SSH User Authentication Interactive Message");
      put( "\u6a0c", "OK");
      put( "\u6a0d", "Cancel");
      put( "\u6a0e", "Yes");
      put( "\u6a0f", "No");
      put( "\u6a1c", "unspecified");
      put( "\u6a1d", "RSA");
      put( "\u6a1e", "DSA");
      put( "\u6a1f", "RSA1");
      put( "\u6a28", "unknown hostname");
      put( "\u6a29", "unknown IP-address");
      put( "\u6a2a", "unknown fingerprint");
      put( "\u6a2b", "Unknown message.");
      put( "\u6a30", " is unknown");
      put( "\u6a31", " is unchanged");
      put( "\u6a32", " has a different value");
      put( "\u6a40", "POTENTIAL DNS SPOOFING DETECTED!");
      put( "\u6a41", "REMOTE HOST IDENTIFICATION HAS CHANGED!");
      put( "\u6a42", "RESOLVING HOSTKEY TO IP ADDRESS FAILED!");
      put( "\u6a43", "UNKNOWN OR NEW KEY DETECTED!");
      put( "\u6a50", "The ");
      put( "\u6a51", " host key for ");
      put( "\u6a52", " has changed, ");
      put( "\u6a53", "and the key for the ");
      put( "\u6a54", "corresponding IP address ");
      put( "\u6a55", ". ");
      put( "\u6a56", "The reason for ");
      put( "\u6a57", "this may be DNS SPOOFING ");
      put( "\u6a58", "or a change ");
      put( "\u6a59", "both in the host's IP address ");
      put( "\u6a5a", "and its host key.");
      put( "\u6a5b", "Offending key entry ");
      put( "\u6a5c", "for IP in line ");
      put( "\u6a5d", " of file ");
      put( "\u6a5e", ".");
      put( "\u6a70", "Possibly someone may be eavesdropping on you ");
      put( "\u6a71", "right now ");
      put( "\u6a72", "(man-in-the-middle attack).");
      put( "\u6a73", "Maybe only the ");
      put( "\u6a74", " host key has just been changed. ");
      put( "\u6a75", "The fingerprint for the ");
      put( "\u6a76", " key sent by the remote host");
      put( "\u6a77", " is ");
      put( "\u6a78", ".");
      put( "\u6a79", "Please contact your system administrator.");
      put( "\u6a7a", "Enter correct host key in ");
      put( "\u6a7b", " to avoid this message.");
      put( "\u6a7c", "Offending key in line ");
      // Empty because the English line-number sentence is complete without this piece, while the
      // German table fills it.
      put( "\u6a7d", "");
      put( "\u6a7e", " of file ");
      put( "\u6a7f", ".");
      put( "\u6a90", "The ");
      put( "\u6a91", " host key for ");
      put( "\u6a92", " is different ");
      put( "\u6a93", "from the key ");
      put( "\u6a94", "for the IP address ");
      put( "\u6a95", ".");
      put( "\u6a96", "Offending key ");
      put( "\u6a97", "in line ");
      put( "\u6a98", " of file ");
      put( "\u6a99", ".");
      put( "\u6a9a", "Matching host key in line ");
      put( "\u6a9b", " of file ");
      put( "\u6a9c", ".");
      put( "\u6a9d", "Are you sure you want to connect (yes/no)?");
      put( "\u6ab0", "The authenticity of host ");
      put( "\u6ab1", " (");
      put( "\u6ab2", ") ");
      put( "\u6ab3", "cannot be granted.");
      // Empty because the English sentence begins with the key type name and continues with the
      // next fragment, while German needs an opening phrase here.
      put( "\u6ab4", "");
      put( "\u6ab5", " key fingerprint is ");
      put( "\u6ab6", ".");
      put( "\u6ab7", "Key will not be stored.");
      put( "\u6ab8", "Are you sure you want to connect (yes/no)?");
      // Empty because the whole question already sits under the previous key.
      put( "\u6ab9", "");
      put( "\u6f01", "Undetermined error (S.N.A.F.U.).");
      put( "\u6f02", "UserInterface message number: ");

      // Relative path of the English help pages, matching the German entry.
      put( "HELPBASE", "help/en/entpradmin/");
   }
}
