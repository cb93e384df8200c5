/**
 * The buffer is static and shared, so only one sector operation may use it at a time.
 */
final class SharedBuffer {

    /**
     * Scratch for one cache sector: an 8-byte header and 512 data bytes.
     */
    static byte[] bytes = new byte[520];
}
