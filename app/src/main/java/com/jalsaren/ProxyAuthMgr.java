package com.jalsaren;

import java.io.IOException;
import java.io.InputStream;

/**
 * Assembles the proxy auth key from bytes read out of an asset stream.
 */
public final class ProxyAuthMgr {

    // These values identify the characters in the data array
    // that make up the proxy auth key.
    private static int[] aPos = {126, 2228, 2874, 3655, 5077,
                                             5625, 7325, 1666,
                                             2040, 3371, 7003,
                                             920, 1271, 8118,
                                             4654, 464, 3106,
                                             514, 10588, 2388};

    // Byte array that will be obtained when this class is initialized.
    private static byte[] data = null;

    /**
     * Initialize this class by calling this method once before
     * expecting the proxy auth key to be returned.
     *
     * @param inputStream The InputStream to read the bytes from.
     * @throws IOException If there is a problem reading from the InputStream.
     */
    public static synchronized void init(InputStream inputStream)
        throws IOException {

        // Determine how long the array needs to be to store every item
        // we need.  Just find the maximal value in aPos.
        int max = 0;
        for(int i=0; i < aPos.length; i++)
            max = aPos[i] > max ? aPos[i] : max;

        // Generate a random value between 1 and 100 and add it to the
        // end of the length of the array.
        max += (int)(Math.random() * 100) + 1;

        // Create the array.
        data = new byte[max];

        // Read the data from the file and put it into our array.
        inputStream.read(data, 0, max);

    }

    /**
     * Picks the bytes at the positions in aPos and assembles
     * them into a string of characters.
     *
     * @return String representation of the authkey.
     */
    private static String assembleChars() {

        StringBuffer sb = new StringBuffer();
        for(int i=0; i < aPos.length; i++) {
            sb.append((char)data[aPos[i]]);
        }

        return sb.toString();

    }

    /**
     * Returns the proxy auth key.
     *
     * @return Proxy auth key.
     */
    public static String authKey() {
        return assembleChars();
    }

}
