/**
 * Decodes byte strings into text, builds a 256-entry byte table, and trims and filters names of 1
 * to 12 characters. The three static methods share only counters and lastTable, which cleanName
 * may clear. buildMuLawTable calls cleanName with a null name, which returns at once and so only
 * raises its counter.
 */
final class StringUtil {
   static int cleanNameCount = 0;
   static int stringCount;
   static int utilCountUnused = 0;
   static int[] charTable;
   static int[] lastTable;
   static int byteTableCount;

   /**
    * Reads data[offset + start] up to data[offset + length - 1], so length is an end position, not
    * a count. Zero bytes are dropped, bytes 128..159 are mapped through extendedChars (a zero
    * entry becomes '?'), and other bytes become the char with that code. Example: bytes 72, 0, 105
    * with start 0 and length 3 give "Hi".
    */
   final static String decodeString(int offset, byte[] data, int length, int start) {
      try {
         stringCount++;
         char[] chars = new char[length];
         int count = 0;

         for(int index = start; index < length; ++index) {
            int value = data[index + offset] & 255;
            if (value != 0) {
               if (value >= 128 && value < 160) {
                  char mapped = PixelBuffer.extendedChars[value + -128];
                  if (mapped == 0) {
                     mapped = '?';
                  }

                  value = mapped;
               }

               chars[count++] = (char)value;
            }
         }

         return new String(chars, 0, count);
      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "cb.C(" + offset + ',' + (data != null?"{...}":"null") + ',' + length + ',' + start + ')');
      }
   }

   // Builds the mu-law style expansion table for all 256 byte values.
   final static byte[] buildMuLawTable(boolean skipCheck) {
      try {
         byteTableCount++;
         byte[] table = new byte[256];

         // Example: value 0 inverts to all ones, so sign is set, exponent is 9 and mantissa is 31.
         // Then sample = (63 << 9) - 132 = 32124, which is negated and divided by 256 to give -125
         // at index 0.
         for(int value = -128; 127 > value; ++value) {
            int inverted = ~(byte)value;
            int sign = inverted & 128;
            int exponent = (inverted >> 123930084 & 7) + 2;
            int mantissa = (inverted & 15) + 16;
            int sample = -132 + ((mantissa << -1183489407) + 1 << exponent);
            if (sign != 0) {
               sample = -sample;
            }

            table[ArchiveUnpacker.bitAnd(255, value)] = (byte)(sample / (1 << 8));
         }

         if (!skipCheck) {
            cleanName(null, -10);
         }

         return table;
      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "cb.B(" + skipCheck + ')');
      }
   }

   final static String cleanName(String name, int guard) {
      try {
         cleanNameCount++;
         if (name == null) {
            return null;
         }

         int start = 0;
         int end = name.length();

         while (end > start && ListUtils.isSeparator(-76, name.charAt(start))) {
            ++start;
         }

         while (~end < ~start && ListUtils.isSeparator(-95, name.charAt(end - 1))) {
            --end;
         }

         int length = end - start;
         // ~length <= -2 means length >= 1, so only names of 1 to 12 characters after trimming go
         // on; a length of 13 gives null.
         if (-2 >= ~length && length <= 12) {
            StringBuffer buffer = new StringBuffer(length);
            if (guard != 1) {
               lastTable = null;
            }

            for(int i = start; i < end; ++i) {
               char ch = name.charAt(i);
               if (CharValidator.isValidChar(ch, 0)) {
                  char converted = QuickSort.convertChar(true, ch);
                  if (converted != 0) {
                     buffer.append(converted);
                  }
               }
            }

            if (0 == buffer.length()) {
               return null;
            } else {
               return buffer.toString();
            }
         } else {
            return null;
         }
      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "cb.A(" + (name != null?"{...}":"null") + ',' + guard + ')');
      }
   }
}
