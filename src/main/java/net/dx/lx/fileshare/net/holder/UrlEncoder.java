package net.dx.lx.fileshare.net.holder;

import java.nio.charset.Charset;

public class UrlEncoder {

    private static char toHexDigit(int digit) {
        return (char) (digit < 10 ? '0' + digit : 'A' + digit - 10);
    }

    private static boolean needsEscape(char c) {
        return c >= 128 || c < 0 || " %$&+,:;=?@<>#%".indexOf(c) >= 0;
    }

    /**
     * Percent-encodes the UTF-8 bytes of 128 and above and those in the reserved list. For example,
     * a space (32) becomes "%20", as 32/16 = 2 and 32%16 = 0, and "歌" becomes "%E6%AD%8C".
     */
    public static String encode(String str) {
        StringBuilder builder = new StringBuilder();
        for (byte b : str.getBytes(Charset.forName("UTF-8"))) {
            char c = (char) (b & 0xFF);
            if (needsEscape(c)) {
                builder.append('%');
                builder.append(toHexDigit(c / 16));  // high
                builder.append(toHexDigit(c % 16));  // low
            } else {
                builder.append(c);  // safe!
            }
        }
        return builder.toString();
    }
}
