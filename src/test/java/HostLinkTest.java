/*
 * Runs the client's loading code against real local servers and files: either a ContentServer on
 * the temporary content folder, or a small HttpServer that answers fixed bytes or 404. The tests
 * cover the content CRC check, applet start-up, HTTP downloads with a JAGGRAB fallback on port
 * 443, error reports, event posting and cache writes. The code under test works through static
 * fields, so each one a test may touch is captured when JUnit creates the instance and restored in
 * tearDown, which also stops every server started. Each test gets a fresh temp folder holding
 * three content files and an ArchiveLoader pointed at a cache folder inside it.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class HostLinkTest {

    @TempDir
    File dir;
    private File content;
    private File cache;
    /**
     * The bytes come from a fixed seed of 7, so every run writes the same a.bin.
     */
    private byte[] file = new byte[3000];
    /**
     * Holds a stop action for each server started, and tearDown runs them all.
     */
    private final List<AutoCloseable> servers = new CopyOnWriteArrayList<>();
    /**
     * These fields are set when the instance is constructed, and JUnit makes a new instance per
     * test by default, so they hold the state from before each test.
     */
    private final ArchiveLoader savedClient = ResourceLoader.gameClient;
    private final CacheFile savedCache = OptionMenu.diskCache;
    private final RandomAccessBuffer savedData = ImageSize.dataBuffer;
    private final RandomAccessBuffer savedIndex = ParamTable.indexBuffer;
    private final client savedContext = ClientConstants.context;
    private final URL savedUrl = ListUtils.contentUrl;
    private final String savedText = OptionMenu.loadingText;
    /**
     * The array is cloned so the saved table is a separate array from the live one.
     */
    private final int[] savedCrcs = ClientState.contentCrcs.clone();
    private final int savedRate = MiscUtil.outputRate;
    private final int savedPriority = ListUtils.audioPriority;
    private final boolean savedStereo = AudioState.stereo;
    private final int savedPercent = ClientState.loadingPercent;

    @BeforeEach
    void setUp() throws IOException {
        content = new File(dir, "content");
        cache = new File(dir, "cache");
        content.mkdirs();
        new Random(7).nextBytes(file);
        Files.write(new File(content, "a.bin").toPath(), file);
        Files.write(new File(content, "b.txt").toPath(), "second".getBytes());
        Files.write(new File(content, "c.dat").toPath(), new byte[] {1, 2, 3});
        // Downloads and error reports go through this loader, which uses the test's own cache
        // folder.
        ResourceLoader.gameClient = new ArchiveLoader(null, cache);
        // Both are cleared so the cache-opening tests can see them go from null to opened.
        OptionMenu.diskCache = null;
        ImageSize.dataBuffer = null;
    }

    @AfterEach
    void tearDown() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
        ResourceLoader.gameClient = savedClient;
        OptionMenu.diskCache = savedCache;
        ImageSize.dataBuffer = savedData;
        ParamTable.indexBuffer = savedIndex;
        ClientConstants.context = savedContext;
        ListUtils.contentUrl = savedUrl;
        OptionMenu.loadingText = savedText;
        ClientState.contentCrcs = savedCrcs;
        MiscUtil.outputRate = savedRate;
        ListUtils.audioPriority = savedPriority;
        AudioState.stereo = savedStereo;
        ClientState.loadingPercent = savedPercent;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes before the method returns so
        // the caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in on content and returns its HTTP port. */
    private int contentServer(int jaggrabPort) throws IOException {
        int port = freePort();
        ContentServer server = new ContentServer(content);
        server.start(port, jaggrabPort);
        // Registered so that tearDown stops this server.
        servers.add(server::stop);
        return port;
    }

    /** A server of the test's own: answers body to every request (404 when null) and logs each URI. */
    private int ownServer(byte[] body, List<String> log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            log.add(exchange.getRequestURI().toString());
            // A length of -1 tells HttpServer there is no body, which is what the 404 case sends.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        servers.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    /** An applet host's stub: the code base, and the cache folder as parameter "cachefolder". */
    static AppletStub stub(final URL base, final String cache) {
        return new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return base;
            }

            public URL getCodeBase() {
                return base;
            }

            public String getParameter(String name) {
                // Only cachefolder is answered, and every other parameter is null.
                return "cachefolder".equals(name) ? cache : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        };
    }

    private static URL url(int port, String path) throws IOException {
        return new URL("http://localhost:" + port + "/" + path);
    }

    private static ByteBuffer download(URL url, int size) throws InterruptedException {
        ResourceLoader loader = new ResourceLoader(ResourceLoader.gameClient, url, size);
        // The wait gives up after 30 seconds instead of polling forever.
        long end = System.currentTimeMillis() + 30000;
        // tryConnect returns false while the transfer is still running. Once it returns true,
        // getBuffer gives the bytes, or null on failure.
        while (!loader.tryConnect(-6)) {
            assertTrue(System.currentTimeMillis() < end, "download did not end");
            Thread.sleep(5);
        }
        return loader.getBuffer(-12024);
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // CRC32 yields an unsigned 32-bit value in a long, and the cast keeps its low 32 bits to
        // match the int table.
        return (int) crc.getValue();
    }

    @Test
    void contentCheckFillsCrcsAndOpensDiskCache() throws Exception {
        int port = contentServer(freePort());
        // Here the JAGGRAB side of the content server listens on an arbitrary free port.
        AudioStream.checkContentCrcs(new client(), url(port, ""), -22545);
        assertArrayEquals(expectedCrcs(), ClientState.contentCrcs);
        assertNotNull(OptionMenu.diskCache);
        assertNotNull(ImageSize.dataBuffer);
        assertNotNull(ParamTable.indexBuffer);
        // Opening the disk cache creates both files in the folder set in setUp.
        assertTrue(new File(cache, "cache.dat").isFile() && new File(cache, "cache.idx").isFile());
    }

    private int[] expectedCrcs() throws IOException {
        // The table has twelve entries: the three files, sorted by name, fill the first three and
        // the rest stay 0.
        int[] expected = new int[12];
        File[] files = content.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            expected[i] = crc(Files.readAllBytes(files[i].toPath()));
        }
        return expected;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 600 times, 50 ms apart, which is about 30 seconds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The start: the applet's own thread checks the content against the server and opens the disk cache. */
    @Test
    void clientStartUpChecksContentAndOpensDiskCache() throws Exception {
        // This content server also answers JAGGRAB on port 443.
        int port = contentServer(443);
        // These are reset so the waits below can pass only through the work of this start.
        OptionMenu.diskCache = null;
        ResourceLoader.audioThread = null;
        ClientState.loadingPercent = 0;
        client applet = new client();
        applet.setStub(stub(url(port, ""), cache.getPath()));
        try {
            applet.start();
            // The loading text goes into the failure messages to show how far start-up got.
            assertTrue(waitFor(() -> OptionMenu.diskCache != null), "disk cache not opened: " + OptionMenu.loadingText);
            assertTrue(waitFor(() -> ClientState.loadingPercent == 100), OptionMenu.loadingText);
            assertArrayEquals(expectedCrcs(), ClientState.contentCrcs);
            assertTrue(new File(cache, "cache.dat").isFile());
            assertNotNull(ResourceLoader.audioThread);
        } finally {
            applet.stop();
            // stop must end the audio thread, and the check waits for the static to return to
            // null.
            assertTrue(waitFor(() -> ResourceLoader.audioThread == null), "audio thread not stopped");
        }
    }

    @Test
    void contentCheckRefusesBadCrcAndFailedDownload() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // A 52-byte body with two nonzero bytes, which the check must refuse. Every request
        // receives this same body.
        byte[] bad = new byte[52];
        bad[3] = 1;
        bad[51] = 1;
        URL badCrc = url(ownServer(bad, log), "");
        assertThrows(IOException.class, () -> AudioStream.checkContentCrcs(new client(), badCrc, -22545));
        // The first request made asks for a path starting with /contentcrcs.
        assertTrue(log.get(0).startsWith("/contentcrcs"), log.toString());
        URL missing = url(ownServer(null, log), "");
        assertThrows(IOException.class, () -> AudioStream.checkContentCrcs(new client(), missing, -22545));
        // Neither failure opens the disk cache or the data buffer.
        assertNull(OptionMenu.diskCache);
        assertNull(ImageSize.dataBuffer);
    }

    @Test
    void downloadOverHttp() throws Exception {
        ByteBuffer buffer = download(url(contentServer(freePort()), "a.bin"), file.length);
        assertNotNull(buffer);
        // The buffer holds exactly the file's bytes.
        assertArrayEquals(file, buffer.data);
    }

    @Test
    void downloadFallsBackToJaggrabWhenHttpAnswers404() throws Exception {
        contentServer(443);
        List<String> log = new CopyOnWriteArrayList<>();
        ByteBuffer buffer = download(url(ownServer(null, log), "a.bin"), file.length);
        // HTTP was asked for the file once, and the bytes still arrived by way of the content
        // server's JAGGRAB port.
        assertEquals(Arrays.asList("/a.bin"), log);
        assertNotNull(buffer);
        assertArrayEquals(file, buffer.data);
    }

    @Test
    void downloadFailsWhenBothFailOrTheFileIsShort() throws Exception {
        // The JAGGRAB server resets the connection, so the request cannot be written.
        try (ServerSocket jaggrab = new ServerSocket(443)) {
            CountDownLatch reset = new CountDownLatch(1);
            new Thread(() -> {
                try (Socket socket = jaggrab.accept()) {
                    // A linger time of 0 makes close send a reset instead of a normal shutdown.
                    socket.setSoLinger(true, 0);
                } catch (IOException ex) {
                }
                reset.countDown();
            }).start();
            ResourceLoader loader = new ResourceLoader(ResourceLoader.gameClient,
                    url(ownServer(null, new CopyOnWriteArrayList<>()), "a.bin"), file.length);
            // Keeps polling, waiting up to 50 ms on the latch between attempts.
            while (!loader.tryConnect(-6)) {
                reset.await(50, TimeUnit.MILLISECONDS);
            }
            // Gives the loader time to finish failing before its buffer is read.
            Thread.sleep(200);
            assertNull(loader.getBuffer(-12024));
        }
        // With port 443 now closed and HTTP answering 404, the download fails with null.
        assertNull(download(url(ownServer(null, new CopyOnWriteArrayList<>()), "a.bin"), file.length));
        // Asking for one byte more than the file holds also yields null.
        assertNull(download(url(contentServer(443), "a.bin"), file.length + 1));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void errorReportReachesServerWithFormattedTrace() throws Exception {
        final URL base = url(contentServer(freePort()), "");
        Applet applet = new Applet();
        applet.setStub(stub(base, null));
        ResourceLoader.gameClient.applet = applet;
        Exception ex = new IllegalStateException("bad: a@b&c#d loaded 50% of it 1+1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing stream captures standard output, where the report line is printed.
        System.setOut(new PrintStream(printed, true));
        try {
            OptionMenu.reportError(ex, "pct", false);
            // A null exception reports the label alone.
            OptionMenu.reportError(null, "next", false);
        } finally {
            System.setOut(out);
        }
        // The expected report text is the formatted trace, then a bar, then the label.
        String expected = DataReader.formatStackTrace(-24163, ex) + " | pct";
        // Characters such as @, &, #, % and + appear unencoded in the printed line.
        assertTrue(printed.toString().contains("client error c=0&u=null&v1=0&v2=0&e=" + expected + "\n"), printed.toString());
        assertTrue(printed.toString().contains("client error c=0&u=null&v1=0&v2=0&e=next\n"), printed.toString());
    }

    @Test
    void dummyEventReachesEventQueue() throws Exception {
        BlockingQueue<ActionEvent> events = new ArrayBlockingQueue<>(4);
        Button source = new Button();
        source.addActionListener(events::add);
        // The posted event must come back through the AWT event queue to the button's listener.
        ResourceLoader.postDummyEvent(source, ResourceLoader.gameClient, true);
        // Waits up to 10 seconds for the event to be delivered.
        ActionEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertSame(source, event.getSource());
        assertEquals(ActionEvent.ACTION_PERFORMED, event.getID());
    }

    @Test
    void flushOutputWritesSectorZeroOfDataFile() throws Exception {
        File data = new File(cache, "cache.dat");
        byte[] before = new byte[1040];
        // A full 1040-byte file of 0x55 shows exactly which bytes the flush overwrites.
        Arrays.fill(before, (byte) 0x55);
        Files.write(data.toPath(), before);
        ImageSize.dataBuffer = new RandomAccessBuffer(new FileHandle(data), 5200, 0);
        byte[] bytes = new byte[40];
        new Random(3).nextBytes(bytes);
        // The flush writes from offset 5 of the buffer, so buffer bytes 5 to 28 land at the start
        // of the file.
        MiscUtil.flushOutput(new ByteBuffer(bytes), (byte) -14, 5);
        byte[] after = Files.readAllBytes(data.toPath());
        // The expected file is 24 bytes copied from offset 5 over the first 24, with the remaining
        // 1016 bytes still 0x55.
        System.arraycopy(bytes, 5, before, 0, 24);
        assertArrayEquals(before, after);
    }

    @Test
    void readResourceReadsFileAndKeepsShortRead() throws Exception {
        String path = new File(content, "a.bin").getPath();
        byte[] data = new byte[file.length];
        // Reads the file by its path into a buffer of exactly the file's size.
        ResourceLoader.readResource(data, data.length, false, path);
        assertArrayEquals(file, data);
        byte[] longer = new byte[file.length + 10];
        ResourceLoader.readResource(longer, longer.length, false, path);
        // A buffer 10 bytes longer than the file is filled as far as the file goes and the call
        // returns without throwing. The tail of the buffer is not checked.
        assertArrayEquals(file, Arrays.copyOf(longer, file.length));
    }
}
