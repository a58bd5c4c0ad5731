package hob.ssh;

/* HSSCNKY - a structure used for initializing ciphers */

public class HSSCNKY
{
  public int  CA;
  public int  CE;
  public int  MA; /* using a mac? */
  public int  MT; /* mac type */
  public int  ME; /* mac expected from server */
  public int  ML; /* mac len */
  public int  MK; /* mackey len */
  public int[] MI= new int[24]; /* mackey in , ints */
  public int[] MO= new int[24]; /* mackey out, ints */

  public int EA; /* encipherment active */
  public int ET; /* cipher type */
  public int EBA; /* encipherment block alloc */
  public int EEn; /* # key tables */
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
