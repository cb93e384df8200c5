final class SharedData {

    /**
     * The table that BitReader.remapBytes maps each byte through.
     */
    static byte[] muLawTable = StringUtil.buildMuLawTable(true);
}
