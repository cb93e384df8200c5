import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the game's content server, serving the files of one folder.
 * Usage: java -cp target/classes ContentServer folder httpPort [jaggrabPort, default 443]
 * HTTP: /contentcrcs... answers the CRC-32s of the folder's first 12 files in name order (0 where
 * there are fewer) and then the CRC-32 of those 48 bytes; /clienterror.ws?... prints the query
 * with the client's four escapes (%3a %40 %26 %23) turned back and answers one byte; any other
 * path answers that file, or 404. The request line is read from its first space to its last, so a
 * target that holds spaces arrives whole. JAGGRAB: the byte 17, a line "JAGGRAB /path" and a blank
 * line are answered with the file, and the socket is closed.
 */
public final class ContentServer {

    private final File folder;
    private ServerSocket http;
    private ServerSocket jaggrab;

    public ContentServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(new File(args[0])).start(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    public void start(int httpPort, int jaggrabPort) throws IOException {
        http = listen(httpPort);
        jaggrab = listen(jaggrabPort);
        System.out.println("ContentServer: serving " + folder + " on HTTP port " + httpPort + " and JAGGRAB port " + jaggrabPort);
    }

    public void stop() throws IOException {
        http.close();
        jaggrab.close();
    }

    private ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException ex) {
                    if (!server.isClosed()) {
                        System.out.println("ContentServer: " + ex);
                    }
                }
            }
        });
        thread.start();
        return server;
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        int first = in.read();
        if (first == 17) {
            String line = readLine(in);
            readLine(in);
            System.out.println("ContentServer: " + line);
            byte[] body = line.startsWith("JAGGRAB ") ? file(line.substring(8)) : null;
            if (body != null) {
                out.write(body);
            }
            return;
        }
        String line = (char) first + readLine(in);
        while (!readLine(in).isEmpty()) {
            // the headers are not used
        }
        String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
        System.out.println("ContentServer: GET " + target);
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        byte[] body;
        if (path.startsWith("/contentcrcs")) {
            body = contentCrcs();
        } else if (path.equals("/clienterror.ws")) {
            String query = target.substring(target.indexOf('?') + 1);
            System.out.println("ContentServer: client error " + query.replace("%3a", ":").replace("%40", "@").replace("%26", "&").replace("%23", "#"));
            body = new byte[1];
        } else {
            body = file(path);
        }
        String status = body == null ? "404 Not Found" : "200 OK";
        int length = body == null ? 0 : body.length;
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
    }

    private byte[] contentCrcs() throws IOException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 12; i++) {
            out.writeInt(i < files.length ? crc(Files.readAllBytes(files[i].toPath())) : 0);
        }
        out.writeInt(crc(bytes.toByteArray()));
        return bytes.toByteArray();
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    private byte[] file(String path) throws IOException {
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
