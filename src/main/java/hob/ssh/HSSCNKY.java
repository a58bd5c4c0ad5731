package hob.ssh;

/* HSSCNKY - a structure used for initializing ciphers */

public class HSSCNKY
{
  public int  CA;
  public int  CE;
  public int  MA; /* mac algorithm, > 0 when a mac is used */
  public int  MT; /* mac type */
  public int  ME; /* mac active */
  public int  ML; /* mac len */
  public int  MK; /* mackey len */
  public int[] MI= new int[24]; /* mackey in , ints */
  public int[] MO= new int[24]; /* mackey out, ints */

  public int EA; /* cipher algorithm */
  public int ET; /* cipher type */
  public int EBA; /* bulk cipher: 0 none, 1 RC4, 2 3DES, 3 AES */
  public int EEn; /* encipherment active */
  public int EKL; /* Exp. key length */
  public int EIL; /* cipher IV length */

  public int   EB;
  public int   ER;
  public int   EM;
  public byte[] RC;  /* Used in rc4 encryption */
  public int[] D1;
  public int[] D2;
  public int[] D3;
  public int[] AK;  /* AES Key table */
  public byte[] IB= new byte[16]; /* 128 bit for an iv */


  public HSSCNKY(){}

}
