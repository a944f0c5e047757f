/*
 * Hex-encodes a byte array as two lowercase digits per byte, optionally limited to a leading
 * prefix.
 */
package app.serial.util;

public class HexUtil {
     public static String toHex(byte[] byteArray, Integer size){
          StringBuffer sb = new StringBuffer();
          int tempSize = byteArray.length;
          // A null size, or one larger than the array, encodes the whole array. A negative size
          // leaves the loop empty and returns "".
          if(size != null && size <= byteArray.length){
               tempSize = size;
          }
          for (int i = 0; i < tempSize; i++) {
               // Masking maps negative bytes into 0..255, so {10, -1} becomes "0aff".
               String hex = Integer.toHexString(byteArray[i] & 0xff);
               if (hex.length() == 1) {
                    sb.append('0');
               }
               sb.append(hex);
          }
          return sb.toString();
     }
}
