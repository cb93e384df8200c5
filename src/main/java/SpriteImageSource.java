/*
 * Fetches a URL through the host link into a byte array. It asks ResourceLoader.gameClient for a
 * StreamRequest, polls the request's status until it is no longer pending, then copies the
 * request's input stream into memory. A non-zero client.controlFlag forces at least one wait
 * before the first status check.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

final class SpriteImageSource {

    /**
     * One flag a font slot, as many as FontStore.fontData has.
     */
    static boolean[] slotFlags = new boolean[50];

    static int downloadCount;

    /**
     * Downloads the whole of url through the host link.
     */
    static final byte[] downloadFile(int guard, URL url, boolean flag) throws IOException {
        int controlFlag = client.controlFlag;
        try {
            // Any other guard value returns null without making a request.
            if (guard != -79) {
                return null;
            }
            downloadCount++;
            StreamRequest request = ResourceLoader.gameClient.openUrl(url, 5);
            boolean first = controlFlag != 0;
            // Calls Crc32.sleep between polls, while the status is still 0.
            while (first || request.status == 0) {
                first = false;
                Crc32.sleep((byte) -77, 1L);
            }
            // Status 2, or any value other than 1, becomes an IOException that names the URL.
            if (request.status != 1) {
                throw new IOException("Unable to download " + url);
            }
            DataInputStream input = (DataInputStream) request.result;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[1000];
            // Copies in 1000-byte chunks until read returns -1, so the result holds the whole
            // download.
            for (int count = input.read(chunk); count != -1; count = input.read(chunk)) {
                output.write(chunk, 0, count);
            }
            input.close();
            return output.toByteArray();
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "SpriteImageSource.downloadFile(" + guard + ',' + (url != null ? "{...}" : "null") + ',' + flag + ')');
        }
    }
}
