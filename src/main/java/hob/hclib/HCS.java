/*
 * Data holder with no methods: public fields for a File, a RandomAccessFile, a FileInputStream, a
 * FileOutputStream and five ints.
 */
package hob.hclib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class HCS {
	public File h;
	public RandomAccessFile R;
	public FileInputStream I;
	public FileOutputStream O;
	public int M;

	public int o;
	public int E;
	public int H, T;
}
