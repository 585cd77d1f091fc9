/*
 * encode and decode are inverses. decode trims surrounding whitespace first and throws
 * IllegalArgumentException on any character outside the URL-safe alphabet.
 */
package codec;

import java.util.Base64;

/**
 * The backend's wire encoding: URL-safe Base64 without padding, so an encoded value stands in a URL
 * query and a form body as it is.
 */
public class ByteEncoder {
    public static byte[] encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    public static byte[] decode(String data) {
        return Base64.getUrlDecoder().decode(data.trim());
    }
}
