import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ResourceLoader {

    static int key = 114;

    static String[] resourceNames = new String[200];

    static int loadCount;

    static int errorCount;

    static final void readResource(byte[] resourceData, int length, boolean skipRead, String path) throws IOException {
        try {
            loadCount++;
            if (skipRead) {

            } else {
                InputStream inputStream = ResourceStreams.open((byte) -93, path);
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                try {
                    dataInputStream.readFully(resourceData, 0, length);
                } catch (EOFException eofexception) {
                    /* empty */
                } finally {
                    dataInputStream.close();
                }
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("c.A(").append(resourceData != null ? "{...}" : "null").append(',').append(length)
                            .append(',').append(skipRead).append(',').append(path != null ? "{...}" : "null").append(')')
                            .toString());
        }
    }
}
