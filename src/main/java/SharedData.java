final class SharedData {

    /**
     * The table that BitReader.remapBytes maps each byte through.
     */
    static byte[] byteMap = StringUtil.buildMuLawTable(true);
}
