final class FontStore {

    /**
     * One loaded font a slot: 95 glyph records of 9 bytes, then the glyph pixels.
     */
    static byte[][] fontData = new byte[50][];
}
