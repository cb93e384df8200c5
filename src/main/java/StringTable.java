/**
 * Holds a shared array of 100 label strings, all initially null.
 */
final class StringTable {

    static String labels[] = new String[100];
}
