/*
 * Owns one native user collection. The constructor gets its handle from the library given by
 * IDKit.getLib(), size and getIDs query it, and close frees it once, with finalize calling close
 * as a fallback.
 */
package com.bribetra.idkit;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

public class UserCollection implements Closeable {
   //internal to use the object from package
   final Pointer handle;

   /**
    * Volatile so the unsynchronized read in checkOpened sees the write made inside synchronized
    * close.
    */
   private volatile boolean isClosed = false;

   public UserCollection() throws IDKitException {
      handle = IDKit.getLib().IEngine_InitCollection();

      if (handle == null) {
         throw new IDKitException(-1, "Failed to call IEngine_InitCollection: null");
      }

   }

   @Override
   protected void finalize() throws Throwable {
      this.close();
      super.finalize();
   }

   void checkOpened() {
      if (isClosed) {
         throw new IllegalStateException("User collection is closed");
      }
   }

   public int size() throws IDKitException {
      checkOpened();

      IntByReference result = new IntByReference();
      IDKit.checkError(IDKit.getLib().IEngine_GetCollectionSize(handle, result));
      return result.getValue();
   }

   public int[] getIDs() throws IDKitException {
      checkOpened();

      int size = size();
      // Sized from the count just read, so the native call fills exactly that many IDs; an empty
      // collection yields a zero-length array.
      int[] ids = new int[size];
      IDKit.checkError(IDKit.getLib().IEngine_GetCollectionIDs(handle, ids, size));
      return ids;
   }

   @Override
   public synchronized void close() throws IOException {
      if (!isClosed) {
         // Set before freeing, so later calls skip the native free even if this one fails; the
         // IDKitException is wrapped because Closeable.close declares only IOException.
         isClosed = true;
         try {
            IDKit.checkError(IDKit.getLib().IEngine_FreeCollection(handle));
         } catch (IDKitException ex) {
            throw new RuntimeException(ex);
         }
      }
   }
}
