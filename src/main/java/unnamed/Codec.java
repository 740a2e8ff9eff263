package unnamed;

/**
 * Check string sent ahead of each payload (SyncClient.buildRequestBody): the payload's 32-bit
 * hash (h = 31 * h + byte) in hex. The server may use it to spot a damaged body, or ignore it.
 */
public final class Codec {

    public static String encode(byte[] data) {
        int h = 0;
        for (int i = 0; i < data.length; i++) {
            // Bytes are signed, so 0xFF adds -1, and overflow wraps. For example, {1, 2} gives 31
            // * 1 + 2 = 33, which is "21".
            h = 31 * h + data[i];
        }
        // A negative hash prints as eight digits, e.g. -1 as "ffffffff"; an empty payload gives
        // "0".
        return Integer.toHexString(h);
    }
}
