/*
 * Converts between a hex string and a coded form in which each hex byte becomes 12 characters.
 * Example: encryptMac("af") gives "1010" + "1111" + "10" + "15" = "101011111015", and decryptMac
 * turns that back into "af". decryptMac always writes lowercase hex. deJumble reorders characters
 * without changing the length.
 */
package com.rentalix.gops.mightyhomeconfig_new;

public class Mac {
    // Reads the first 8 binary digits of every 12-character group as one hex byte
    public static String decryptMac(String coded)
    {
        String uncoded = "";
        for(int i = 0; i < coded.length(); i += 12)
        {
            // Characters 8 to 11 of each group are skipped. A trailing group shorter than 8
            // characters makes substring throw.
            int value = Integer.parseInt(coded.substring(i, i + 8), 2);
            String hex = Integer.toString(value, 16);
            if(hex.length() == 1)
            {
                hex = "0" + hex;
            }
            uncoded += hex;
        }
        return uncoded;
    }

    // Writes each hex byte as 8 binary digits followed by the two nibbles as two-digit decimals
    public static String encryptMac(String uncoded)
    {
        String coded = "";
        // Each pair of hex digits becomes 12 output characters. An odd-length input makes the last
        // substring throw.
        for(int i = 0; i < uncoded.length(); i+=2)
        {
            String twoC = uncoded.substring(i, i + 2);
            for(int l = 0; l < 2; l++)
            {
                int twoD = Integer.parseInt(Character.toString(twoC.charAt(l)), 16);
                String fourB = Integer.toBinaryString(twoD);
                while(fourB.length() < 4)
                {
                    fourB = "0" + fourB;
                }
                coded += fourB;
            }
            int EightD1 = Integer.parseInt(Character.toString(twoC.charAt(0)), 16);
            // Nibbles 0–9 are padded to two digits ("07"), and 10–15 already have two, so each
            // nibble always adds exactly two characters.
            if(EightD1 <= 9)
            {
                coded += "0" + EightD1;
            }
            else
            {
                coded += EightD1;
            }
            int EightD2 = Integer.parseInt(Character.toString(twoC.charAt(1)), 16);
            if(EightD2 <= 9)
            {
                coded += "0" + EightD2;
            }
            else
            {
                coded += EightD2;
            }
        }
        return coded;
    }

    // Swaps neighbouring characters from index 1, then swaps every second character with its mirror
    public static String deJumble(String uncoded)
    {
        StringBuffer sB = new StringBuffer(uncoded);
        int i = 0;
        int n = 1;
        // i and n both rise by one, so the swapped pairs are (1,2), (3,4), (5,6) and so on, while
        // the first index is below length − 2. Strings of 3 characters or fewer skip this loop.
        while((i + n) < (uncoded.length() - 2))
        {
            char temp = sB.charAt(i + n);
            sB.setCharAt((i + n), sB.charAt((i + n + 1)));
            sB.setCharAt((i + n + 1), temp);
            n++;
            i++;
        }
        int l = 0;
        int m = uncoded.length() - 1;
        // Example: "abcdef" becomes "acbedf" after the first loop. Here swapping (0,5) and then
        // (2,3) gives "fcebda".
        while(l < (uncoded.length()/2))
        {
            char temp = sB.charAt(l);
            sB.setCharAt(l, sB.charAt(m));
            sB.setCharAt(m, temp);
            l += 2;
            m -= 2;
        }
        return sB.toString();
    }
}
