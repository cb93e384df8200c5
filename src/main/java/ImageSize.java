final class ImageSize {

    /**
     * The disk cache's data file, once it is open. Its sector 0 is never given out to an entry.
     */
    static RandomAccessBuffer dataBuffer;
}
