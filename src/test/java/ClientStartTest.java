import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {

    @TempDir
    File dir;
    private final ArchiveLoader savedClient = ResourceLoader2.gameClient;
    private final CacheFile savedOwner = OptionMenu.sharedOwner;
    private final RandomAccessBuffer savedData = ImageSize.dataBuffer;
    private final RandomAccessBuffer savedIndex = ParamTable.cache;
    private final client savedContext = ClientConstants.context;
    private final URL savedUrl = ListUtils.contentUrl;
    private final String savedText = OptionMenu.baseText;
    private final int[] savedCrcs = ClientState.contentCrcs.clone();
    private final int savedRate = MiscUtil.sendCalls;
    private final int savedPriority = ListUtils.index;
    private final boolean savedStereo = AudioState.voiceFlag;
    private final int savedPercent = ClientState.loadingPercent;

    @AfterEach
    void tearDown() {
        ResourceLoader2.gameClient = savedClient;
        OptionMenu.sharedOwner = savedOwner;
        ImageSize.dataBuffer = savedData;
        ParamTable.cache = savedIndex;
        ClientConstants.context = savedContext;
        ListUtils.contentUrl = savedUrl;
        OptionMenu.baseText = savedText;
        ClientState.contentCrcs = savedCrcs;
        MiscUtil.sendCalls = savedRate;
        ListUtils.index = savedPriority;
        AudioState.voiceFlag = savedStereo;
        ClientState.loadingPercent = savedPercent;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    void startUpChecksContentAndOpensDiskCache() throws Exception {
        File content = new File(dir, "content");
        content.mkdirs();
        byte[] data = "content file".getBytes();
        Files.write(new File(content, "a").toPath(), data);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ContentServer server = new ContentServer(content);
        server.start(port, 443);
        final URL base = new URL("http://localhost:" + port + "/");
        final String cache = new File(dir, "cache").getPath();
        OptionMenu.sharedOwner = null;
        ResourceLoader2.sharedQueue = null;
        ClientState.loadingPercent = 0;
        client applet = new client();
        applet.setStub(new AppletStub() {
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
                return "cachefolder".equals(name) ? cache : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        try {
            applet.start();
            assertTrue(waitFor(() -> OptionMenu.sharedOwner != null), "disk cache not opened: " + OptionMenu.baseText);
            assertTrue(waitFor(() -> ClientState.loadingPercent == 100), OptionMenu.baseText);
            CRC32 crc = new CRC32();
            crc.update(data);
            int[] expected = new int[12];
            expected[0] = (int) crc.getValue();
            assertArrayEquals(expected, ClientState.contentCrcs);
            assertTrue(new File(cache, "cache.dat").isFile());
            assertNotNull(ResourceLoader2.sharedQueue);
        } finally {
            applet.stop();
            server.stop();
            assertTrue(waitFor(() -> ResourceLoader2.sharedQueue == null), "audio thread not stopped");
        }
    }
}
