/*
 * Opens the file at path for reading through FileInputStream; a guard other than -93 returns null,
 * and a missing file surfaces as an IOException.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceStreams {

    static int openCount;

    static final InputStream open(byte guard, String path) throws IOException {
        try {
            if (guard != -93) {
                return null;
            }
            openCount++;
            return new FileInputStream(path);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ResourceStreams.open(" + guard + ',' + (path != null ? "{...}" : "null") + ')');
        }
    }
}
