/**
 * Checks one character against the name alphabet, accepting it if any of the three checks passes;
 * a guard other than 0 returns false before anything is counted.
 */
final class CharValidator {

    static int checkCount;

    /**
     * True for a letter, a digit or a name separator.
     */
    static final boolean isValidChar(char c, int guard) {
        try {
            if (guard != 0) {
                return false;
            }
            checkCount++;
            return Character.isLetter(c) || ParamTable.isIdentifierChar(c, -1199801112) || ListUtils.isSeparator(-76, c);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "CharValidator.isValidChar(" + c + ',' + guard + ')');
        }
    }
}
