package com.norroren.pack;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reads one named resource out of a pack stream laid out as: 4-byte magic, comment string, index
 * directory pointer, three string tables, then a header table. Each header locates one resource's
 * bytes by absolute offset.
 */
public class ResFileReader {

	/**
	 * Stored as five 4-byte little-endian values in field order. m_iName indexes the resource-name
	 * table, and m_iPointer is a byte offset from the start of the stream.
	 */
	class sResourceFileHeader{
		int m_iPointer;
		int m_iSize;
		int m_iType;
		int m_iName;
		int m_iArcMethod;
	}
	
	private BufferedInputStream	m_in=null;
	/**
	 * Every read and skip adds its count here, because the seek to a resource compares this total
	 * against an absolute offset.
	 */
	private int m_iTotalReadBytes=0;  // how many bytes have been read from file
	
	public ResFileReader(File file){
		try {
			m_in = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public ResFileReader(FileInputStream fin)throws FileNotFoundException{
		m_in = new BufferedInputStream(fin);
	}
	
	// reads a 4-byte little-endian unsigned value
	private long ReadSize() throws IOException{
		long iSize=0;
		byte[] abyte=new byte[4];
		int[] aInt=new int[4];
		m_iTotalReadBytes += m_in.read(abyte);
		for(int i=0;i<4;i++){
			if(abyte[i]<0){
				aInt[i]=abyte[i]+256;  // should consider that byte dataType is from -128-127 in code while in File is 0-255
			}
			else{
				aInt[i]=abyte[i];
			}
			// Example: bytes 0x10 0x27 0x00 0x00 give 16 + 39*256 = 10000.
			iSize += (long)aInt[i]<<(i*8);
		}
		return iSize;
	}
	
	/**
	 * A 4-byte length followed by that many bytes, each turned into one char. A length of 0 gives
	 * an empty string.
	 */
	private String ReadS()throws IOException{
		String sInput=new String();
		
		long iStringSize = ReadSize();
		
		byte[] abyte=new byte[(int)iStringSize];
		
		m_iTotalReadBytes += m_in.read(abyte);
		
		for(int i=0;i<iStringSize;i++){
			sInput = sInput + (char)(abyte[i]&0xFF);
		}
		
		return sInput;
	}
	
	private sResourceFileHeader ReadH()throws IOException{
		sResourceFileHeader aH=new sResourceFileHeader();
		
		aH.m_iPointer=ReadInt();
		aH.m_iSize = ReadInt();
		aH.m_iType = ReadInt();
		aH.m_iName = ReadInt();
		aH.m_iArcMethod = ReadInt();
	
		return aH;
	}
	
	private int ReadInt() throws IOException{
		int iInput;
		// Values of 2^31 and above come out negative after the cast to int.
		iInput = (int)ReadSize();
		return iInput;
	}
	
	/**
	 * A 4-byte count followed by that many strings. A count of 0 gives an empty vector.
	 */
	private Vector<String> ReadVS()throws IOException{
		Vector<String> vInput = new Vector<String>();
		
		long iVectorSize = ReadSize();
		for(int i=0;i<iVectorSize;i++){
			vInput.add(ReadS());
		}
		
		return vInput;
	}
	
	private Vector<sResourceFileHeader> ReadVH()throws IOException{
		Vector<sResourceFileHeader> vInput = new Vector<sResourceFileHeader>();
		
		long iVectorSize = ReadSize();
		for(int i=0;i<iVectorSize;i++){
			vInput.add(ReadH());
		}
		return vInput;
	}
	
	/**
	 * Looks up sResFileName case-insensitively and copies m_iSize bytes from m_iPointer into
	 * newFile. It returns 0, or -1 when the pack could not be opened or read or the file written,
	 * and closes the input stream, so one instance serves one extraction. newFile is only created
	 * when a name matches.
	 */
	public int ExtructResource(String sResFileName, File newFile){
		FileOutputStream fout=null;
		if(m_in==null)
			return -1;
		try{
			byte[] magicByte=new byte[4];
			m_iTotalReadBytes += m_in.read(magicByte);
			for(int i=0;i<4;i++){
				Log.w("ResFileReader","xxx: magic number "+i+" = "+(int)magicByte[i]);
			}
			
			Vector<sResourceFileHeader> vR = new Vector<sResourceFileHeader>();
			// These are read only to move the stream on to the header table, so their order must
			// match the file.
			String sComment = ReadS();
			int iIndexDirectoryPointer = ReadInt();
			Vector<String> vTypeName = ReadVS();
			Vector<String> vArcMethodName = ReadVS();
			Vector<String> vResourceName = ReadVS();
			vR=ReadVH();
			
			// the last header whose name matches is used
			sResourceFileHeader mH=null;
			Iterator <sResourceFileHeader> ir = vR.iterator();
			while(ir.hasNext()){
				sResourceFileHeader aHeader = ir.next();
				if(sResFileName.compareToIgnoreCase(vResourceName.elementAt(aHeader.m_iName))==0)
					mH = aHeader;
			}
			if(mH!=null){
				// find the resource
				newFile.createNewFile();
				fout = new FileOutputStream(newFile);
				
				int iAvailable = mH.m_iSize;
				// skip may move fewer bytes than asked, so it loops until the running count
				// reaches the header offset.
				while(m_iTotalReadBytes!=mH.m_iPointer){
					m_iTotalReadBytes += m_in.skip(mH.m_iPointer-m_iTotalReadBytes);
				}
				
				byte[] abyte=new byte[1024];
				int iReading;  // how many bytes is read from stream
				int maxBufferSize = 1024;
				iReading=0;
				// The buffer shrinks to the remaining count so no read takes bytes past the
				// resource. Example: a size of 2500 reads 1024, then 1024, then 452 bytes. The
				// loop also stops at end of stream.
				while(iAvailable!=0&&iReading!=-1){
					if(maxBufferSize>iAvailable){
						abyte=new byte[iAvailable];
						maxBufferSize = iAvailable;
					}
					iReading=m_in.read(abyte);
					if(iReading!=-1){
						fout.write(abyte,0,iReading);
						fout.flush();
						iAvailable -= iReading;
					}
				}
				fout.close();
			}
		}
		catch(IOException e2){
			e2.printStackTrace();
			return -1;
		}
		finally{
			try {
				if(fout!=null)
					fout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				if(m_in!=null)
					m_in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public void Close(){
		try {
			if(m_in!=null)
				m_in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
