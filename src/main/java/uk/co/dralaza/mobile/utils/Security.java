package uk.co.dralaza.mobile.utils;

public final class Security
{
    private Security() {}

    /**
     * SHA-1 Hash of the string's 16-bit characters.
     */
    public static byte[] SHA1 (String string)
    {
        // Prepare the input string.
        final char[] chars = string.toCharArray();
        final int messageBits = chars.length * 16;

        // Prepare the re-formatted array of 32-bit integers.
        // -----------------------------------------------------------+
        //  Every input string is padded with a single '1' bit,
        //  followed by zero bits and the message length.
        // -----------------------------------------------------------+
        
        // 1. Pre-processing:
        // Append a single '1' bit to the end of the message:
        //   ensure the total size (in bits) is a multiple of 512 for SHA-1.
        int bitsRequired = (chars.length * 16/*bits*/) + 1/*padding*/ + 64/*length*/;

        int remainder = bitsRequired % 512; // for SHA-1 only.

        if (remainder != 0) {
            bitsRequired += (512 - remainder);
        }

        int[] data = new int[ bitsRequired / 32 /*bits*/ ];

        // Convert the message 
        int bitsLoaded = 0;
        int bitsRemaining = 0; // modulo-32 arithmetic
        long temp = 0; // overflow bits.
        int charIndex = 0;
        int w = 0; // data index.

        while (bitsLoaded < bitsRequired)
        {
            if (bitsRemaining < 32 /*bits*/) {
                if (charIndex < chars.length) {
                    int value = 0xffff & chars[ charIndex++ ];
                    temp <<= 16;
                    temp |= value;
                    bitsRemaining += 16/*bits of string data*/;
                }
                else {
                    int totalBitsLoaded = bitsLoaded + bitsRemaining;

                    // The last 32 bits hold the message length in bits
                    if ((totalBitsLoaded + 32/*bits*/) == bitsRequired) {
                        temp <<= 32;
                        temp |= (messageBits & 0xffffffffL);
                        bitsRemaining += 32;
                    }
                    else {
                        temp <<= 1;

                        if (totalBitsLoaded == messageBits) {
                            // Set first bit of padding
                            temp |= 0x01;
                        }

                        bitsRemaining++;
                    }
                }
            }

            if (bitsRemaining >= 32) {
                data[ w++ ] = (int)(temp >>> (bitsRemaining - 32));
                bitsLoaded += 32;
                bitsRemaining -= 32;
            }
        }

        // 2. Message digest computation:
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;

        for (int i = 0; i != data.length; i += 16) {
            // Start of a 512-bit pass.
            int[] w512 = new int[ 80 ];

            // Prepare the 32-bit integer array 
            for (int n = 0; n < 80; n++) {
                if (n < 16) {
                    w512[ n ] = data[ i + n ];
                }
                else {
                    w512[ n ] = (w512[ n-3 ] ^ w512[ n-8 ] ^ w512[ n-14 ] ^ w512[ n-16 ]);
                    w512[ n ] = rotateLeft( w512[ n ], 1 );
                }
            }

            // Initialize hash values for this chunk:
            int a = h0;
            int b = h1;
            int c = h2;
            int d = h3;
            int e = h4;

            // Main loop
            for (int n = 0; n < 80; n++) {
                int f, k;

                if (n < 20) {
                    f = (b & c) | ((~b) & d);
                    k = 0x5A827999;
                }
                else {
                    if (n < 40) {
                        f = b ^ c ^ d;
                        k = 0x6ED9EBA1;
                    }
                    else {
                        if (n < 60) {
                            f = (b & c) | (b & d) | (c & d);
                            k = 0x8F1BBCDC;
                        }
                        else {
                            f = b ^ c ^ d;
                            k = 0xCA62C1D6;
                        }
                    }
                }

                int rotation = rotateLeft( a, 5 );
                int temp2 = rotation + f + e + k + w512[ n ];
                e = d;
                d = c;
                c = rotateLeft( b, 30 );
                b = a;
                a = temp2;
            }

            // End of a 512-bit pass.
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }

        byte[] resultData = new byte[ 5/*ints*/ * 4/*bytes*/ ];
        int j = 0;

        for (int h : new int [] { h0, h1, h2, h3, h4 }) {
            resultData[ j++ ] = (byte)(h >> 24);
            resultData[ j++ ] = (byte)(h >> 16);
            resultData[ j++ ] = (byte)(h >> 8);
            resultData[ j++ ] = (byte)h;
        }

        return resultData;
    }

    private static int rotateLeft (int a, int n)
    {
        n &= 0x1f;
        return (a >>> (32 - n)) | (a << n);
    }

    public static String shaToString (byte[] data)
    {
        StringBuffer result = new StringBuffer();

        for (int i=0; i < data.length; i++) {
            if (i > 0 && ((i % 4) == 0)) {
                result.append( ' ' );
            }

            result.append( hexDigits[ (data[ i ] >> 4) & 0x0f ] );
            result.append( hexDigits[ data[ i ] & 0x0f ] );
        }

        return result.toString();
    }
    
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static final class TEA
    {
        private static final int DELTA = 0x9e3779b9;
        private static final int DELTA_SUM= 0xC6EF3720;
        private static final int ROUNDS = 32;
        private static final String hexDigits = "0123456789abcdef";

        private int[] subkeys;

        public TEA( String key )
        {
            subkeys = new int[ 4 ];
            String theKey = constructKey(key);
            byte[] byteKey = theKey.getBytes();
            int i = 0;

            for (int n = 0; n < 4; n++) {
                subkeys[n] = (byteKey[i++] & 0xFF)
                    | ((byteKey[i++] & 0xFF) << 8)
                    | ((byteKey[i++] & 0xFF) << 16)
                    | ((byteKey[i++] & 0xFF) << 24);
            }
        }

        /**
         * Brew the given array of 32-bit integer pairs
         * with the (initialized) subkeys of this TEA instance.
         */
        private void brew(final int[] v)
        {
            for (int j = 1; j < v.length; j += 2) {
                int z = v[j], y = v[j + 1];

                for (int sum = 0, n = ROUNDS; n-- > 0;) {
                    sum += DELTA;
                    z += (((y << 4) + subkeys[ 0 ]) ^ y) + (y >>> 5 ^ sum) + subkeys[ 1 ];
                    y += (((z << 4) + subkeys[ 2 ]) ^ z) + (z >>> 5 ^ sum) + subkeys[ 3 ];
                }

                v[j] = z;
                v[j + 1] = y;
            }
        }

        public static String byteArrayToHexString( byte [] b )
        {
            StringBuffer sb = new StringBuffer( b.length * 2 );

            for ( int i = 0; i < b.length; i++ ) {
                int v = b[i] & 0xff;

                if ( v < 16 ) {
                    sb.append( '0' );
                }

                sb.append( Integer.toHexString( v ) );
            }

            return sb.toString().toUpperCase();
        }

        private final String constructKey( String key )
        {
            StringBuffer newKey = new StringBuffer(16);

            if (key.length() == 16) {
                newKey.append(key);
            }
            else if (key.length() > 16)
            {
                newKey.append(key, 0, 16);
            }
            else
            {
                newKey.append(key);
                // pad to 16 characters with the leading hex digits
                newKey.append(hexDigits, 0, 16 - key.length());
            }

            return newKey.toString();
        }

        public static byte[] hexStringToByteArray(String s)
        {
            byte[] b = new byte[s.length() / 2];

            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                b[ i ] = (byte)Integer.parseInt(s.substring(index, index + 2), 16);
            }

            return b;
        }

        /**
         * Pack bytes into the integer array that will be encoded/decoded.
         */
        private void pack(byte[] bytes, int[] buffer, int firstBuffIndex)
        {
            buffer[ firstBuffIndex ] = 0;

            for (int i=0, shift=24; i != bytes.length; i++) {
                buffer[ firstBuffIndex ] |= (bytes[i] & 0xFF) << shift;

                if (shift == 0) {
                    shift = 24;
                    firstBuffIndex++;

                    if (firstBuffIndex < buffer.length) {
                        buffer[ firstBuffIndex ] = 0;
                    }
                }
                else {
                    shift -= 8;
                }
            }
        }

        /**
         * Unravel the array of given integer pairs
         * with the (initialized) subkeys of this TEA instance.
         */
        private void unbrew(final int[] v)
        {
            for (int j=1; j < v.length; j += 2) {
                int z = v[j], y = v[j + 1];

                for (int sum = DELTA_SUM, n = ROUNDS; n-- > 0;) {
                    y -= (((z << 4) + subkeys[ 2 ]) ^ z) + (z >>> 5 ^ sum) + subkeys[ 3 ];
                    z -= (((y << 4) + subkeys[ 0 ]) ^ y) + (y >>> 5 ^ sum) + subkeys[ 1 ];
                    sum -= DELTA;
                }

                v[j] = z;
                v[j + 1] = y;
            }
        }

        private byte[] unpack(int[] packedA, int firstPackedAIndex, int byteCount)
        {
            byte[] result = new byte[ byteCount ];

            for (int i=0, shift=24; i != result.length; i++) {
                result[ i ] = (byte)((packedA[ firstPackedAIndex ] >> shift) & 0xFF);

                if (shift == 0) {
                    shift = 24;
                    firstPackedAIndex++;
                }
                else {
                    shift -= 8;
                }
            }

            return result;
        }

        /**
         * Decrypt the given bytes
         */
        public byte[] decrypt( byte[] data )
        {
            int[] packedA = new int[ data.length/4 ];
            int packedCount = 0;
            pack(data, packedA, packedCount);
            unbrew( packedA );
            return unpack(packedA, 1, packedA[ 0 ]);
        }

        /**
         * Encrypt the given bytes
         */
        public byte[] encrypt(byte[] data)
        {
            // first array element [a[0]] will contain the length of the original data    
            // the remaining elements will hold the original data that is to be encrypted

            // Determine the number of int array elements required.
            // Each int is 4 bytes wide. Each int array element is initially zero, 
            //   and can support 4 bytes each.
            final int numElementsRequired = ((data.length/8) + (data.length % 8 == 0 ? 0 : 1))*2 + 1;
            final int[] packedA = new int[numElementsRequired];

            // set the initial element to the length of the original data
            packedA[0] = data.length;
               
            pack(data, packedA, 1);
            brew( packedA );

            byte[] encodedResult = unpack(packedA, 0, packedA.length * 4);
            return encodedResult;
        }
    }
}
