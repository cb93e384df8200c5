/*
 * Runs the client as an applet or, through main, in a desktop window; main builds the frame and
 * stub, then calls init and start as a browser would. start spawns a thread whose run sets up the
 * loader and fonts, checks content CRCs, and sets up audio with a mixer. The thread then repaints
 * every 50 ms until stop sets closed. paint draws the current loading text and percent, so
 * progress and errors stay visible while that loop runs.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet. main does the applet host's part: a frame that holds the applet, and a stub whose
 * code base is the content server (args[0]) and whose cache folder is args[1].
 */
public final class client extends Applet implements Runnable {

    static int flowFlag = 0;
    static int controlFlag = 0;

    static int sleepCount;

    TextWidget widget;
    AudioStream stream;
    /**
     * Volatile because stop sets it on the AWT thread while run's loop reads it on its own thread.
     */
    private volatile boolean closed = false;

    /**
     * Masks to 0..255, so (byte) -1 gives 255.
     */
    static final int toUnsignedByte(byte value, int guard) {
        return value & 0xff;
    }

    /**
     * An interrupt only cuts the sleep short; it is swallowed, not passed on.
     */
    static final void sleep(int guard, long millis) {
        try {
            sleepCount++;
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            /* empty */
        }
    }

    /**
     * Each start clears closed and launches a fresh run thread.
     */
    public final void start() {
        closed = false;
        new Thread(this).start();
    }

    public final void stop() {
        closed = true;
    }

    public final void run() {
        try {
            // Built first from the cachefolder parameter, because createStream below is handed
            // this same loader.
            ResourceLoader.gameClient = new ArchiveLoader(this, new File(getParameter("cachefolder")));
            IsaacRandom.loadFont(0, (byte) 0, "h11p", this);
            IsaacRandom.loadFont(1, (byte) 0, "h12p", this);
            IsaacRandom.loadFont(2, (byte) 0, "h12b", this);
            widget = new TextWidget(765, 503, 0, this);
            widget.owner = this;
            ClientState.showLoadingProgress(0, 62, "Starting up");
            AudioStream.checkContentCrcs(this, getCodeBase(), -22545);
            IsaacRandom.configureAudio(5, 0, true, 22050);
            stream = SoundMixer.createStream(ResourceLoader.gameClient, this, 0, true, 0);
            stream.setHead(0, new AudioMixer());
            ClientState.showLoadingProgress(100, 62, "Loaded content");
        } catch (Throwable throwable) {
            // Any failure, Errors included, is reported and shown as the loading text. The repaint
            // loop below still runs, so the message stays on screen.
            OptionMenu.reportError(throwable, "client.run", false);
            OptionMenu.loadingText = "Error - " + throwable;
        }
        while (!closed) {
            repaint();
            sleep(0, 50L);
        }
        // stream stays null when setup failed before createStream.
        if (stream != null) {
            stream.close((byte) -123);
        }
    }

    /**
     * Paints directly, skipping AWT's default clearing of the background before each paint.
     */
    public final void update(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Draws the loading text and its percent.
     */
    public final void paint(Graphics graphics) {
        if (widget == null) {
            return;
        }
        widget.fillBox(0, widget.width, 0, widget.height, 0, -81, 256);
        String text = OptionMenu.loadingText + " - " + ClientState.loadingPercent + "%";
        int textWidth = widget.getTextWidth(2, -30938, text);
        // The box is textWidth + 16 wide from 375 - textWidth / 2, which centres it on 383, and
        // the text starts 8 in. For a width of 100 the box covers 325 to 441 and the text starts
        // at 333.
        widget.fillBox(375 - textWidth / 2, textWidth + 16, 235, 34, 0x8c1111, -81, 256);
        widget.drawString(0xffffff, text, 2, true, 383 - textWidth / 2, 258);
        widget.draw(graphics, 0, 0);
    }

    /**
     * The four draws below stand in for the game's entity renderer, which these files do not
     * hold: each fills a box of the width, height and colour it is given.
     */
    final void drawGroundItem(int flags, int width, int y, int x, int height, int type, int color) {
        widget.fillBox(x, width, y, height, color, -81, 256);
    }

    final void drawPlayer(int id, int flags, int y, int width, boolean flag, int height, int type, int color) {
        widget.fillBox(0, width, y, height, color, -81, 256);
    }

    final void drawNpc(int id, int guard, int width, int y, int type, int height, int flags, int color) {
        widget.fillBox(0, width, y, height, color, -81, 256);
    }

    final void drawTeleportBubble(int height, int width, int y, int x, int type, int flags, int color) {
        widget.fillBox(x, width, y, height, color, -81, 256);
    }

    public static void main(String[] args) throws MalformedURLException {
        // The first argument is the code base URL and the second the cache folder, each with a
        // fixed default.
        final URL codeBase = new URL(args.length > 0 ? args[0] : "http://localhost:8080/");
        final String cacheFolder = args.length > 1 ? args[1] : "cache";
        final client applet = new client();
        final Frame frame = new Frame("client");
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            // Only cachefolder has a value; every other parameter reads as null.
            public String getParameter(String name) {
                return "cachefolder".equals(name) ? cacheFolder : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
                frame.setSize(width, height);
            }
        });
        applet.setPreferredSize(new Dimension(765, 503));
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            // Stopping first ends run's loop, which then closes the audio stream before the frame
            // goes.
            public void windowClosing(WindowEvent event) {
                applet.stop();
                frame.dispose();
            }
        });
        frame.pack();
        frame.setVisible(true);
        // Calls init then start, the order an applet host uses.
        applet.init();
        applet.start();
    }
}
