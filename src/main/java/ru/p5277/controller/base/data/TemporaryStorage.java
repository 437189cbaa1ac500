/*
 * Holds values in a FIFO queue in memory whose total size, measured with
 * Instrumentation.getObjectSize, is kept within maxRamSize. When a new value would exceed that
 * bound, the oldest values are handed to pushToDisk. pool returns the oldest value in memory and
 * falls back to poolFromDisk when the queue is empty. The disk side pairs a data file with an
 * index file of fixed 8-byte records giving each record's offset and length; freeDisk removes
 * records from the front of the data file. add and pool share the queue's lock.
 */
package ru.p5277.controller.base.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TemporaryStorage<V> {
  /**
   * Index record: offset then length, each a 32-bit big-endian int. For example, offset 300 is
   * written as 00 00 01 2C.
   */
  private class Index{          
    private int offset;
    private int length;
    
    public Index(int _offset, int _length){
      offset = _offset;
      length = _length;
    }
    
    public Index(InputStream _is) throws Exception{
      byte[] data = new byte[LENGTH];
      // A read that returns anything but 8 bytes, including -1 at the end of the file, throws.
      if(LENGTH != _is.read(data)) throw new Exception("Error reading index");
      //big-endian offset and length, as in write()
      offset = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
      length = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
    }
    
    public void write(OutputStream _os) throws IOException{
      byte[] data = new byte[LENGTH];
      data[0] = (byte)((offset>>24) & 0xFF);
      data[1] = (byte)((offset>>16) & 0xFF);
      data[2] = (byte)((offset>>8)  & 0xFF);
      data[3] = (byte) (offset & 0xFF);
      data[4] = (byte)((length>>24) & 0xFF);
      data[5] = (byte)((length>>16) & 0xFF);
      data[6] = (byte)((length>>8)  & 0xFF);
      data[7] = (byte) (length & 0xFF);
      _os.write(data);  
    }
    
    public static final int LENGTH = 8;

    public int getOffset() {
      return offset;
    }

    public int getLength() {
      return length;
    }
  }
  
  
  private static volatile Instrumentation instrumentation;
  private ConcurrentLinkedQueue<V>  ramStorage = new ConcurrentLinkedQueue<V>();
  private File fileData;
  private File fileIndex;
  private int maxRamSize;
  private int maxFileSize;
  
  public TemporaryStorage(String _filename, int _maxRamSize, int _maxFileSize){
    // Data and index files share the base name, with .dat and .ind suffixes.
    fileData = new File(_filename + ".dat");
    fileIndex = new File(_filename + ".ind");
    maxRamSize = _maxRamSize;
    maxFileSize = _maxFileSize;
  }
  
  public void add(V _value){
    synchronized (ramStorage) {
      // Oldest entries are spilled to disk until the queued values plus the new value fit within
      // maxRamSize; the queue is never emptied below zero entries.
      while(0 != ramStorage.size() && 
          ramStorage.stream().mapToLong(instrumentation::getObjectSize).sum() > 
            maxRamSize - instrumentation.getObjectSize(_value)){
        pushToDisk(ramStorage.poll());  
      }  
      ramStorage.add(_value);
    }
  }
  
  /**
   * Takes the oldest value from memory first, and only from disk when memory is empty.
   */
  public V pool(){
    synchronized (ramStorage) {
      if(0 != ramStorage.size()){
        return ramStorage.poll();
      }else  return poolFromDisk();     
    }
  }
  
  private void pushToDisk(V _value){
    // Holds only when the data file is non-empty and adding the value's size would push it past
    // maxFileSize.
    if(0 != fileData.length() && 
       fileData.length() + instrumentation.getObjectSize(_value) > maxFileSize){
      
    }
  }
  
  /**
   * Sums index lengths from the first record until the total reaches _reqLength. For example,
   * records of 40, 30 and 50 with _reqLength 60 give 70, so the first 70 bytes are dropped. The
   * remaining data is copied to a temporary file that then replaces the data file. Any exception
   * ends the method without reporting.
   */
  private void freeDisk(int _reqLength) throws FileNotFoundException{
    try{
      int totalRecordsLength = 0;
      
      FileInputStream fis = new FileInputStream(fileIndex);
      Index index;
      while(totalRecordsLength < _reqLength){
        index = new Index(fis);
        totalRecordsLength += index.getLength();
      }
      fis.close();
      
      // A relative name, so the temporary file is created in the working directory.
      File tmpFileData = new File("_" + fileData.getName());
      InputStream in = new BufferedInputStream(new FileInputStream(fileData));
      OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFileData));
      byte[] buffer = new byte[128];
      int blockLength;
      int sourceOffset = 0;
      // The freed records are skipped; the rest is copied through the buffer from its start.
      in.skipNBytes(totalRecordsLength);
      while ((blockLength = in.read(buffer, 0, buffer.length)) > 0){
        out.write(buffer, 0, blockLength);
        sourceOffset += blockLength;
      }
      out.flush();
      in.close();
      out.close();
      // If the rename succeeded the temporary file no longer exists; otherwise the delete removes
      // it.
      tmpFileData.renameTo(fileData);
      tmpFileData.delete();
    }catch(Exception _e){}
  }
  
  private V poolFromDisk(){
    return null;
    
  }
  
}
