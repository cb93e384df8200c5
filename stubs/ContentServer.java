import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the game's content server, serving the files of one folder.
 * Usage: java -cp target/classes ContentServer folder httpPort [jaggrabPort, default 443]
 * HTTP: /contentcrcs... answers the CRC-32s of the folder's first 12 files in name order (0 where
 * there are fewer) and then the CRC-32 of those 48 bytes; /clienterror.ws?... prints the decoded
 * query and answers one byte; any other path answers that file, or 404. JAGGRAB: the byte 17, a
 * line "JAGGRAB /path" and a blank line are answered with the file, and the socket is closed.
 */
public final class ContentServer {

    private final File folder;
    private HttpServer http;
    private ServerSocket jaggrab;

    public ContentServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(new File(args[0])).start(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    public void start(int httpPort, int jaggrabPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        jaggrab = new ServerSocket(jaggrabPort);
        Thread thread = new Thread(this::acceptJaggrab);
        thread.setDaemon(true);
        thread.start();
        System.out.println("ContentServer: serving " + folder + " on HTTP port " + http.getAddress().getPort() + " and JAGGRAB port " + jaggrab.getLocalPort());
    }

    public void stop() throws IOException {
        http.stop(0);
        jaggrab.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("ContentServer: GET " + exchange.getRequestURI());
        byte[] body;
        if (path.startsWith("/contentcrcs")) {
            body = contentCrcs();
        } else if (path.equals("/clienterror.ws")) {
            System.out.println("ContentServer: client error " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            body = new byte[1];
        } else {
            body = file(path);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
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

    private void acceptJaggrab() {
        while (!jaggrab.isClosed()) {
            try (Socket socket = jaggrab.accept()) {
                InputStream in = socket.getInputStream();
                if (in.read() != 17) {
                    continue;
                }
                String line = readLine(in);
                readLine(in);
                System.out.println("ContentServer: " + line);
                byte[] body = line.startsWith("JAGGRAB ") ? file(line.substring(8)) : null;
                if (body != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write(body);
                    out.flush();
                }
            } catch (IOException ex) {
                if (!jaggrab.isClosed()) {
                    System.out.println("ContentServer: " + ex);
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }
}
