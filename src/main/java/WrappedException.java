/**
 * A RuntimeException that keeps the original throwable in cause and a call description in detail.
 * wrap builds a new one for any other throwable. For an existing WrappedException, it appends the
 * new name after a space and returns that same object. So when each method up the call stack
 * catches and rewraps, detail lists the names innermost first, separated by spaces. printError
 * prints "Error: " followed by message after passing it through ArchiveLoader.replaceAll with
 * "%0a" and "\n".
 */
final class WrappedException extends RuntimeException {

    static String[] labelTable;

    String detail;
    Throwable cause;

    static String[] messageBuffer = new String[200];
    static int printCount;
    static int wrapCount;
    static int[] scratch;

    static final void printError(String message, int guard) {
        try {
            printCount++;
            if (guard != 32)
                scratch = null;
            System.out.println((new StringBuffer("Error: ")).append(ArchiveLoader.replaceAll(message, "%0a", "\n", 0)).toString());
        } catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
    }

    static final WrappedException wrap(Throwable throwable, String name) {
        try {
            wrapCount++;
            if (!(throwable instanceof WrappedException)) {
                return new WrappedException(throwable, name);
            }
            WrappedException existing = (WrappedException) throwable;
            existing.detail = (new StringBuffer(String.valueOf(existing.detail))).append(' ').append(name).toString();
            return existing;
        } catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
    }

    private WrappedException(Throwable throwable, String name) {
        try {
            detail = name;
            cause = throwable;
        } catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
    }
}
