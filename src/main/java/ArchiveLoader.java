import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * The client's link to its host: the applet, the event queue, the disk cache's two files, and
 * the downloads, sockets and threads that the client asks for. Each request is answered with a
 * StreamRequest that a thread of its own completes.
 */
final class ArchiveLoader {

    Applet applet;
    EventQueue eventQueue;
    FileHandle dataFile;
    FileHandle indexFile;

    static int version1;
    static int version2;

    /**
     * Call counters: each method below adds one per call, even when the call then fails.
     */
    static int urlCount;
    static int socketCount;
    static int threadCount;
    static int replaceCount;

    private Renderer renderer;

    /**
     * Opens the cache's data and index files in folder. Where they cannot be opened both stay null
     * and the client runs without a disk cache.
     */
    ArchiveLoader(Applet applet, File folder) {
        this.applet = applet;
        try {
            // getSystemEventQueue can throw where a security manager forbids it, and the client
            // then runs with a null eventQueue.
            eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        } catch (Throwable throwable) {
            eventQueue = null;
        }
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the files
            // throws and the cache is dropped.
            folder.mkdirs();
            dataFile = new FileHandle(new File(folder, "cache.dat"));
            indexFile = new FileHandle(new File(folder, "cache.idx"));
        } catch (IOException ex) {
            // Both are cleared together, so a null in either one means the client has no disk
            // cache.
            dataFile = null;
            indexFile = null;
        }
    }

    /**
     * Result: a DataInputStream of url.
     */
    final StreamRequest openUrl(final URL url, int guard) {
        try {
            urlCount++;
            return request(url, null, 0);
        } catch (RuntimeException ex) {
            // The message names the method and its arguments, with object arguments shown only as
            // null or {...}.
            throw WrappedException.wrap(ex, "ArchiveLoader.openUrl(" + (url != null ? "{...}" : "null") + ',' + guard + ')');
        }
    }

    /**
     * Result: the Socket connected to host and port.
     */
    final StreamRequest openSocket(String host, int port, int guard) {
        try {
            socketCount++;
            return request(null, host, port);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ArchiveLoader.openSocket(" + (host != null ? "{...}" : "null") + ',' + port + ',' + guard + ')');
        }
    }

    /**
     * Result: the started daemon thread that runs runnable.
     */
    final StreamRequest startThread(int priority, byte guard, Runnable runnable) {
        try {
            threadCount++;
            StreamRequest request = new StreamRequest();
            try {
                // If creating or starting the thread throws, status becomes 2 and result is left
                // unset.
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                thread.setPriority(priority);
                thread.start();
                request.result = thread;
                request.status = 1;
            } catch (Exception ex) {
                request.status = 2;
            }
            return request;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ArchiveLoader.startThread(" + priority + ',' + guard + ',' + (runnable != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Opens url, or host and port when url is null, on a daemon thread and returns at once. The
     * thread sets status to 1 with result, or to 2 on any exception. Being a daemon, it never
     * keeps the JVM alive.
     */
    private final StreamRequest request(final URL url, final String host, final int port) {
        final StreamRequest request = new StreamRequest();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (url != null) {
                        request.result = new DataInputStream(url.openStream());
                    } else {
                        request.result = new Socket(host, port);
                    }
                    request.status = 1;
                } catch (Exception ex) {
                    request.status = 2;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return request;
    }

    /**
     * The sound device. Every caller gets the same one.
     */
    final Renderer getRenderer(byte guard) {
        try {
            // Any guard other than 47 returns null and creates nothing.
            if (guard != 47) {
                return null;
            }
            if (renderer == null) {
                renderer = new SoundDevice();
            }
            return renderer;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ArchiveLoader.getRenderer(" + guard + ')');
        }
    }

    /**
     * Replaces every occurrence of from in text with to.
     */
    static final String replaceAll(String text, String from, String to, int guard) {
        try {
            replaceCount++;
            StringBuffer result = new StringBuffer();
            int start = 0;
            // Matches never overlap, because the search resumes after each match.
            // replaceAll("a-b-c", "-", "+") gives "a+b+c", and "aaa" with "aa" replaced by "b"
            // gives "ba".
            for (int index = text.indexOf(from); index != -1; index = text.indexOf(from, start)) {
                result.append(text, start, index).append(to);
                start = index + from.length();
            }
            return result.append(text.substring(start)).toString();
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ArchiveLoader.replaceAll(" + (text != null ? "{...}" : "null") + ',' + (from != null ? "{...}" : "null") + ',' + (to != null ? "{...}" : "null") + ',' + guard + ')');
        }
    }
}
