package device.printer;

import java.util.Vector;

public final class ByteChunkList {
   int size = 0;
   Vector chunks = null;
   
   public ByteChunkList() {
      chunks = new Vector();
      size = 0;
   }
   
   public final void addByte(byte b) {
      byte[] chunk = new byte[]{b};
      chunks.addElement(chunk);
      size++;
   }
   
   public final void addRange(byte[] data, int start, int count) {
      if(data == null) {
         return;
      }
      
      // Add specified range of bytes from source array to chunk list
      for(int i = start; i < start + count; i++) {
         addByte(data[i]);
      }
   }
   
   public final int size() {
      return size;
   }
   
   public final byte[] toByteArray() {
      byte[] result = new byte[size];
      int position = 0;
      
      // Iterate through all chunks and copy their bytes to the result array
      for(int i = 0; i < chunks.size(); i++) {
         byte[] current = (byte[])chunks.elementAt(i);
         
         for(int j = 0; j < current.length; j++) {
            result[position] = current[j];
            position++;
         }
      }
      
      return result;
   }
   
   public final void addChunk(byte[] chunk) {
      if(chunk != null) {
         chunks.addElement(chunk);
         size += chunk.length;
      }
   }
   
   public final void addBytes(byte[] chunk, int count) {
      if(chunk == null) {
         return;
      }
      
      // Add specified number of bytes from source array to chunk list
      for(int i = 0; i < count; i++) {
         addByte(chunk[i]);
      }
   }
}
