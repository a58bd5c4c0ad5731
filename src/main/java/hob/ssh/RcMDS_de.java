/*
 * German message texts for the SSH client's host key warnings and dialogs, stored by getContents
 * through put as pairs of a single-character key and its text. Most values are short sentence
 * fragments whose leading and trailing spaces and punctuation are part of the text, so a caller
 * that joins consecutive keys gets complete sentences. RcMDS_en fills the same keys with English
 * text. The pieces follow German word order, so a fragment here need not match the English
 * fragment under the same key.
 */
package hob.ssh;

import hob.tools.HashtableResourceBundle;

/**
* German resource bundle for the SSH messages.<br>
*
**/
public class RcMDS_de extends HashtableResourceBundle
{
   /**
   * Data Table Contents.<br>
   *
   * @see HashtableResourceBundle<br>
   **/
   protected final void getContents()
   {
      // Window titles for the warning, logon and interactive authentication dialogs.
      put( "\u6a01", "Warnung SSH-Verbindung");
      put( "\u6a02", "SSH-Anmeldenachricht");
      put( "\u6a03", "Interaktive Meldung SSH-Benutzerauthentifizierung");
      // Button captions, under the same keys as in the English table.
      put( "\u6a0c", "OK");
      put( "\u6a0d", "Abbrechen");
      put( "\u6a0e", "Ja");
      put( "\u6a0f", "Nein");
      // Words used as key type names.
      put( "\u6a1c", "unspezifizierter");
      put( "\u6a1d", "RSA");
      put( "\u6a1e", "DSA");
      put( "\u6a1f", "RSA1");
      put( "\u6a28", "unbestimmter Hostname");
      put( "\u6a29", "unbekannte IP-Adresse");
      put( "\u6a2a", "unbestimmte Referenz");
      put( "\u6a2b", "Unbestimmte Nachricht.");
      put( "\u6a30", " ist unbekannt");
      put( "\u6a31", " ist unver\u00e4ndert");
      put( "\u6a32", " hat einen anderen Wert");
      // Headline texts, in capitals like the English headlines.
      put( "\u6a40", "POTENZIELLE DNS-MANIPULATION ENTDECKT!");
      put( "\u6a41", "GE\u00c4NDERTE REMOTE HOST-IDENTIFIKATION!");
      put( "\u6a42", "AUFL\u00d6SEN DES HOST-SCHL\u00dcSSELS IN IP-ADRESSE GESCHEITERT!");
      put( "\u6a43", "UNBEKANNTER ODER NEUER SCHL\u00dcSSEL GEFUNDEN!");
      // Pieces of the changed-host-key warning; the spaces at their ends are kept because the
      // joined pieces have no separators of their own.
      put( "\u6a50", "Der ");
      put( "\u6a51", "-Host-Schl\u00fcssel f\u00fcr ");
      put( "\u6a52", " hat sich ge\u00e4ndert, ");
      put( "\u6a53", "und der Schl\u00fcssel f\u00fcr die ");
      put( "\u6a54", "entsprechende IP-Adresse ");
      put( "\u6a55", ". ");
      put( "\u6a56", "M\u00f6glicherweise liegt ");
      put( "\u6a57", "eine DNS-Manipulation vor oder ");
      put( "\u6a58", "sowohl IP-Adresse des Hosts ");
      put( "\u6a59", "als auch ");
      put( "\u6a5a", "sein Host-Schl\u00fcssel wurden ver\u00e4ndert.");
      put( "\u6a5b", "Der verursachende Referenzschl\u00fcsseleintrag f\u00fcr die IP ");
      put( "\u6a5c", "befindet sich in Zeile ");
      put( "\u6a5d", " der Datei ");
      put( "\u6a5e", ".");
      // Pieces of the eavesdropping warning and the advice that follows it.
      put( "\u6a70", "M\u00f6glicherweise werden Sie gerade Opfer eines ");
      put( "\u6a71", "Lauschangriffs ");
      put( "\u6a72", "(Man-in-the-middle Attack).");
      put( "\u6a73", "Vielleicht wurde aber nur der ");
      put( "\u6a74", "-Host-Schl\u00fcssel ge\u00e4ndert. ");
      put( "\u6a75", "Der Fingerprint f\u00fcr den vom Remote Host gesendeten ");
      put( "\u6a76", "-Schl\u00fcssel ");
      put( "\u6a77", "ist ");
      put( "\u6a78", ".");
      put( "\u6a79", "Verst\u00e4ndigen Sie Ihren Systemadministrator.");
      put( "\u6a7a", "Korrekten Host-Schl\u00fcssel in ");
      put( "\u6a7b", " angeben, um diesen Fehler zu vermeiden.");
      put( "\u6a7c", "Der verursachende Referenzschl\u00fcsseleintrag f\u00fcr die IP ");
      put( "\u6a7d", "befindet sich in Zeile ");
      put( "\u6a7e", " der Datei ");
      put( "\u6a7f", ".");
      put( "\u6a90", "Der ");
      put( "\u6a91", "-Host-Schl\u00fcssel f\u00fcr ");
      put( "\u6a92", " weicht ");
      put( "\u6a93", "vom Schl\u00fcssel ");
      put( "\u6a94", "f\u00fcr die IP-Adresse ");
      put( "\u6a95", " ab.");
      put( "\u6a96", "Der verursachende Referenzschl\u00fcsseleintrag f\u00fcr die IP ");
      put( "\u6a97", "befindet sich in Zeile ");
      put( "\u6a98", " der Datei ");
      put( "\u6a99", ".");
      put( "\u6a9a", "Passender Host-Schl\u00fcssel in Zeile ");
      put( "\u6a9b", " der Datei ");
      put( "\u6a9c", ".");
      put( "\u6a9d", "M\u00f6chten Sie den Verbindungsaufbau wirklich fortsetzen (Ja/Nein)?");
      // Pieces of the unknown-host prompt; the closing question is split over two keys here, while
      // the English table puts the whole question in the first key and leaves the second empty.
      put( "\u6ab0", "Die Authentizit\u00e4t des Hosts ");
      put( "\u6ab1", " (");
      put( "\u6ab2", ") ");
      put( "\u6ab3", "ist nicht gesichert.");
      put( "\u6ab4", "Der Fingerprint des ");
      put( "\u6ab5", " Schl\u00fcssels ist ");
      put( "\u6ab6", ".");
      put( "\u6ab7", "Schl\u00fcssel wird nicht gespeichert.");
      put( "\u6ab8", "M\u00f6chten Sie den Verbindungsaufbau wirklich ");
      put( "\u6ab9", "fortsetzen (Ja/Nein)?");
      // General error text and the label placed before a message number.
      put( "\u6f01", "Unbestimmter Fehler (S.N.A.F.U.).");
      put( "\u6f02", "Fehlernummer: ");

      // Relative path of the German help pages, stored under a plain name rather than a character
      // key.
      put( "HELPBASE", "help/de/entpradmin/");
   }
}
