/*
 * Formats a throwable as a single line and reads big-endian 32-bit ints. formatStackTrace unwraps
 * a WrappedException, puts its detail in front, then appends each stack frame's method name and
 * line suffix, and ends with "| " and the trace's first line. The static block fills charTable
 * with codes 0..255 mapped to the chars of the same value.
 */
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

final class DataReader {

    /**
     * For example, a frame "\tat Foo.bar(Foo.java:12)" gives "Foo.bar:12", and the result looks
     * like "detail | Foo.bar:12 Baz.qux:7 | java.lang.Exception: msg".
     */
    static final String formatStackTrace(int guard, Throwable exception) throws IOException {
        int flowFlag = client.flowFlag;
        try {
            traceCount++;
            String prefix = "";
            if(exception instanceof WrappedException) {
                final WrappedException source = (WrappedException) exception;
                exception = source.cause;
                prefix = new StringBuffer(String.valueOf(source.detail)).append(" | ").toString();
                if(flowFlag != 0) {
                    prefix = "";
                }
            }
            final StringWriter buffer = new StringWriter();
            final PrintWriter out = new PrintWriter(buffer);
            exception.printStackTrace(out);
            // Any guard other than -24163 calls readInt with flag false, which returns -46 without
            // touching data.
            if(guard != -24163) {
                readInt(false, null, -27);
            }
            out.close();
            final String trace = buffer.toString();
            final BufferedReader reader = new BufferedReader(new StringReader(trace));
            String firstLine = reader.readLine();
            // one entry per frame: the method name plus the ":line" suffix when present
            do {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                final int paren = line.indexOf('(');
                final int close = line.indexOf(')', paren + 1);
                String beforeParen;
                // ~paren == 0 means paren == -1, so a line with no parenthesis is used whole.
                if(~paren == 0) {
                    beforeParen = line;
                    if(flowFlag != 0) {
                        beforeParen = line.substring(0, paren);
                    }
                } else {
                    beforeParen = line.substring(0, paren);
                }
                final String beforeParenTrimmed = beforeParen.trim();
                // lastIndexOf(' ') - -1 is the index after the last space. With no space it is 0,
                // so the whole string is kept.
                final String methodField = beforeParenTrimmed.substring(beforeParenTrimmed.lastIndexOf(' ') - -1);
                String part = methodField.substring(1 + methodField.lastIndexOf('\t'));
                String entry = new StringBuffer(String.valueOf(prefix)).append(part).toString();
                if(paren != -1 && ~close != 0) {
                    final int lineNumberSeparator = line.indexOf(".java:", paren);
                    // ~x <= -1 means x >= 0. The substring starts at the ':' after ".java" and
                    // ends before ')', which gives ":12".
                    if(~lineNumberSeparator <= -1) {
                        part = line.substring(lineNumberSeparator + 5, close);
                        entry = new StringBuffer(String.valueOf(entry)).append(part).toString();
                    }
                }
                // Each finished entry becomes the prefix for the next, with a space between
                // frames.
                prefix = new StringBuffer(String.valueOf(entry)).append(' ').toString();
            } while(flowFlag == 0);
            return new StringBuffer(String.valueOf(prefix)).append("| ").append(firstLine).toString();
        } catch(RuntimeException exception1) {
            throw exception1;
        }
    }

    /**
     * The shift counts are taken mod 32, giving 24, 16 and 8, so the bytes 01 02 03 04 give
     * 0x01020304. With flag false it returns -46 without reading data.
     */
    static final int readInt(boolean flag, byte[] data, int index) {
        try {
            if(!flag) {
                return -46;
            }
            callCount++;
            return (~0xffffff & data[index] << -56856360) + ((data[index + 1] << -597660624 & 0xff0000) + (((0xff & data[index + 2]) << 878021192) - -(data[3 + index] & 0xff)));
        } catch(RuntimeException exception) {
            throw WrappedException.wrap(exception, new StringBuffer("qa.A(").append(flag).append(',').append(data != null ? "{...}" : "null").append(',').append(index).append(')').toString());
        }
    }

    static int callCount;
    static String cache[] = new String[5000];
    private static char charTable[];
    static int traceCount;
    static int buffer[];
    static int state;
    static int table[];
    static int index;
    static ColorModel colorModel;

    static {
        charTable = new char[256];
        // ~i > -257 means i < 256. Each later entry sets a punctuation code to its own character,
        // so the table stays an identity map.
        for(int i = 0; ~i > -257; i++)
            charTable[i] = (char)i;

        charTable[46] = '.';
        charTable[59] = ';';
        charTable[45] = '-';
        charTable[47] = '/';
        charTable[124] = '|';
        charTable[34] = '"';
        charTable[43] = '+';
        charTable[44] = ',';
        charTable[33] = '!';
        charTable[92] = '\\';
        charTable[42] = '*';
        charTable[61] = '=';
        state = 0;
    }
}
