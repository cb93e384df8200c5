/*
 * Fetches a resource of fixed size through a state machine that a caller drives by polling
 * tryConnect until it returns true. A false result means a request is still pending, or an attempt
 * has just started or failed. A failed URL request, stream open or read moves state from the URL
 * attempt to the socket attempt and then to failure, while run sets 3 once the buffer holds
 * exactly its size. finalize runs after each ending attempt and nulls the stream, socket, input
 * and thread request, so the next attempt opens fresh ones. postDummyEvent and readResource use no
 * instance state.
 */
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/*
 * Downloads a resource into a buffer on a background thread, first over a URL stream
 * and, if that fails, over a JAGGRAB socket; readResource reads one from a local file.
 */
final class ResourceLoader implements Runnable {

    /**
     * getBufferCount, finalizeCount, tryConnectCount, runCount, pollCount and loadCount go up by
     * one on each call of getBuffer, finalize, tryConnect, run, postDummyEvent and readResource
     * respectively.
     */
    static int getBufferCount;

    static int resetCount;

    static int finalizeCount;

    static int pollCount;

    static int tryConnectCount;

    static int initCount = 0;

    static int pendingCount;

    static int presetValue = 114;

    static int[] offsets;

    static int[] sizes;

    static Node cachedNode;

    static int runCount;

    static ArchiveLoader gameClient;

    // 0 = URL stream, 1 = socket, 2 = failed, 3 = done
    private int state;

    /**
     * The request for the reader thread; while it is non-null, tryConnect does not ask for another
     * thread in this attempt.
     */
    private StreamRequest threadStream;

    private DataInputStream input;

    private StreamRequest socketStream;

    /**
     * Sized once in the constructor; run fills it to its full length.
     */
    private ByteBuffer buffer;

    private ArchiveLoader loader;

    static AudioState audioThread;

    private URL url;

    private StreamRequest urlStream;

    static {
        pendingCount = 0;
    }

    /**
     * Closes the current attempt's URL stream, socket and input, ignoring close errors, and nulls
     * each reference so that tryConnect opens new ones. It is called from synchronized code in run
     * and tryConnect, and as an override of Object.finalize it may also run during garbage
     * collection.
     */
    protected final void finalize() {
        try {
            finalizeCount++;
            if (urlStream != null) {
                if (urlStream.result != null) {
                    try {
                        ((DataInputStream) urlStream.result).close();
                    } catch (Exception exception) {
                    }
                }
                urlStream = null;
            }
            if (socketStream != null) {
                if (socketStream.result != null) {
                    try {
                        ((Socket) socketStream.result).close();
                    } catch (Exception exception) {
                    }
                }
                socketStream = null;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception exception) {
                }
                input = null;
            }
            threadStream = null;
        } catch (RuntimeException exception) {
            throw WrappedException.wrap(exception,
                    "k.finalize(" + ')');
        }
    }

    public final void run() {
        try {
            runCount++;
            try {
                // Reads until the buffer is full; a negative count means the stream has ended.
                while (buffer.position < buffer.data.length) {
                    int count = input.read(buffer.data, buffer.position,
                            buffer.data.length - buffer.position);
                    if (count < 0) {
                        break;
                    }
                    buffer.position += count;
                }
                // A stream that ends early throws here, so the catch below handles it like any
                // other failure.
                if (buffer.data.length != buffer.position) {
                    throw new Exception(
                            "HG1: " + buffer.data.length + " " + url);
                }
                // Locking on this object makes finalize and the state change visible together to
                // tryConnect, which is synchronized on the same object.
                synchronized (this) {
                    finalize();
                    state = 3;
                }
            } catch (Exception exception) {
                synchronized (this) {
                    finalize();
                    // A failure moves state 0 to 1 (retry over the socket) or 1 to 2 (failed).
                    // finalize has already nulled input and threadStream, so the next tryConnect
                    // reconnects.
                    state++;
                }
            }
        } catch (RuntimeException exception) {
            throw WrappedException.wrap(exception,
                    "k.run(" + ')');
        }
    }

    ResourceLoader(ArchiveLoader archive, URL url, int size) {
        try {
            this.loader = archive;
            this.url = url;
            buffer = new ByteBuffer(size);
        } catch (RuntimeException exception) {
            // A RuntimeException is rethrown wrapped with a method tag; object arguments appear
            // only as {...} or null.
            throw WrappedException.wrap(exception,
                    "k.<init>(" + (archive != null ? "{...}" : "null")
                            + ',' + (url != null ? "{...}" : "null") + ',' + size
                            + ')');
        }
    }

    /**
     * Returns true only once state is 2 or 3, so the caller stops polling on either failure or
     * success. A request status of 0 returns false so the caller waits, and any status other than
     * 0 or 1 drops that request and moves on to the next state.
     */
    final synchronized boolean tryConnect(int guard) {
        try {
            tryConnectCount++;
            if (state >= 2) {
                return true;
            }
            if (state == 0) {
                if (urlStream == null) {
                    urlStream = loader.openUrl(url, 5);
                }
                if (urlStream.status == 0) {
                    return false;
                }
                if (1 != urlStream.status) {
                    urlStream = null;
                    state++;
                    return false;
                }
            }
            if (state == 1) {
                if (socketStream == null) {
                    socketStream = loader.openSocket(url.getHost(), 443, 104);
                }
                if (socketStream.status == 0) {
                    return false;
                }
                if (1 != socketStream.status) {
                    socketStream = null;
                    state++;
                    return false;
                }
            }
            if (guard >= -5) {
                run();
            }
            if (input == null) {
                try {
                    if (state == 0) {
                        input = (DataInputStream) urlStream.result;
                    }
                    if (state == 1) {
                        Socket s = (Socket) socketStream.result;
                        // Blocking reads on the socket give up after 10000 ms, and run then sees
                        // the timeout as a failure.
                        s.setSoTimeout(10000);
                        OutputStream os = s.getOutputStream();
                        // The request is the byte 17 followed by the JAGGRAB line, which carries
                        // the URL's file part and ends in a blank line, encoded one byte per
                        // character.
                        os.write(17);
                        String request = "JAGGRAB " + url.getFile() + "\n\n";
                        byte[] requestBytes = new byte[request.length()];
                        TextWidget.encodeCp1252(request.length(), (byte) 103, 0, 0, request, requestBytes);
                        os.write(requestBytes);
                        input = new DataInputStream(s.getInputStream());
                    }
                    // The position resets to 0 so that a socket retry overwrites any bytes the URL
                    // attempt had read.
                    buffer.position = 0;
                } catch (IOException exception) {
                    finalize();
                    state++;
                    return false;
                }
            }
            // The reader thread is started once per attempt. finalize clears threadStream, so a
            // socket retry starts a new thread.
            if (threadStream == null) {
                threadStream = loader.startThread(5, (byte) -80, this);
            }
            // A started thread still returns false here; its completion appears later as state 3,
            // which makes the next call return true.
            if (threadStream.status == 0) {
                return false;
            }
            if (threadStream.status != 1) {
                finalize();
                state++;
            }
            return false;
        } catch (RuntimeException exception) {
            throw WrappedException.wrap(exception,
                    "k.A(" + guard + ')');
        }
    }

    final ByteBuffer getBuffer(int guard) {
        try {
            getBufferCount++;
            if (guard != -12024) {
                url = null;
            }
            // Before run has finished successfully, or after a failure, this returns null.
            if (state == 3) {
                return buffer;
            }
            return null;
        } catch (RuntimeException exception) {
            throw WrappedException.wrap(exception, "k.B(" + guard
                    + ')');
        }
    }

    // Waits briefly for the event queue to drain, then posts a dummy action event for the source.
    static final void postDummyEvent(Object source,
                                     ArchiveLoader archive, boolean guard) {
        try {
            pollCount++;
            if (!guard) {
                postDummyEvent(null, null, false);
            }
            // Without an event queue, nothing is waited for or posted.
            if (archive.eventQueue == null) {
                return;
            }
            int i = 0;
            // Polls at most 50 times, sleeping through Crc32.sleep between polls, while the queue
            // still holds an event.
            while (i < 50 && archive.eventQueue.peekEvent() != null) {
                Crc32.sleep((byte) 125, 1L);
                i++;
            }
            if (null != source) {
                // A null source posts nothing.
                archive.eventQueue.postEvent(
                        new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "dummy"));
            }
        } catch (RuntimeException exception) {
            throw WrappedException.wrap(exception,
                    "k.C(" + (source != null ? "{...}" : "null")
                            + ',' + (archive != null ? "{...}" : "null") + ','
                            + guard + ')');
        }
    }

    static int key = 114;

    static String[] resourceNames = new String[200];

    static int loadCount;

    static int errorCount;

    /**
     * Reads length bytes from the stream opened for path into resourceData, starting at index 0;
     * setting skipRead reads nothing. If the stream is shorter than length, the EOFException is
     * swallowed and the rest of the array keeps its old contents, and the finally block closes the
     * stream.
     */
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
