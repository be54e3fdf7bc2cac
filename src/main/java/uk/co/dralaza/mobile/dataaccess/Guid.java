package uk.co.dralaza.mobile.dataaccess;

import java.util.Random;

    /**
     * 128-bit identifier.
     * <p/>
       A simple version 4 (random) UUID implementation, setting the version bits
       and the variant bits (binary 10) as described for RFC 4122 UUIDs.
    */
   public final class Guid
   {
      public static final int INT_ARRAY_SIZE = 4;

      /**
       * Created by the first no-argument construction and shared by all later ones.
       */
      private static Random rng;

      /**
       * Four ints, most significant first; value[1] carries the version nibble and value[2] the
       * variant bits.
       */
      private int[] value = new int[INT_ARRAY_SIZE];

      /**
       * constructs a new <code>Guid</code> from random values
       */
      public Guid()
      {
         if (rng == null)
         {
            rng = new Random();
         }

         // All 128 bits start random. The two masks below then overwrite 6 of them: bits 15-12 of
         // value[1] become 0100, and the top two bits of value[2] become 10.
         for (int ix = 0; ix < value.length; ix++)
         {
            value[ix] = rng.nextInt();
         }

         /*
          The four most significant bits of the
          time_hi_and_version field contain the value 0x4, indicating that the
          UUID is generated using a random algorithm.
          */
         value[1] = (value[1] & 0xFFFF0FFF) | 0x4000;

     /*
      Set the two most significant bits (bits 6 and 7) of the
      clock_seq_hi_and_reserved to zero and one, respectively (variant 10).
      */
         value[2] = value[2] & 0x3FFFFFFF | 0x80000000;
      }

      /**
       * Creates a new Guid from its string-formatted representation.
       *
       * @param guid the string-formatted representation of a Guid, as returned by {@link Guid#toString Guid.toString()}.  So, must contain 32 hex digits, optionally separated by dashes
       */
      public Guid( String guid )
      {
         char[] s = guid.toCharArray();
         char[] sRC = new char[8 * INT_ARRAY_SIZE];
         int j = 0;
         for (int i = 0; i < s.length; i++)
         {
            char c = s[i];
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
            {
               // Digits beyond 32 are counted but not stored, so j keeps the true count and the
               // length check rejects the string.
               if (j < sRC.length)
               {
                  sRC[j] = c;
               }
               j++;
            }
            else if (c != '-')
            {
               throw new IllegalArgumentException("invalid character in guid: " + c);
            }
         }

         // 32 = 2 hex digits per byte * 4 bytes * 4 ints.
         int stringLen = 2 * 4 * 4;
         if (j != stringLen)
         {
            throw new IllegalArgumentException("guid must contain " + stringLen + " hex digits");
         }

         for (int ix = 0; ix < value.length; ix++)
         {
            // Parsed as a long because 8 hex digits can exceed Integer.MAX_VALUE. The int cast
            // keeps the low 32 bits, so "FFFFFFFF" becomes -1.
            long n = Long.parseLong(new String(sRC, ix * 8, 8), 16);

            value[ix] = (int) n;
         }
      }

      /**
       * Constructs a new Guid from an array of 16 bytes, most significant byte first.
       * The bytes are copied.
       */
      public Guid( byte[] byteArray )
      {
         if (byteArray.length != INT_ARRAY_SIZE * 4)
         {
            throw new IllegalArgumentException("guid must have " + INT_ARRAY_SIZE * 4 + " bytes");
         }

         for (int i = 0; i < value.length; i++)
         {
            int n = 0;
            for (int j = 0; j < 4; j++)
            {
               // Big-endian: bytes 0-3 of each group shift by 24, 16, 8 and 0. The & 0xFF stops
               // negative bytes from sign-extending over the higher bits.
               n |= (byteArray[i * 4 + j] & 0xFF) << (4 - 1 - j) * Byte.SIZE;
            }
            value[i] = n;
         }
      }

/**
       * Constructs a new Guid from an array of int elements.  Note that
       * Guids require INT_ARRAY_SIZE ints (the elements are copied)
       *
       * @param intArray an array of 4 int elements
       */
      public Guid( int[] intArray )
      {
         if (intArray.length != INT_ARRAY_SIZE )
         {
            throw new IllegalArgumentException("guid must have " + INT_ARRAY_SIZE + " ints");
         }

         for (int i = 0; i < INT_ARRAY_SIZE ; i++)
         {
           value[i] = intArray[i];
         }
      }


 @Override public boolean equals(Object obj)
      {
         boolean r = false;
         if ((obj != null) && (obj instanceof Guid))
         {
            r = true;

            // The loop stops at the first mismatching int.
            for (int i = 0; r && i < value.length; i++)
            {
               r &= (value[i] == ((Guid) obj).value[i]);
            }
         }
         return r;
      }

     /**
      * Just use a simple XOR algo to iterate over each group and XOR it with the
      * preceeding one.
      *
      * @return an int as the hashcode for this <code>Guid</code>
      */
   @Override public int hashCode()
      {
         // The code uses only value, so equal Guids give equal hash codes.
         int code = value[0];
         int ix = 1;
         while ( ix < value.length )
         {
         code ^= value[ix];
         ix++;
         }
        return code;
     }

      /**
       * Returns the value of this Guid as an array of 16 <code>byte</code>s,
       * most significant byte of each int first.
       *
       * @return an array of bytes based on this Guid
       */
      public byte[] toByteArray()
      {
         byte[] b = new byte[value.length * 4]; // b to be returned here is an array of 16 bytes

         for (int i = 0; i < value.length; i++)
         {
            for (int j = 0; j < 4; j++)
            {
               // The byte cast keeps the low 8 bits, so the sign fill from the arithmetic shift
               // has no effect.
               b[i * 4 + j] = (byte) (value[i] >> ((4 - 1 - j) * Byte.SIZE));
             }
         }
         return b;
      }

      /**
       * Returns the value of this Guid as an array of <code>int</code>s.
       *
       * @return a copy of the array of 4 integers containing the code
       */
      public int[] toIntArray()
      {
         int[] ia = new int[value.length]; // ia to be returned here is an array of 4 ints
         for (int i = 0; i < ia.length; i++)
         {
            ia[i] = value[i];
         }
         return ia;
      }

      /**
       * Returns the value of this Guid in string-formatted representation,
       * 32 hex digits separated by dashes
       *
       * @return a string contining the <code>Guid</code> in the format: IIIIIIII-IIII-IIII-IIII-IIIIIIIIIIII
       */
      @Override
      public String toString()
      {
         // assume 8 characters per int + 4 dashes

         StringBuffer b = new StringBuffer(8 * value.length + 4);
         for (int i = 0; i < value.length; i++)
         {
            // Prefixing zeros and keeping the last 8 pads each group, e.g. 0x4000 gives
            // "00004000". toHexString prints negatives as unsigned.
            String s = "00000000" + Integer.toHexString(value[i]);
            b.append(s.substring(s.length() - 8));
         }
         // Each insert shifts the text right, so later positions count the earlier dashes: 8, 13,
         // 18 and 23 give the 8-4-4-4-12 layout.
         b.insert(8, '-');
         b.insert(13, '-');
         b.insert(18, '-');
         b.insert(23, '-');
         return b.toString();
      }
   }
