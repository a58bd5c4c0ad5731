/*
 * Handles RSA and DSA keys for SSH inside HSSHKY structures. It creates, compares and frees those
 * structures, signs and verifies data with SSH v2 signature blobs, and converts keys to and from
 * v2 public-key blobs and "type base64" text lines. It also computes fingerprints, checks and
 * appends known-hosts entries, and hands PEM private-key loading and saving to hsshpem. Writing
 * runs SSHPubKeyToV2Blob, then SSHWriteKey (base64), then a stream; reading runs SSHKeyRead, which
 * decodes base64 and calls SSH_V2BlobToPubKey, then moves the numbers into the caller's key. The
 * static name strings and the two lookup tables built in the static initializer are the only
 * shared state. Every operation reports an int code, 0 for success and negative for errors, and
 * passes results back through one-element arrays.
 */
package hob.ssh;

import hob.hclib.HCS;
import hob.hclib.hstream;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;
import hob.ssl.DsaKeys;
import hob.ssl.DsaNumbers;
import hob.ssl.DsaSigner;
import hob.ssl.Md5Digest;
import hob.ssl.RsaEngine;
import hob.ssl.RsaNumbers;
import hob.ssl.Sha1Digest;
import hob.ssl.lnum32;

import java.lang.reflect.Method;

/**
 * All members are static, so callers work only with HSSHKY values passed in; the class keeps no
 * per-key state of its own.
 */
public class hsshkey {

   /**
    * Short names; "rsa1" has no "ssh-" counterpart, so GetSSHKeyNewNameFromKeyID reports type 3
    * under the unknown v2 name.
    */
   private static String pRsa1KeyName = "rsa1";
   private static String pRsaKeyName = "rsa";
   private static String pRsaKeyAltName = "ssh-rsa";
   private static String pDsaKeyName = "dsa";
   private static String pDsaKeyAltName = "ssh-dss";
   private static String pUnknownKeyName = "unknown";
   private static String pUnknownKeyAltName = "ssh-unknown";
   private static String pKeyTypeRSA1Name = "RSA1";
   private static String pKeyTypeRSAName = "RSA";
   private static String pKeyTypeDSAName = "DSA";
   /**
    * Parallel to KeyNamesToIDTab and filled in the static initializer: the name at index i maps to
    * the id at the same index, so the short and the "ssh-" spelling of RSA or DSA resolve to one
    * id.
    */
   private static String[] pKeyNamesArr;
   // key type ids: 0 unknown, 1 rsa, 2 dsa, 3 rsa1
   private static int[] KeyNamesToIDTab;

   /**
    * Signs data with an RSA key of type 1; mode must be 1 or 2. On success sigOut receives a new
    * blob and sigLenOut its length. Negative results are -1 for bad arguments or key, -2 for a bad
    * mode or modulus, -3 for allocation failure, -4 for an empty blob, or the signer's or the
    * fifo's own code.
    */
   public static int SSH_RsaSignV2(HSSHKY key, byte[] data, int offset, int length, int mode, byte[][] sigOut, int[] sigLenOut) {
      byte[] signature = null;
      int resultLen = 0;
      // Carries the raw buffer's capacity into the signer and brings the signature length back.
      int[] rawLenHolder = new int[1];
      if(data != null && sigOut != null && sigLenOut != null) {
         sigOut[0] = null;
         RsaNumbers rsaKey;
         if(key == null || key.keyType != 1 || (rsaKey = key.rsaKey) == null) {
            return -1;
         } else if(mode != 1 && mode != 2) {
            return -2;
         } else {
            // The modulus length in bytes fixes both the raw buffer size and the exact width of
            // the binary string placed in the blob.
            int modulusLen = RsaEngine.getModulusLength(rsaKey);
            if(modulusLen <= 0) {
               return -2;
            } else {
               byte[] rawSig;
               // One spare byte beyond the modulus length is offered to the signer as capacity
               // through rawLenHolder.
               if((rawSig = new byte[modulusLen + 1]) == null) {
                  return -3;
               } else {
                  rawLenHolder[0] = modulusLen + 1;
                  int result;
                  // Bit 0 of F routes signing to the external key handler, where mode 1 becomes 0
                  // and mode 2 becomes 1; the local engine takes the mode unchanged with a final
                  // 0, while verification passes 1 there.
                  if((key.F & 1) != 0) {
                     result = hsextcrt.HSSH_ClientSignWithExtKey(key, mode == 1?0:1, data, offset, length, rawSig, rawLenHolder);
                  } else {
                     result = RsaEngine.signOrVerify(mode, data, offset, length, rawSig, 0, rawLenHolder, rsaKey, 0);
                  }

                  if(result != 0) {
                     rawSig = null;
                     return result;
                  } else {
                     resultLen = rawLenHolder[0];
                     if(rawLenHolder[0] < modulusLen) {
                        // left-pad the raw signature with zeros up to the modulus length
                        int padLen = modulusLen - rawLenHolder[0];
                        // Example: with a 256-byte modulus and a 255-byte result, padLen is 1, the
                        // 255 bytes move to offsets 1..255 and offset 0 is zeroed, so the blob
                        // always carries exactly modulusLen bytes.
                        hstring.copyBytes(rawSig, padLen, rawSig, 0, rawLenHolder[0]);
                        hstring.fillBytes(rawSig, 0, 0, padLen);
                     }

                     HFIFO fifo = hsshbuf.AllocFifo();
                     if(fifo == null) {
                        return -3;
                     } else {
                        // The blob follows the SSH v2 signature layout: the string "ssh-rsa"
                        // followed by the padded signature as a binary string. The chain stops at
                        // the first nonzero code, which becomes the result.
                        if((result = hsshbuf.FifoPutAsciizStr(fifo, hstring.toByteArray(pRsaKeyAltName), 0)) == 0 && (result = hsshbuf.FifoPutBinStr(fifo, rawSig, 0, modulusLen)) == 0) {
                           // fifo.E is the number of bytes written into fifo.p from offset 0, so
                           // that many bytes are copied into the new array.
                           resultLen = fifo.E;
                           if(fifo.E <= 0) {
                              result = -4;
                           } else {
                              signature = new byte[resultLen];
                              if(signature == null) {
                                 result = -3;
                              } else {
                                 System.arraycopy(fifo.p, 0, signature, 0, resultLen);
                              }
                           }
                        }

                        // Once the fifo exists, it is released and the raw signature wiped before
                        // the outputs are set, on success and on failure alike.
                        hsshbuf.FreeFifo(fifo);
                        fifo = null;
                        hstring.fillBytes(rawSig, 0, 0, modulusLen);
                        rawSig = null;
                        // sigLenOut is written even when result is nonzero, so callers must check
                        // the return code before trusting the length.
                        if(sigLenOut != null) {
                           sigLenOut[0] = resultLen;
                        }

                        if(sigOut != null) {
                           sigOut[0] = signature;
                        } else {
                           hstring.fillBytes(signature, 0, 0, resultLen);
                           signature = null;
                        }

                        return result;
                     }
                  }
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Verifies an SSH v2 RSA signature blob over data with the given mode. The blob is copied into
    * a fifo; the first string must equal "ssh-rsa", the second is the raw signature, and any bytes
    * left after it give -5. Returns 0 when the engine accepts, -6 when it rejects, -1 for null
    * arguments or a non-RSA key, -2 for a bad mode or non-positive sigLen, -3 if the fifo can't be
    * allocated, -4 for a wrong type name, or a fifo code.
    */
   public static int SSH_RsaVerifyV2(HSSHKY key, byte[] data, int offset, int length, int mode, byte[] sigBlob, int sigOffset, int sigLen) {
      byte[][] stringHolder = new byte[1][];
      int[] rawLenHolder = new int[1];
      int[] stringLenHolder = new int[1];
      if(data != null && sigBlob != null) {
         RsaNumbers rsaKey;
         if(key == null || key.keyType != 1 || (rsaKey = key.rsaKey) == null) {
            return -1;
         } else if(mode != 1 && mode != 2) {
            return -2;
         } else if(sigLen <= 0) {
            return -2;
         } else {
            int result = RsaEngine.getModulusLength(rsaKey);
            HFIFO fifo;
            // The fifo is sized to the blob so the whole signature can be appended and then read
            // back as SSH strings.
            if((fifo = hsshbuf.AllocFifoSized(sigLen)) == null) {
               return -3;
            } else {
               int remaining;
               if((result = hsshbuf.FifoAppendData(fifo, sigBlob, sigOffset, sigLen)) != 0) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return result;
               } else if((result = hsshbuf.FifoGetString(fifo, stringHolder, stringLenHolder)) != 0) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return result;
               } else if(hstring.compareStrings(stringHolder[0], 0, hstring.toByteArray(pRsaKeyAltName), 0) != 0) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return -4;
               } else {
                  if((result = hsshbuf.FifoGetString(fifo, stringHolder, stringLenHolder)) != 0) {
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return result;
                  } else {
                     byte[] rawSig = stringHolder[0];
                     int rawSigLen = stringLenHolder[0];
                     // Remaining must be zero: bytes after the signature string make the blob
                     // invalid instead of being ignored.
                     remaining = hsshbuf.FifoGetDataCnt(fifo);
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     if(remaining != 0) {
                        return -5;
                     } else {
                        // The parsed string length is passed as the signature length; the final
                        // argument 1 selects verification, against 0 when signing.
                        rawLenHolder[0] = stringLenHolder[0];
                        result = RsaEngine.signOrVerify(mode, data, offset, length, rawSig, 0, rawLenHolder, rsaKey, 1);
                        // Only the parsed copy is wiped; the caller's sigBlob is left as it was.
                        hstring.fillBytes(rawSig, 0, 0, rawSigLen);
                        rawSig = null;
                        if(result != 0) {
                           return -6;
                        } else {
                           return 0;
                        }
                     }
                  }
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Signs data with a DSA key of type 2. Locally the data is hashed with SHA-1 and the 20-byte
    * digest is signed into a fixed 40-byte raw signature. A nonzero rawFormat returns those 40
    * bytes as they are; zero wraps them in an "ssh-dss" blob. Returns -1 for null outputs or a
    * non-DSA key, -2 for a non-positive length, -3 for allocation failure, -4 for an empty blob,
    * otherwise the signer's or fifo's code.
    */
   public static int SSH_DssSignV2(HSSHKY key, byte[] data, int offset, int length, int rawFormat, byte[][] sigOut, int[] sigLenOut) {
      int blobLen = 0;
      byte[] blob = null;
      // SHA-1 yields 20 bytes and the raw DSA signature is 40; hashState is the int working state
      // the digest routines share.
      byte[] digest = new byte[20];
      byte[] rawSig = new byte[40];
      int[] sigLenHolder = new int[1];
      int[] hashState = new int[24];
      if(data != null && sigOut != null && sigLenOut != null) {
         if(length <= 0) {
            return -2;
         } else {
            sigOut[0] = null;
            DsaNumbers dsaKey;
            if(key == null || key.keyType != 2 || (dsaKey = key.dsaKey) == null) {
               return -1;
            } else {
               int result;
               // The external handler gets the data itself with mode 1, whereas the local path
               // hashes first and signs only the digest.
               if((key.F & 1) != 0) {
                  sigLenHolder[0] = 40;
                  result = hsextcrt.HSSH_ClientSignWithExtKey(key, 1, data, offset, length, rawSig, sigLenHolder);
               } else {
                  Sha1Digest.init(hashState);
                  Sha1Digest.update(hashState, data, offset, length);
                  Sha1Digest.finish(hashState, digest, 0);
                  // Capacity 40 is offered to the signer; both output forms below copy exactly 40
                  // bytes.
                  sigLenHolder[0] = 40;
                  result = DsaSigner.DSA_SignRaw(digest, 0, digest.length, rawSig, 0, sigLenHolder, dsaKey, null);
               }

               if(result != 0) {
                  return result;
               } else {
                  // The digest is wiped once signing succeeded; a signer failure has already
                  // returned above.
                  hstring.fillBytes(digest, 0, 0, digest.length);
                  // Raw form: a new 40-byte copy goes to the caller and the working buffer is
                  // zeroed.
                  if(rawFormat != 0) {
                     byte[] sigCopy;
                     if((sigCopy = new byte[40]) == null) {
                        return -3;
                     } else {
                        System.arraycopy(rawSig, 0, sigCopy, 0, 40);
                        sigOut[0] = sigCopy;
                        sigLenOut[0] = 40;
                        sigCopy = null;
                        hstring.fillBytes(rawSig, 0, 0, rawSig.length);
                        return 0;
                     }
                  } else {
                     HFIFO fifo;
                     if((fifo = hsshbuf.AllocFifo()) == null) {
                        result = -3;
                     } else {
                        // Blob layout: string "ssh-dss" followed by the 40 raw bytes as one binary
                        // string.
                        if((result = hsshbuf.FifoPutAsciizStr(fifo, hstring.toByteArray(pDsaKeyAltName), 0)) == 0 && (result = hsshbuf.FifoPutBinStr(fifo, rawSig, 0, 40)) == 0) {
                           blobLen = fifo.E;
                           if(fifo.E <= 0) {
                              result = -4;
                           } else {
                              blob = new byte[blobLen];
                              if(blob == null) {
                                 result = -3;
                              } else {
                                 System.arraycopy(fifo.p, 0, blob, 0, blobLen);
                              }
                           }
                        }
                     }

                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     hstring.fillBytes(rawSig, 0, 0, rawSig.length);
                     // On any failure in the blob branch blob stays null, so sigOut[0] is null and
                     // the return code explains why.
                     sigLenOut[0] = blobLen;
                     sigOut[0] = blob;
                     blob = null;
                     return result;
                  }
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Verifies a DSA signature over the SHA-1 digest of data. A nonzero rawFormat means sigData
    * holds exactly 40 bare bytes; zero means an "ssh-dss" blob with no trailing bytes whose inner
    * signature is 40 bytes. Returns the DSA_VerifyRaw result once verification runs, -1 for null
    * input or a non-DSA key, -2 for non-positive lengths or a raw length other than 40, -3 for
    * allocation failure, -4 for a wrong name, -5 for trailing bytes, -6 for a wrong inner length,
    * or a fifo code.
    */
   public static int SSH_DssVerifyV2(HSSHKY key, byte[] data, int offset, int length, byte[] sigData, int sigOffset, int sigLen, int rawFormat) {
      int sigStart = 0;
      byte[] digest = new byte[20];
      byte[][] stringHolder = new byte[1][];
      int[] stringLenHolder = new int[1];
      int[] hashState = new int[24];
      if(data != null && sigData != null) {
         if(length > 0 && sigLen > 0) {
            DsaNumbers dsaKey;
            if(key == null || key.keyType != 2 || (dsaKey = key.dsaKey) == null) {
               return -1;
            } else {
               // The digest is computed before the signature is checked, the same way as in
               // SSH_DssSignV2, so both sides sign and verify the SHA-1 of the data.
               Sha1Digest.init(hashState);
               Sha1Digest.update(hashState, data, offset, length);
               Sha1Digest.finish(hashState, digest, 0);
               byte[] sig = null;
               if(rawFormat != 0) {
                  if(sigLen != 40) {
                     return -2;
                  }

                  // Raw form verifies straight from the caller's buffer at sigOffset; blob form
                  // uses the parsed copy from offset 0.
                  sig = sigData;
                  sigStart = sigOffset;
               } else {
                  HFIFO fifo;
                  if((fifo = hsshbuf.AllocFifoSized(sigLen)) == null) {
                     return -3;
                  }

                  int result;
                  int remaining;
                  if((result = hsshbuf.FifoAppendData(fifo, sigData, sigOffset, sigLen)) != 0) {
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return result;
                  }

                  if((result = hsshbuf.FifoGetString(fifo, stringHolder, stringLenHolder)) != 0) {
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return result;
                  }

                  if(hstring.compareStrings(stringHolder[0], 0, hstring.toByteArray(pDsaKeyAltName), 0) != 0) {
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return -4;
                  }

                  if((result = hsshbuf.FifoGetString(fifo, stringHolder, stringLenHolder)) != 0) {
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return result;
                  }

                  sig = stringHolder[0];
                  sigLen = stringLenHolder[0];
                  remaining = hsshbuf.FifoGetDataCnt(fifo);
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  if(remaining != 0) {
                     sig = null;
                     return -5;
                  }

                  if(sigLen != 40) {
                     sig = null;
                     return -6;
                  }
               }

               int verifyResult = DsaSigner.DSA_VerifyRaw(digest, 0, digest.length, sig, sigStart, sigLen, dsaKey);
               // Only the parsed copy is wiped; a raw signature in the caller's buffer is not
               // touched.
               if(rawFormat == 0) {
                  hstring.fillBytes(sig, 0, 0, 40);
                  sig = null;
               }

               return verifyResult;
            }
         } else {
            return -2;
         }
      } else {
         return -1;
      }
   }

   /**
    * Creates a key of the given type: 1 and 3 share RSA numbers, 2 gets DSA numbers, 0 stays bare,
    * and any other type or a failed number allocation returns null. The caller owns the result and
    * releases it with FreeSSHKeyStruc.
    */
   public static HSSHKY AllocSSHKeyStruc(int keyType) {
      HSSHKY key = new HSSHKY();
      if(key == null) {
         return null;
      } else {
         key.keyType = keyType;
         switch(keyType) {
         case 0:
            return key;
         case 1:
         case 3:
            RsaNumbers rsaKey = RsaEngine.allocKey(0, 0, 0, 0, 0);
            if(rsaKey == null) {
               return null;
            }

            key.rsaKey = rsaKey;
            return key;
         case 2:
            DsaNumbers dsaKey = DsaKeys.allocKey(0, 0, 0, 0, 0);
            if(dsaKey == null) {
               return null;
            }

            key.dsaKey = dsaKey;
            return key;
         default:
            return null;
         }
      }
   }

   /**
    * Releases the RSA and DSA number sets and drops certificate data; null is accepted. Fields are
    * cleared, so a second call on the same key finds nothing left to free.
    */
   public static void FreeSSHKeyStruc(HSSHKY key) {
      if(key == null) {
         return;
      }

      if(key.rsaKey != null) {
         RsaEngine.freeKey(key.rsaKey);
         key.rsaKey = null;
      }

      if(key.dsaKey != null) {
         DsaKeys.freeKey(key.dsaKey);
         key.dsaKey = null;
      }

      if(key.CertData != null) {
         key.CertData = null;
      }

      key = null;
   }

   /**
    * Returns 1 when both keys have the same type and equal public values (RSA: exponent and
    * modulus; DSA: p, q, g, y). Returns 0 when the values differ, either key is null, the types
    * differ or a number set is missing, and -1 when both share type 0 or an unlisted type. Private
    * parts are ignored, so a private key matches its public counterpart; CheckHostInHostfileData
    * tests for exactly 1.
    */
   public static int CmpSSHKeyStrucPubvalues(HSSHKY first, HSSHKY second) {
      if(first == null) {
         return 0;
      } else if(second == null) {
         return 0;
      } else if(first.keyType != second.keyType) {
         return 0;
      } else {
         int result;
         switch(first.keyType) {
         case 1:
         case 3:
            RsaNumbers firstRsa;
            RsaNumbers secondRsa;
            if((firstRsa = first.rsaKey) != null && (secondRsa = second.rsaKey) != null && lnum32.compare(firstRsa.publicExponent, secondRsa.publicExponent) == 0 && lnum32.compare(firstRsa.modulus, secondRsa.modulus) == 0) {
               result = 1;
            } else {
               result = 0;
            }

            return result;
         case 2:
            DsaNumbers firstDsa;
            DsaNumbers secondDsa;
            if((firstDsa = first.dsaKey) != null && (secondDsa = second.dsaKey) != null && lnum32.compare(firstDsa.p, secondDsa.p) == 0 && lnum32.compare(firstDsa.q, secondDsa.q) == 0 && lnum32.compare(firstDsa.g, secondDsa.g) == 0 && lnum32.compare(firstDsa.y, secondDsa.y) == 0) {
               result = 1;
            } else {
               result = 0;
            }

            return result;
         default:
            return -1;
         }
      }
   }

   /**
    * Builds a new key of the same type holding copies of only the public values; private numbers
    * are left out. Returns null for null input, type 0 or unknown types, or a failed allocation or
    * copy, in which case the partial key is freed first. The caller owns the result.
    */
   public static HSSHKY GenSSHPubKeyFromPrivKey(HSSHKY privKey) {
      if(privKey == null) {
         return null;
      } else {
         int keyType = privKey.keyType;
         HSSHKY pubKey;
         switch(privKey.keyType) {
         case 1:
         case 3:
            if((pubKey = AllocSSHKeyStruc(keyType)) == null) {
               return null;
            }

            RsaNumbers privRsa = privKey.rsaKey;
            RsaNumbers pubRsa = pubKey.rsaKey;
            if(lnum32.copy(pubRsa.modulus, privRsa.modulus) != 0 || lnum32.copy(pubRsa.publicExponent, privRsa.publicExponent) != 0) {
               FreeSSHKeyStruc(pubKey);
               pubKey = null;
               return null;
            }

            return pubKey;
         case 2:
            if((pubKey = AllocSSHKeyStruc(keyType)) == null) {
               return null;
            } else {
               DsaNumbers privDsa = privKey.dsaKey;
               DsaNumbers pubDsa = pubKey.dsaKey;
               if(lnum32.copy(pubDsa.p, privDsa.p) != 0 || lnum32.copy(pubDsa.q, privDsa.q) != 0 || lnum32.copy(pubDsa.g, privDsa.g) != 0 || lnum32.copy(pubDsa.y, privDsa.y) != 0) {
                  FreeSSHKeyStruc(pubKey);
                  pubKey = null;
                  return null;
               }

               return pubKey;
            }
         default:
            return null;
         }
      }
   }

   /**
    * Looks the name up in the five-entry table: "rsa1" gives 3, "rsa" and "ssh-rsa" give 1, "dsa"
    * and "ssh-dss" give 2, no match gives 0 and null gives -1. SSHKeyRead writes a zero byte after
    * the name in place before calling.
    */
   public static int GetSSHKeyTypeIDFromName(byte[] name, int offset) {
      if(name == null) {
         return -1;
      } else {
         // The bound 5 equals the length of both tables set in the static initializer.
         for(int index = 0; index < 5; ++index) {
            if(hstring.compareStrings(hstring.toByteArray(pKeyNamesArr[index]), 0, name, offset) == 0) {
               return KeyNamesToIDTab[index];
            }
         }

         return 0;
      }
   }

   /**
    * Short name for an id: 1 rsa, 2 dsa, 3 rsa1, anything else unknown; a new byte array is
    * returned on each call.
    */
   public static byte[] GetSSHKeyStdNameFromKeyID(int keyType) {
      String name;
      switch(keyType) {
      case 1:
         name = pRsaKeyName;
         break;
      case 2:
         name = pDsaKeyName;
         break;
      case 3:
         name = pRsa1KeyName;
         break;
      default:
         name = pUnknownKeyName;
      }

      return hstring.toByteArray(name);
   }

   /**
    * SSH v2 name for an id, as written into blobs and key lines: 1 ssh-rsa, 2 ssh-dss, and type 3
    * or any other id ssh-unknown.
    */
   public static byte[] GetSSHKeyNewNameFromKeyID(int keyType) {
      String name;
      switch(keyType) {
      case 1:
         name = pRsaKeyAltName;
         break;
      case 2:
         name = pDsaKeyAltName;
         break;
      default:
         name = pUnknownKeyAltName;
      }

      return hstring.toByteArray(name);
   }

   /**
    * Serializes the public part of a key into an SSH v2 blob: RSA as "ssh-rsa", e, n and DSA as
    * "ssh-dss", p, q, g, y, each number written by FifoPutV2Lnum. The new array belongs to the
    * caller. Returns -1 for null arguments or missing numbers, -2 for types 0 and 3 or an empty
    * result, -3 for allocation failure, or a fifo code.
    */
   public static int SSHPubKeyToV2Blob(HSSHKY key, byte[][] blobOut, int[] blobLenOut) {
      RsaNumbers rsaKey = null;
      DsaNumbers dsaKey = null;
      if(key != null && blobOut != null && blobLenOut != null) {
         HFIFO fifo = hsshbuf.AllocFifo();
         if(fifo == null) {
            return -3;
         } else {
            int result;
            switch(key.keyType) {
            case 1:
               rsaKey = key.rsaKey;
               if(rsaKey == null) {
                  result = -1;
               } else {
                  byte[] rsaName;
                  if((rsaName = GetSSHKeyNewNameFromKeyID(1)) == null) {
                     result = -2;
                  } else {
                     // Exponent before modulus is the order SSH_V2BlobToPubKey reads back.
                     if((result = hsshbuf.FifoPutAsciizStr(fifo, rsaName, 0)) == 0 && (result = hsshbuf.FifoPutV2Lnum(fifo, rsaKey.publicExponent)) == 0) {
                        result = hsshbuf.FifoPutV2Lnum(fifo, rsaKey.modulus);
                     }

                     rsaKey = null;
                     rsaName = null;
                  }
               }
               break;
            case 2:
               dsaKey = key.dsaKey;
               if(dsaKey == null) {
                  result = -1;
               } else {
                  byte[] dsaName;
                  if((dsaName = GetSSHKeyNewNameFromKeyID(2)) == null) {
                     result = -2;
                  } else {
                     if((result = hsshbuf.FifoPutAsciizStr(fifo, dsaName, 0)) == 0 && (result = hsshbuf.FifoPutV2Lnum(fifo, dsaKey.p)) == 0 && (result = hsshbuf.FifoPutV2Lnum(fifo, dsaKey.q)) == 0 && (result = hsshbuf.FifoPutV2Lnum(fifo, dsaKey.g)) == 0) {
                        result = hsshbuf.FifoPutV2Lnum(fifo, dsaKey.y);
                     }

                     dsaKey = null;
                     dsaName = null;
                  }
               }
               break;
            default:
               result = -2;
            }

            if(result != 0) {
               hsshbuf.FreeFifo(fifo);
               fifo = null;
               return result;
            } else if((result = fifo.E) <= 0) {
               hsshbuf.FreeFifo(fifo);
               fifo = null;
               return -2;
            } else {
               byte[] blob;
               if((blob = new byte[result]) == null) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return -3;
               } else {
                  System.arraycopy(fifo.p, 0, blob, 0, result);
                  blobOut[0] = blob;
                  blobLenOut[0] = result;
                  blob = null;
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return 0;
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Parses an SSH v2 public-key blob into a new key. The leading string picks the type through
    * GetSSHKeyTypeIDFromName; RSA then reads e and n, DSA reads p, q, g and y. Leftover bytes give
    * -4. keyOut[0] is set only on success and the caller owns that key; -1 for null arguments, -2
    * for a non-positive length or an unsupported name.
    */
   public static int SSH_V2BlobToPubKey(byte[] blob, int offset, int length, HSSHKY[] keyOut) {
      int[] nameLenHolder = new int[1];
      byte[][] nameHolder = new byte[1][];
      HSSHKY key = null;
      BigNumBuffer[] numberHolder = new BigNumBuffer[1];
      if(blob != null && keyOut != null) {
         if(length <= 0) {
            return -2;
         } else {
            keyOut[0] = null;
            HFIFO fifo;
            if((fifo = hsshbuf.AllocFifoSized(length)) == null) {
               return -3;
            } else {
               int result = 0;
               if((result = hsshbuf.FifoAppendData(fifo, blob, offset, length)) != 0) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return result;
               } else if((result = hsshbuf.FifoGetString(fifo, nameHolder, nameLenHolder)) != 0) {
                  hsshbuf.FreeFifo(fifo);
                  fifo = null;
                  return result;
               } else {
                  int keyType;
                  // "rsa1" (id 3) falls to the default and returns -2. An unrecognised name yields
                  // a bare type 0 key, which passes only if nothing follows the name.
                  switch(keyType = GetSSHKeyTypeIDFromName(nameHolder[0], 0)) {
                  case 0:
                     key = AllocSSHKeyStruc(keyType);
                     if(key == null) {
                        result = -3;
                     }
                     break;
                  case 1:
                     key = AllocSSHKeyStruc(keyType);
                     RsaNumbers rsaKey;
                     if(key == null || (rsaKey = key.rsaKey) == null) {
                        result = -3;
                        break;
                     }

                     result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                     if(result == 0) {
                        // Each number read replaces the placeholder AllocSSHKeyStruc created;
                        // numberHolder is reused, so every value is stored before the next read.
                        rsaKey.publicExponent = numberHolder[0];
                        result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                        if(result == 0) {
                           rsaKey.modulus = numberHolder[0];
                        }
                     }
                     break;
                  case 2:
                     key = AllocSSHKeyStruc(keyType);
                     DsaNumbers dsaKey;
                     if(key == null || (dsaKey = key.dsaKey) == null) {
                        result = -3;
                        break;
                     }

                     result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                     if(result == 0) {
                        dsaKey.p = numberHolder[0];
                        result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                        if(result == 0) {
                           dsaKey.q = numberHolder[0];
                           result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                           if(result == 0) {
                              dsaKey.g = numberHolder[0];
                              result = hsshbuf.FifoGetV2Lnum(fifo, numberHolder);
                              if(result == 0) {
                                 dsaKey.y = numberHolder[0];
                              }
                           }
                        }
                     }
                     break;
                  default:
                     result = -2;
                  }

                  // On error the key is freed together with any numbers already read; a key that
                  // failed to allocate is null here, which FreeSSHKeyStruc accepts.
                  if(result != 0) {
                     FreeSSHKeyStruc(key);
                     key = null;
                     hsshbuf.FreeFifo(fifo);
                     fifo = null;
                     return result;
                  } else {
                     if(hsshbuf.FifoGetDataCnt(fifo) != 0) {
                        FreeSSHKeyStruc(key);
                        key = null;
                        hsshbuf.FreeFifo(fifo);
                        fifo = null;
                        return -4;
                     } else {
                        hsshbuf.FreeFifo(fifo);
                        fifo = null;
                        keyOut[0] = key;
                        key = null;
                        return 0;
                     }
                  }
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Hashes the public key with SHA-1 (hashType 0, 20 bytes) or MD5 (hashType 1, 16 bytes). Types
    * 1 and 2 hash their v2 blob; type 3 hashes the modulus bytes followed by the exponent bytes. A
    * type 0 key returns 0 with a null digest and length 0. Other codes: -1 for null arguments, -2
    * for a bad hash type, missing numbers or an unlisted type.
    */
   public static int GenSSH_RawFingerprint(HSSHKY key, int hashType, byte[][] fingerprintOut, int[] fingerprintLenOut) {
      int dataLen = 0;
      byte[] data = null;
      int[] hashState = new int[24];
      int[] lenHolder = new int[1];
      byte[][] blobHolder = new byte[1][];
      if(key == null) {
         return -1;
      } else if(fingerprintOut == null) {
         return -1;
      } else if(fingerprintLenOut == null) {
         return -1;
      } else if(hashType != 0 && hashType != 1) {
         return -2;
      } else {
         // Outputs are cleared first, so the early type 0 return leaves them as null and 0.
         fingerprintOut[0] = null;
         fingerprintLenOut[0] = 0;
         int result;
         RsaNumbers rsaKey;
         switch(key.keyType) {
         case 0:
            return 0;
         case 1:
         case 2:
            result = SSHPubKeyToV2Blob(key, blobHolder, lenHolder);
            if(result != 0) {
               break;
            }

            data = blobHolder[0];
            dataLen = lenHolder[0];
            break;
         case 3:
            if((rsaKey = key.rsaKey) == null) {
               return -2;
            }

            BigNumBuffer modulus = rsaKey.modulus;
            BigNumBuffer exponent = rsaKey.publicExponent;
            if(modulus != null && exponent != null) {
               // A number of zero length still reserves one byte. Example: a 128-byte modulus and
               // exponent 3 (one byte) need a 129-byte buffer.
               int modulusLen = lnum32.getByteLength(modulus);
               if(modulusLen == 0) {
                  ++modulusLen;
               }

               int exponentLen = lnum32.getByteLength(exponent);
               if(exponentLen == 0) {
                  ++exponentLen;
               }

               if((data = new byte[exponentLen + modulusLen]) == null) {
                  return -3;
               }

               // lenHolder passes capacity in and receives the bytes written; the exponent starts
               // where the modulus ended, so data is modulus then exponent with no length
               // prefixes.
               lenHolder[0] = modulusLen;
               result = lnum32.toByteArray(data, 0, lenHolder, modulus, 0);
               if(result != 0) {
                  break;
               }

               int modulusBytes = lenHolder[0];
               lenHolder[0] = exponentLen;
               result = lnum32.toByteArray(data, modulusBytes, lenHolder, exponent, 0);
               if(result != 0) {
                  break;
               }

               dataLen = modulusBytes + lenHolder[0];
            } else {
               return -2;
            }
            break;
         default:
            return -2;
         }

         if(result != 0) {
            data = null;
            return result;
         } else {
            byte[] digest;
            // The same hashState array serves both digests.
            if(hashType == 0) {
               if((digest = new byte[20]) == null) {
                  data = null;
                  return -3;
               }

               fingerprintLenOut[0] = 20;
               Sha1Digest.init(hashState);
               Sha1Digest.update(hashState, data, 0, dataLen);
               Sha1Digest.finish(hashState, digest, 0);
            } else {
               if((digest = new byte[16]) == null) {
                  data = null;
                  return -3;
               }

               fingerprintLenOut[0] = 16;
               Md5Digest.init(hashState);
               Md5Digest.update(hashState, data, 0, dataLen);
               Md5Digest.finish(hashState, digest, 0);
            }

            data = null;
            fingerprintOut[0] = digest;
            digest = null;
            return 0;
         }
      }
   }

   /**
    * Signs with the key's own algorithm: RSA with mode 2, DSA in blob form (rawFormat 0). Types 0
    * and 3 and unlisted types give -2, a null key -1; outputs and other codes come from the called
    * method.
    */
   public static int SSH_SignV2(HSSHKY key, byte[] data, int offset, int length, byte[][] sigOut, int[] sigLenOut) {
      if(key == null) {
         return -1;
      } else {
         switch(key.keyType) {
         case 1:
            return SSH_RsaSignV2(key, data, offset, length, 2, sigOut, sigLenOut);
         case 2:
            return SSH_DssSignV2(key, data, offset, length, 0, sigOut, sigLenOut);
         default:
            return -2;
         }
      }
   }

   /**
    * Verification counterpart of SSH_SignV2: RSA with mode 2, DSA expecting an "ssh-dss" blob;
    * other types give -2 and a null key -1.
    */
   public static int SSH_VerifyV2(HSSHKY key, byte[] data, int offset, int length, byte[] sigBlob, int sigOffset, int sigLen) {
      if(key == null) {
         return -1;
      } else {
         switch(key.keyType) {
         case 1:
            return SSH_RsaVerifyV2(key, data, offset, length, 2, sigBlob, sigOffset, sigLen);
         case 2:
            return SSH_DssVerifyV2(key, data, offset, length, sigBlob, sigOffset, sigLen, 0);
         default:
            return -2;
         }
      }
   }

   /**
    * Matches a list of algorithm names against the five known names, which map to ids through the
    * parallel tables; the result is whatever hstrhlp.mapListItems returns.
    */
   public static int CheckKeyAlgorList(byte[] list, int offset, int length) {
      return hstrhlp.mapListItems(list, offset, length, pKeyNamesArr, KeyNamesToIDTab, 1, KeyNamesToIDTab.length, 1, null, null);
   }

   /**
    * Parses a "&lt;type&gt; &lt;base64 blob&gt;" public key entry into the given key.
    * Returns the number of bytes consumed or a negative error code.
    */
   public static int SSHKeyRead(HSSHKY key, byte[] data, int offset, int length) {
      int[] blobLenHolder = new int[1];
      HSSHKY[] keyHolder = new HSSHKY[1];
      int start = offset;
      int nameLen;
      int nameEnd;
      int typeId;
      int encodedLen;
      byte[] blob;
      HSSHKY readKey;
      // The existing type of key decides: 0 takes whatever type the line names and stores it, 1 or
      // 2 require the line to name that same type, and 3 or anything else is rejected with -8686.
      switch(key.keyType) {
      case 0:
      case 1:
      case 2:
         // nameLen is the position of the first space relative to offset; 0 or less means no space
         // or an empty name.
         nameLen = hstrhlp.indexOfByte(data, offset, length, (byte)32);
         if(nameLen <= 0) {
            return -8680;
         }

         nameEnd = offset + nameLen;
         // The space is briefly replaced with a zero byte so the lookup sees only the type name,
         // then put back, so data must be writable and returns unchanged.
         data[nameEnd] = 0;
         typeId = GetSSHKeyTypeIDFromName(data, offset);
         data[nameEnd] = (byte)32;
         // Only RSA (1) and DSA (2) are accepted; "rsa1" and unknown names give -8681.
         if(typeId >= 0 && typeId != 0 && typeId != 3) {
            offset += nameLen + 1;
            length -= nameLen + 1;
            if(length <= 0) {
               return -8682;
            }

            // The type is stored before the blob is decoded, so if decoding fails the key keeps
            // the new type, and later calls with that key accept only that type.
            if(key.keyType == 0) {
               key.keyType = typeId;
            } else if(key.keyType != typeId) {
               return -8683;
            }

            // encodedLen is the length of the base64 text; decoded data is shorter, so a buffer of
            // that size is enough. blobLenHolder brings the capacity in and the decoded length
            // out.
            if((encodedLen = hstrhlp.boundedStrlen(data, offset, length)) <= 0) {
               return -8682;
            }

            if((blob = new byte[encodedLen]) == null) {
               return -2;
            } else {
               blobLenHolder[0] = encodedLen;
               if(hsshmisc.ConvStoreB64ToHex(data, offset, length, blob, 0, blobLenHolder) != 0) {
                  return -8684;
               }

               if(SSH_V2BlobToPubKey(blob, 0, blobLenHolder[0], keyHolder) != 0) {
                  return -8685;
               }

               // The blob's own type must match the text name; for example "ssh-rsa" followed by a
               // blob that names ssh-dss gives -8683.
               if((readKey = keyHolder[0]).keyType != typeId) {
                  FreeSSHKeyStruc(readKey);
                  return -8683;
               }

               // The numbers move from the temporary key to the caller's key, and the temporary
               // field is nulled so FreeSSHKeyStruc doesn't release numbers now owned by key.
               if(typeId == 1) {
                  if(key.rsaKey != null) {
                     RsaEngine.freeKey(key.rsaKey);
                  }

                  key.rsaKey = readKey.rsaKey;
                  readKey.rsaKey = null;
               } else {
                  if(key.dsaKey != null) {
                     DsaKeys.freeKey(key.dsaKey);
                  }

                  key.dsaKey = readKey.dsaKey;
                  readKey.dsaKey = null;
               }

               FreeSSHKeyStruc(readKey);
               readKey = null;
               // The result counts from start through the type name, the space and whatever the
               // blank skip and the delimiter scan step over from the base64 position.
               int skipped = hstrhlp.skipBlankChars(data, offset, length, 0, 0);
               offset += skipped;
               length -= skipped;
               skipped = hstrhlp.lengthUntilDelimiter(data, offset, length, 0, 0);
               offset += skipped;
               length -= skipped;
               return offset - start;
            }
         } else {
            return -8681;
         }
      case 3:
      default:
         return -8686;
      }
   }

   /**
    * Formats a public key as one line: v2 type name, a space, the base64 v2 blob and a closing
    * zero byte that lineLenOut does not count. Only types 1 and 2 with numbers present are
    * written: -8691 for missing numbers, -8692 if the blob fails, -8693 if encoding fails, -8690
    * for other types, -1 for null arguments.
    */
   public static int SSHWriteKey(HSSHKY key, byte[][] lineOut, int[] lineLenOut) {
      int keyType = 0;
      int encodedLen = 0;
      byte[][] blobHolder = new byte[1][];
      int[] lenHolder = new int[1];
      int blobLen;
      if(key != null && lineOut != null && lineLenOut != null) {
         switch(keyType = key.keyType) {
         case 1:
         case 2:
            // The nested test lets through only type 1 with rsaKey or type 2 with dsaKey.
            if(keyType != 1 || key.rsaKey == null) {
               if(keyType != 2 || key.dsaKey == null) {
                  return -8691;
               }
            }

            if(SSHPubKeyToV2Blob(key, blobHolder, lenHolder) != 0) {
               return -8692;
            } else {
               blobLen = lenHolder[0];
               // Base64 grows data by about four thirds, so a buffer of twice the blob length
               // leaves room; a 279-byte blob becomes 372 characters in a 558-byte buffer.
               lenHolder[0] = 2 * lenHolder[0];
               byte[] encoded;
               if((encoded = new byte[lenHolder[0]]) == null) {
                  return -2;
               } else if(hsshmisc.ConvStoreHexToB64(blobHolder[0], 0, blobLen, 2, encoded, 0, lenHolder) != 0) {
                  return -8693;
               } else {
                  // The encoded length is the capacity minus the value the converter leaves in
                  // lenHolder; in the example above, 558 minus 186 gives 372.
                  encodedLen = blobLen * 2 - lenHolder[0];
                  byte[] typeName;
                  if((typeName = GetSSHKeyNewNameFromKeyID(keyType)) == null) {
                     return -2;
                  } else {
                     int nameLen = hstring.byteLength(typeName, 0);
                     byte[] line;
                     // Name, space, encoded text and terminator: "ssh-rsa" (7) with 372 characters
                     // gives a 381-byte array and a line length of 380.
                     if((line = new byte[nameLen + 1 + encodedLen + 1]) == null) {
                        return -2;
                     } else {
                        System.arraycopy(typeName, 0, line, 0, nameLen);
                        line[nameLen] = (byte)' ';
                        System.arraycopy(encoded, 0, line, nameLen + 1, encodedLen);
                        line[nameLen + 1 + encodedLen] = 0;
                        lineOut[0] = line;
                        lineLenOut[0] = nameLen + encodedLen + 1;
                        line = null;
                        typeName = null;
                        encoded = null;
                        return 0;
                     }
                  }
               }
            }
         default:
            return -8690;
         }
      } else {
         return -1;
      }
   }

   /**
    * Writes the key line without its zero byte and without a line ending to the stream;
    * AddHostToHostFile adds the ending. Codes from SSHWriteKey pass through, and a short write
    * gives -8695.
    */
   public static int SSHWriteKeyFile(HSSHKY key, HCS stream) {
      byte[][] lineHolder = new byte[1][];
      int[] lineLenHolder = new int[1];
      int result = SSHWriteKey(key, lineHolder, lineLenHolder);
      if(result != 0) {
         return result;
      } else {
         // Written as lineLen blocks of size 1; any count other than the full length counts as a
         // short write.
         if(hstream.writeBlocks(lineHolder[0], 0, 1, lineLenHolder[0], stream) != lineLenHolder[0]) {
            return -8695;
         } else {
            return 0;
         }
      }
   }

   /**
    * Renders a digest as lower-case hex pairs joined by ':', e.g. bytes 0x0A 0xFF become "0a:ff".
    * Three bytes per input byte plus one: a 16-byte MD5 gives 47 characters and a terminator in a
    * 49-byte array, and length 0 gives an empty string. -1 for null digest or output, -3 for
    * negative length.
    */
   private static int GenSSH_FingerprintHex(byte[] digest, int offset, int length, byte[][] textOut, int[] textLenOut) {
      int pos = 0;
      if(digest != null && textOut != null) {
         if(length < 0) {
            return -3;
         } else {
            textOut[0] = null;
            int index;
            int digit;
            byte[] text;
            if((text = new byte[length * 3 + 1]) == null) {
               return -2;
            } else {
               textOut[0] = text;

               for(index = 0; index < length; ++index) {
                  if(index != 0) {
                     // Every byte except the first gets a ':' before it.
                     text[pos++] = (byte)58;
                  }

                  byte value = digest[offset++];
                  // lower-case hex digits
                  digit = (value >> 4 & 15) + 48;
                  // Values past '9' are shifted by 39 into 'a'..'f': nibble 10 gives 58, then 97,
                  // which is 'a'.
                  if(digit > 57) {
                     digit += 39;
                  }

                  text[pos++] = (byte)digit;
                  digit = (value & 15) + 48;
                  if(digit > 57) {
                     digit += 39;
                  }

                  text[pos++] = (byte)digit;
               }

               text[pos] = 0;
               if(textLenOut != null) {
                  textLenOut[0] = pos;
               }

               return 0;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Bubble-babble text between an 'x' at each end. A running seed in 0..35 mixes each byte pair
    * into the vowels of the next round. Every full round writes vowel, consonant, vowel,
    * consonant, '-', consonant. A 16-byte digest takes 9 rounds and 53 characters, a 20-byte one
    * 11 rounds and 65; the length*3+6 buffer holds these plus a terminator.
    */
   private static int GenSSH_FingerprintBubbleBabble(byte[] digest, int offset, int length, byte[][] textOut, int[] textLenOut) {
      String vowels = "aeiouy";
      String consonants = "bcdfghklmnprstvzx";
      int seed = 1;
      int pos = 0;
      // One round per byte pair plus a closing round, e.g. 20 bytes give 11 rounds.
      int rounds = length / 2 + 1;
      if(digest != null && textOut != null) {
         if(length < 0) {
            return -3;
         } else {
            byte[] text;
            if((text = new byte[length * 3 + 6]) == null) {
               return -2;
            } else {
               textOut[0] = text;
               text[pos++] = (byte)120;

               for(int round = 0; round < rounds; ++round) {
                  int first;
                  int second;
                  int idx1;
                  int idx2;
                  int idx3;
                  // With an even length the closing round has no bytes left and writes only the
                  // seed trailer: vowel seed%6, consonant index 16 ('x'), vowel seed/6; seed 1
                  // gives "exa".
                  if(round + 1 >= rounds && (length & 1) == 0) {
                     idx1 = seed % 6;
                     idx2 = 16;
                     idx3 = seed / 6;
                     text[pos++] = (byte)vowels.charAt(idx1);
                     text[pos++] = (byte)consonants.charAt(idx2);
                     text[pos++] = (byte)vowels.charAt(idx3);
                  } else {
                     first = digest[offset + round * 2] & 255;
                     second = digest[offset + round * 2 + 1] & 255;
                     // From the first byte, the top 2 bits plus seed choose the first vowel, the
                     // middle 4 bits the consonant, and the low 2 bits plus seed/6 the last vowel;
                     // with seed 1 and byte 0 that is "eba".
                     idx1 = ((first >> 6 & 3) + seed) % 6;
                     idx2 = first >> 2 & 15;
                     idx3 = ((first & 3) + seed / 6) % 6;
                     text[pos++] = (byte)vowels.charAt(idx1);
                     text[pos++] = (byte)consonants.charAt(idx2);
                     text[pos++] = (byte)vowels.charAt(idx3);
                     // The second byte is used only when more rounds follow: its high and low
                     // nibbles each pick a consonant around the dash.
                     if(round + 1 < rounds) {
                        idx1 = second >> 4 & 15;
                        idx2 = second & 15;
                        text[pos++] = (byte)consonants.charAt(idx1);
                        text[pos++] = (byte)45;
                        text[pos++] = (byte)consonants.charAt(idx2);
                        // The seed mixes in both bytes; seed 1 with two zero bytes becomes 5.
                        seed = (seed * 5 + (first * 7 + second)) % 36;
                     }
                  }
               }

               text[pos++] = (byte)120;
               text[pos] = 0;
               if(textLenOut != null) {
                  textLenOut[0] = pos;
               }

               return 0;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Computes the raw digest, then renders it as hex (format 0) or bubble babble (format 1); any
    * other format gives -3. The digest is wiped afterwards. For a type 0 key the raw step succeeds
    * with a null digest, so both formatters then return -1.
    */
   public static int GenSSH_KeyFingerPrint(HSSHKY key, int hashType, int format, byte[][] textOut, int[] textLenOut) {
      int[] digestLenHolder = new int[1];
      byte[][] digestHolder = new byte[1][];
      if(key != null && textOut != null) {
         int result;
         if((result = GenSSH_RawFingerprint(key, hashType, digestHolder, digestLenHolder)) != 0) {
            return result;
         } else {
            switch(format) {
            case 0:
               result = GenSSH_FingerprintHex(digestHolder[0], 0, digestLenHolder[0], textOut, textLenOut);
               break;
            case 1:
               result = GenSSH_FingerprintBubbleBabble(digestHolder[0], 0, digestLenHolder[0], textOut, textLenOut);
               break;
            default:
               result = -3;
            }

            hstring.fillBytes(digestHolder[0], 0, 0, digestLenHolder[0]);
            digestHolder[0] = null;
            return result;
         }
      } else {
         return -1;
      }
   }

   /**
    * Skips leading blanks, parses a key with SSHKeyRead and skips trailing blanks. Returns the
    * total consumed, 0 when only blanks remain, or SSHKeyRead's non-positive result.
    */
   public static int ReadHostfileKey(byte[] data, int offset, int length, HSSHKY key) {
      int start = offset;
      int count = hstrhlp.skipBlankChars(data, offset, length, 0, 0);
      offset += count;
      length -= count;
      if(length <= 0) {
         return 0;
      } else if((count = SSHKeyRead(key, data, offset, length)) <= 0) {
         return count;
      } else {
         offset += count;
         length -= count;
         count = hstrhlp.skipBlankChars(data, offset, length, 0, 0);
         return offset + count - start;
      }
   }

   /**
    * Scans known-hosts text line by line for entries whose host field matches host by wildcard and
    * compares the parsed key with key. Returns 0 at the first matching entry with equal public
    * values, 1 when matching entries exist but none is equal, and 2 when none is found or data is
    * empty. Other codes: -1 for a null key, -8700 for an empty host. storedKey receives each
    * parsed entry, and lineNumberOut holds the 1-based line of the last one.
    */
   public static int CheckHostInHostfileData(byte[] data, int offset, int length, byte[] host, int hostOffset, HSSHKY key, HSSHKY storedKey, int[] lineNumberOut) {
      boolean keyMismatch = false;
      int lineAdvance = 0;
      int lineCount = 0;
      int[] lineAdvanceHolder = new int[1];
      if(key == null) {
         return -1;
      } else if(data != null && length > 0) {
         int hostLen = hstring.byteLength(host, hostOffset);
         if(hostLen <= 0) {
            return -8700;
         } else {
            while(true) {
               // lineAdvance is the previous line's full step, so offset moves to the next line;
               // on the first pass it is 0.
               offset += lineAdvance;
               length -= lineAdvance;
               if(length <= 0) {
                  break;
               }

               int lineLen = hstrhlp.readLine(data, offset, length, lineAdvanceHolder);
               if(lineLen < 0) {
                  break;
               }

               lineAdvance = lineAdvanceHolder[0];
               int lineStart = offset;
               // The counter counts every line, blank and comment lines included, so reported
               // numbers match physical lines.
               ++lineCount;
               if(lineLen == 0) {
                  continue;
               }

               int skipped = hstrhlp.skipBlankChars(data, lineStart, lineLen, 0, 0);
               int fieldPos = lineStart + skipped;
               int rest = lineLen - skipped;
               // skip empty and comment lines
               if(rest <= 0 || data[fieldPos] == 35) {
                  continue;
               }

               // The host field runs to the first delimiter; everything after it on the line is
               // key text.
               int hostFieldLen = hstrhlp.lengthUntilDelimiter(data, fieldPos, rest, 0, 0);
               if(hstrhlp.listWildcardMatch(host, hostOffset, hostLen, data, fieldPos, hostFieldLen, 1) <= 0) {
                  continue;
               }

               int keyPos = fieldPos + hostFieldLen;
               int keyLen = rest - hostFieldLen;
               // Entries whose key fails to parse are skipped, not counted as a mismatch.
               // storedKey keeps the type set by its first parsed entry, so a later entry of
               // another type fails in SSHKeyRead and is skipped.
               if(keyLen <= 0 || ReadHostfileKey(data, keyPos, keyLen, storedKey) <= 0) {
                  continue;
               }

               if(lineNumberOut != null) {
                  lineNumberOut[0] = lineCount;
               }

               if(CmpSSHKeyStrucPubvalues(key, storedKey) == 1) {
                  return 0;
               }

               // A mismatch is noted but scanning goes on, so a later line with the equal key for
               // the same host still yields 0.
               keyMismatch = true;
            }

            if(!keyMismatch) {
               return 2;
            } else {
               return 1;
            }
         }
      } else {
         return 2;
      }
   }

   /**
    * Reads the whole file into memory and runs CheckHostInHostfileData on it; -8705 when reading
    * fails, -8706 for an empty file, otherwise the same codes.
    */
   public static int CheckHostInHostfile(byte[] fileName, int fileNameOffset, byte[] host, int hostOffset, HSSHKY key, HSSHKY storedKey, int[] lineNumberOut) {
      byte[][] contentHolder = new byte[1][];
      int[] contentLenHolder = new int[1];
      if(hsshmisc.SSHReadFile(fileName, fileNameOffset, contentHolder, contentLenHolder) != 0) {
         return -8705;
      } else if(contentLenHolder[0] <= 0) {
         return -8706;
      } else {
         int result = CheckHostInHostfileData(contentHolder[0], 0, contentLenHolder[0], host, hostOffset, key, storedKey, lineNumberOut);
         contentHolder[0] = null;
         return result;
      }
   }

   /**
    * Appends host, a space, the key line and CR LF to the file, which is opened with mode "a".
    * Returns -1 for a null key, -8710 if opening fails and -8711 if any write fails; once open,
    * the file is always closed.
    */
   public static int AddHostToHostFile(byte[] fileName, int fileNameOffset, byte[] host, int hostOffset, HSSHKY key) {
      byte[] openMode = new byte[]{(byte)97, (byte)0};
      if(key == null) {
         return -1;
      } else {
         HCS stream;
         if((stream = hstream.openFile(fileName, fileNameOffset, openMode, 0)) == null) {
            return -8710;
         } else {
            int result = -8711;
            // The writes short-circuit, so the first failure stops the rest and a partial entry
            // may remain in the file.
            if(hstream.writeCString(host, hostOffset, stream) != -1 && hstream.writeByte(32, stream) != -1 && SSHWriteKeyFile(key, stream) == 0 && hstream.writeByte(13, stream) != -1 && hstream.writeByte(10, stream) != -1) {
               result = 0;
            }

            hstream.closeFile(stream);
            stream = null;
            return result;
         }
      }
   }

   /**
    * A passphrase shorter than 4 bytes gives -3, and any passphrase forces encrypt to 1. Only RSA
    * and DSA keys are handed to the PEM writer together with method; other types give -8715, null
    * arguments -1.
    */
   private static int SavePrivKeyPem(HSSHKY key, byte[] fileName, int fileNameOffset, byte[] passphrase, int passphraseOffset, int passphraseLen, int encrypt, int append, Method method) {
      int result;
      if(key != null && fileName != null) {
         if(passphrase != null && passphraseLen < 4) {
            return -3;
         } else {
            if(passphrase != null) {
               encrypt = 1;
            }

            switch(key.keyType) {
            case 1:
               result = hsshpem.PemWritePrivkeyData(fileName, fileNameOffset, append, 1, encrypt, key.rsaKey, null, passphrase, passphraseOffset, passphraseLen, method);
               break;
            case 2:
               result = hsshpem.PemWritePrivkeyData(fileName, fileNameOffset, append, 2, encrypt, null, key.dsaKey, passphrase, passphraseOffset, passphraseLen, method);
               break;
            default:
               return -8715;
            }

            return result;
         }
      } else {
         return -1;
      }
   }

   /**
    * Saves through SavePrivKeyPem with no method.
    */
   public static int SavePrivKey(HSSHKY key, byte[] fileName, int fileNameOffset, byte[] passphrase, int passphraseOffset, int passphraseLen, int encrypt, int append) {
      return SavePrivKeyPem(key, fileName, fileNameOffset, passphrase, passphraseOffset, passphraseLen, encrypt, append, null);
   }

   /**
    * Reads a PEM private key into a new HSSHKY through hsshpem. When the reader reports type 0, it
    * returns 0 with keyOut[0] null, so callers must check keyOut as well as the code. Other codes:
    * -8720 for a passphrase under 4 bytes, -8721 for a bad keyKind, -2 for allocation failure, -1
    * for null arguments, or the reader's code.
    */
   private static int LoadPrivKeyPem(byte[] fileName, int fileNameOffset, byte[] passphrase, int passphraseOffset, int passphraseLen, int keyKind, int noPrompt, HSSHKY[] keyOut, int[] encryptedType, Method method) {
      RsaNumbers rsaKey = null;
      DsaNumbers dsaKey = null;
      int readFlags = 0;
      int[] keyTypeHolder = new int[1];
      if(fileName != null && keyOut != null) {
         if(passphrase != null && passphraseLen < 4) {
            return -8720;
         } else {
            keyOut[0] = null;
            // keyKind 0 accepts either type (flags 3), 1 only RSA and 2 only DSA. A nonzero noPrompt
            // adds flag 4.
            switch(keyKind) {
            case 0:
               readFlags = 3;
               // Both number sets are allocated for kind 0 because the reader fills whichever type
               // the file holds; the one left unused is freed later.
               rsaKey = RsaEngine.allocKey(0, 0, 0, 0, 0);
               dsaKey = DsaKeys.allocKey(0, 0, 0, 0, 0);
               if(rsaKey == null || dsaKey == null) {
                  RsaEngine.freeKey(rsaKey);
                  rsaKey = null;
                  DsaKeys.freeKey(dsaKey);
                  dsaKey = null;
                  return -2;
               }
               break;
            case 1:
               readFlags = 1;
               if((rsaKey = RsaEngine.allocKey(0, 0, 0, 0, 0)) == null) {
                  return -2;
               }
               break;
            case 2:
               readFlags = 2;
               if((dsaKey = DsaKeys.allocKey(0, 0, 0, 0, 0)) == null) {
                  return -2;
               }
               break;
            default:
               return -8721;
            }

            if(noPrompt != 0) {
               readFlags |= 4;
            }

            int result = hsshpem.PemReadPrivatekey(readFlags, rsaKey, dsaKey, passphrase, passphraseOffset, passphraseLen, fileName, fileNameOffset, keyTypeHolder, encryptedType, method);
            if(result != 0) {
               RsaEngine.freeKey(rsaKey);
               rsaKey = null;
               DsaKeys.freeKey(dsaKey);
               dsaKey = null;
               return result;
            } else if(keyTypeHolder[0] == 0) {
               RsaEngine.freeKey(rsaKey);
               rsaKey = null;
               DsaKeys.freeKey(dsaKey);
               dsaKey = null;
               return 0;
            } else {
               HSSHKY key;
               // A bare type 0 key lets the loaded numbers attach without first discarding
               // placeholders.
               if((key = AllocSSHKeyStruc(0)) == null) {
                  RsaEngine.freeKey(rsaKey);
                  rsaKey = null;
                  DsaKeys.freeKey(dsaKey);
                  dsaKey = null;
                  return -2;
               } else {
                  // Reported type 1 keeps the RSA numbers and any other nonzero type the DSA
                  // numbers; the other set is freed.
                  if(keyTypeHolder[0] == 1) {
                     key.keyType = 1;
                     key.rsaKey = rsaKey;
                     DsaKeys.freeKey(dsaKey);
                  } else {
                     key.keyType = 2;
                     key.dsaKey = dsaKey;
                     RsaEngine.freeKey(rsaKey);
                     rsaKey = null;
                  }

                  keyOut[0] = key;
                  key = null;
                  return 0;
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Loads through LoadPrivKeyPem with no method.
    */
   public static int LoadPrivKey(byte[] fileName, int fileNameOffset, byte[] passphrase, int passphraseOffset, int passphraseLen, int keyKind, int noPrompt, HSSHKY[] keyOut, int[] encryptedType) {
      return LoadPrivKeyPem(fileName, fileNameOffset, passphrase, passphraseOffset, passphraseLen, keyKind, noPrompt, keyOut, encryptedType, null);
   }

   /**
    * Loads through LoadPrivKeyPem, passing method on to the PEM reader.
    */
   public static int LoadPrivKeyEx(byte[] fileName, int fileNameOffset, byte[] passphrase, int passphraseOffset, int passphraseLen, int keyKind, int noPrompt, HSSHKY[] keyOut, int[] encryptedType, Method method) {
      return LoadPrivKeyPem(fileName, fileNameOffset, passphrase, passphraseOffset, passphraseLen, keyKind, noPrompt, keyOut, encryptedType, method);
   }

   /**
    * Reads the file and returns 0 at the first non-blank, non-comment line SSHKeyRead parses into
    * key. Codes: -8725 when reading fails, -8726 for an empty file, -8727 at the end with no key,
    * -8728 when readLine fails. lenHolder first holds the file length, then each line's advance.
    */
   private static int TryLoadPublicKey(HSSHKY key, byte[] fileName, int fileNameOffset) {
      int lineAdvance = 0;
      byte[][] contentHolder = new byte[1][];
      int[] lenHolder = new int[1];
      if(key != null && fileName != null) {
         if(hsshmisc.SSHReadFile(fileName, fileNameOffset, contentHolder, lenHolder) != 0) {
            return -8725;
         } else if(lenHolder[0] <= 0) {
            return -8726;
         } else {
            byte[] content = contentHolder[0];
            int pos = 0;
            int remaining = lenHolder[0];

            while(true) {
               pos += lineAdvance;
               remaining -= lineAdvance;
               if(remaining <= 0) {
                  return -8727;
               }

               int lineLen;
               if((lineLen = hstrhlp.readLine(content, pos, remaining, lenHolder)) < 0) {
                  return -8728;
               }

               lineAdvance = lenHolder[0];
               if(lineLen == 0) {
                  continue;
               }

               int lineStart = pos;
               int skipped = hstrhlp.skipBlankChars(content, lineStart, lineLen, 0, 0);
               int keyPos = lineStart + skipped;
               int keyLen = lineLen - skipped;
               // skip comment lines
               if(keyLen > 0 && content[keyPos] != 35 && SSHKeyRead(key, content, keyPos, keyLen) > 0) {
                  return 0;
               }
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Tries the given file first, then the same name with ".pub" appended. The same key object
    * serves both attempts, so a type set during the first carries into the second. Returns -8727
    * if both fail, -2 for allocation failure, -1 for null arguments.
    */
   public static int LoadPublicKey(byte[] fileName, int fileNameOffset, HSSHKY[] keyOut) {
      byte[] pubFileName = new byte[4096];
      if(fileName != null && keyOut != null) {
         HSSHKY key;
         if((key = AllocSSHKeyStruc(0)) == null) {
            return -2;
         } else if(TryLoadPublicKey(key, fileName, fileNameOffset) == 0) {
            keyOut[0] = key;
            return 0;
         } else {
            // retry with the ".pub" suffix appended to the file name
            pubFileName[0] = 0;
            // copyBounded returns the copied length, and the suffix is appended within the rest of
            // the 4096-byte buffer.
            int nameLen = hstring.copyBounded(pubFileName, 0, fileName, fileNameOffset, 4096);
            hstring.appendBytes(pubFileName, 0, hstring.toByteArray(".pub"), 0, 4096 - nameLen);
            if(TryLoadPublicKey(key, pubFileName, 0) == 0) {
               keyOut[0] = key;
               return 0;
            } else {
               FreeSSHKeyStruc(key);
               return -8727;
            }
         }
      } else {
         return -1;
      }
   }

   static {
      // Field initializers run in textual order before this block, so the name strings are already
      // set: rsa1 maps to 3, rsa and ssh-rsa to 1, dsa and ssh-dss to 2.
      pKeyNamesArr = new String[]{pRsa1KeyName, pRsaKeyName, pRsaKeyAltName, pDsaKeyName, pDsaKeyAltName};
      KeyNamesToIDTab = new int[]{3, 1, 1, 2, 2};
   }
}
