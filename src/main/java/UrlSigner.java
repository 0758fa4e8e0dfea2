/**
 * This class is responsible for URL signing
 */
public final class UrlSigner {
    public static String queryPrefix = null;
    public static long sessionId = 0;
    public static int clientSeq = 0, clientNonce = 0;

    /**
     * This method builds a signed URL query
     * @param x     value mixed into the checksum
     * @param y     value of the "l" parameter
     * @return Query
     */
    public static String buildQuery(int x, String y) {
        // Result: prefix, "=", the 32-digit hex token, "&l=", y as given, "&s=" and the checksum.
        String session = buildSessionToken();
        return new StringBuffer()
                .append(queryPrefix)
                .append("=")
                .append(session)
                .append("&l=")
                .append(y)
                .append("&s=")
                .append(checksumHex(x, computeSeed(session)))
                .toString();
    }

    /**
     * This method computes and return seeds
     * @param s Session Token
     * @return Session Seed
     */
    private static int computeSeed(String s) {
        // Folds the first 16 token digits, the sessionId part. A non-hex character maps to 15, and
        // bits shifted past 64 are lost.
        long v = 0;
        for (int i = 0; i < s.length() && i < 16; ++i)
            v = (v | (0xf & "0123456789abcdef".indexOf(s.charAt(i)))) << 4;

        int x = (int) v + 19760418;
        if (0 == x)
            x = 19760418;

        int a = x * x * 3 + x;
        int b = x * x * 7 + x;

        int n = parseGameId(queryPrefix);
        // Steps the value once per game id, with int overflow wrapping.
        while (n-- > 0)
            x = (x * a + b) >> 4;

        return x;
    }

    /**
     * This method parses and return game identifier
     * @param q Session Query
     * @return Game Identifier
     */
    private static int parseGameId(String q) {
        // Returns 0 without GID=. A non-numeric value throws NumberFormatException.
        int x = q.indexOf("GID=");
        if (x < 0)
            return 0;

        x += 4;
        int y = q.indexOf("&", x);
        if (y < 0)
            y = q.length();

        return Integer.parseInt(q.substring(x, y));
    }

    /**
     * This method returns hexadecimal presentation of checksum
     * @param s value to sign
     * @param x seed
     * @return Hexadecimal checksum followed by the signed value
     */
    private static String checksumHex(int s, int x) {
        x ^= s;
        // cks makes the four bytes of x plus cks total 0 mod 256. Example: 0x01020304 sums to 10,
        // giving 0xf6.
        int cks = (1 + (0xff & (~((0xff & x) + (0xff & (x >> 8)) + (0xff & (x >> 16)) + (0xff & (x >> 24)))))) & 0xff;
        StringBuffer sb = new StringBuffer();
        String hex = Integer.toHexString(cks);
        if (hex.length() != 2)
            sb.append('0');
        sb.append(hex);
        sb.append(Integer.toHexString(x));
        return sb.toString();
    }

    /**
     * This method builds and return query session token
     * @return  Query session token
     */
    private static String buildSessionToken() {
        char[] a = new char[32];
        writeHex(a, 0, 16, sessionId);
        writeHex(a, 16, 8, clientSeq);
        writeHex(a, 24, 8, clientNonce);
        return new String(a);
    }

    /**
     * This method write hex value into char array
     * @param c     Charecter array
     * @param off   offset
     * @param n     number of hex digits
     * @param s     value to write
     */
    private static void writeHex(char[] c, int off, int n, long s) {
        // Writes n zero-padded digits, most significant first, so only the low 4n bits of s
        // appear.
        for (int b = n - 1; b >= 0; --b)
            c[off++] = "0123456789abcdef".charAt(0xf & (int) (s >>> 4 * b));
    }

    private static long randomState = SysUtil.now();

    /**
     * This method generates and return Random number
     * @param b     bit value
     * @return      Random number
     */
    public static int nextRandom(int b) {
        // This 48-bit step uses the java.util.Random constants and returns the top b bits, which
        // are non-negative for b up to 31.
        randomState = (randomState * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
        return (int) (randomState >>> (48 - b));
    }
}
