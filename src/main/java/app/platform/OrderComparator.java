/*
 * Compares files by modification time when order is 0; any other order compares byte arrays, first
 * by length and then byte by byte.
 */
package app.platform;

import java.io.File;
import java.util.Comparator;

public final class OrderComparator implements Comparator {
   public final int order;

   public OrderComparator(int order) {
      this.order = order;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch(this.order) {
         case 0:
            // Oldest files first.
            return Long.compare(((File)first).lastModified(), ((File)second).lastModified());
         default:
            // Shorter arrays first, then byte by byte.
            byte[] left = (byte[])first;
            byte[] right = (byte[])second;
            if (left.length == right.length) {
               for(int index = 0; index < left.length; ++index) {
                  byte leftByte = left[index];
                  byte rightByte = right[index];
                  if (leftByte != rightByte) {
                     // Bytes compare as signed values, so -128 sorts before 1; for [1,2] against
                     // [1,5] the result is -3.
                     return leftByte - rightByte;
                  }
               }

               return 0;
            } else {
               return left.length - right.length;
            }
      }
   }
}
