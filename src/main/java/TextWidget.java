/*
 * Routes a widget's type code to a drawing call, and encodes a range of a String into bytes.
 * drawWidget chooses the call by the range that type falls in and passes type minus the base of
 * that range; unless x is 7, it then draws once more with fixed arguments. encodeCp1252 writes the
 * characters of value from start up to end into bytes from offset, one byte per character,
 * following the Windows-1252 code page when client.flowFlag is 0, and returns end - start. Both
 * methods count their calls in static fields and rethrow a RuntimeException wrapped in
 * WrappedException with their arguments.
 */
import java.awt.Component;

final class TextWidget extends QuickSort {

    /**
     * Receives every drawWidget call except drawSprite, which goes to the QuickSort superclass.
     */
    client owner;
    static String[] labelCache;
    static int encodeCount;
    static int drawCount;

    /**
     * With client.flowFlag 0, one call runs. Type 50000 and above goes to drawTeleportBubble with
     * type - 50000; 40000..49999 goes to drawGroundItem with type - 40000; 20000..39999 goes to
     * drawNpc with type - 20000; 5000..19999 goes to drawPlayer with type - 5000; below 5000 goes
     * to drawSprite with type unchanged. For example, type 45012 reaches drawGroundItem as 5012.
     */
    final void drawWidget(int x, int y, int color, int type, int width, int height, int flags, int id) {
        int flowFlag = client.flowFlag;
        try {
            draw: {
                if (type < 50000) {
                    // ~type <= -40001 means type >= 40000.
                    if (~type <= -40001) {
                        // Each call gets x shifted by a different amount: x - 72 here, x - 9 for
                        // the bubble and x - 7 for the sprite. drawPlayer and drawNpc get no x at
                        // all.
                        owner.drawGroundItem(flags, width, y, x - 72, height, type - 40000, color);
                        if (flowFlag == 0)
                            break draw;
                    }
                    if (type < 20000) {
                        if (type >= 5000) {
                            owner.drawPlayer(id, flags, y, width, false, height, -5000 + type, color);
                            if (flowFlag == 0)
                                break draw;
                        }
                        super.drawSprite(width, type, x - 7, flags, height, color);
                        if (flowFlag == 0)
                            break draw;
                    }
                    // With flowFlag 0, only types 20000..39999 get here. For types below 50000
                    // under any other flowFlag, the earlier breaks are skipped, so the earlier
                    // calls run first and this call and the bubble call follow.
                    owner.drawNpc(id, 35, width, y, -20000 + type, height, flags, color);
                    if (flowFlag != 0)
                        owner.drawTeleportBubble(height, width, y, x - 9, type - 50000, flags, color);
                } else
                    owner.drawTeleportBubble(height, width, y, x - 9, type - 50000, flags, color);
            }
            drawCount++;
            // The repeat call below passes x 7, so it stops at this check instead of recursing
            // again. Its type of -48 sends it to drawSprite with x - 7 = 0, so drawCount rises
            // twice per outer call.
            if (x == 7)
                return;
            drawWidget(7, -81, -29, -48, -55, -69, 116, 14);
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("h.B(")).append(x).append(',').append(y).append(',').append(color).append(',').append(type).append(',').append(width).append(',').append(height).append(',').append(flags).append(',').append(id).append(')').toString());
        }
    }

    TextWidget(int width, int height, int depth, Component component) {
        super(width, height, depth, component);
    }

    /**
     * Returns end - start, the number of bytes written. For example, with start 2 and end 5,
     * characters 2..4 of value go to bytes[offset] through bytes[offset + 2] and 3 is returned.
     * bytes needs room for offset + end - start entries.
     */
    static final int encodeCp1252(int end, byte guard, int start, int offset, String value, byte[] bytes) {
        int flowFlag = client.flowFlag;
        try {
            encodeCount++;
            // Any guard other than 103 sets pendingSource to null.
            if (guard != 103)
                pendingSource = null;
            int length = -start + end;
            int index = 0;
            boolean checkEnd = !(flowFlag != 0);
            for (;;) {
                if (checkEnd) {
                    // ~length >= ~index means length <= index. With flowFlag 0, end <= start
                    // therefore returns end - start before reading any character.
                    if (~length >= ~index)
                        return length;
                    checkEnd = false;
                    continue;
                }
                char character = value.charAt(index + start);
                encode: {
                    // The first test is character <= 0 || character >= 128, and the second is
                    // character < 160 || character > 255. So 1..127 and 160..255 take the else
                    // branch and are stored as (byte) character; for example, U+00E9 (233) becomes
                    // -23. Character 0 and 128..159 come in here and, matching nothing, become 63.
                    if ((~character >= -1 || ~character <= -129) && (~character > -161 || character > '\u00ff')) {
                        // ~character == -8365 means character == 8364 (U+20AC), which is stored as
                        // -128, that is 0x80. Every ~ test below works the same way, since ~c
                        // equals -c - 1.
                        if (~character == -8365) {
                            bytes[offset + index] = -128;
                            if (flowFlag == 0)
                                break encode;
                        }
                        // The != tests turn the usual shape around. A character equal to the
                        // tested one skips the whole nested block and lands on the assignment
                        // after its closing brace, so U+201A is stored as -126 at the bottom. Each
                        // break encode stops at the first match; with a non-zero client.flowFlag,
                        // the breaks are skipped and the final write, (byte) character, wins.
                        if (character != '\u201a') {
                            if (character == '\u0192') {
                                bytes[index + offset] = -125;
                                if (flowFlag == 0)
                                    break encode;
                            }
                            // 8222 is U+201E, which is stored as -124.
                            if (~character == -8223) {
                                bytes[index + offset] = -124;
                                if (flowFlag == 0)
                                    break encode;
                            }
                            if (character == '\u2026') {
                                bytes[offset - -index] = -123;
                                if (flowFlag == 0)
                                    break encode;
                            }
                            if (character != '\u2020') {
                                if (character == '\u2021') {
                                    bytes[index + offset] = -121;
                                    if (flowFlag == 0)
                                        break encode;
                                }
                                if (character != '\u02c6') {
                                    // ~character != -8241 singles out 8240 (U+2030), which drops
                                    // to the -119 assignment further down.
                                    if (~character != -8241) {
                                        if (character == '\u0160') {
                                            bytes[offset + index] = -118;
                                            if (flowFlag == 0)
                                                break encode;
                                        }
                                        if (character != '\u2039') {
                                            if (~character != -339) {
                                                if (character == '\u017d') {
                                                    bytes[offset + index] = -114;
                                                    if (flowFlag == 0)
                                                        break encode;
                                                }
                                                // 8216 (U+2018) drops to -111 and, on the next line,
                                                // 8217 (U+2019) drops to -110.
                                                if (~character != -8217) {
                                                    if (~character != -8218) {
                                                        if (~character == -8221) {
                                                            bytes[offset - -index] = -109;
                                                            if (flowFlag == 0)
                                                                break encode;
                                                        }
                                                        if (character == '\u201d') {
                                                            bytes[offset + index] = -108;
                                                            if (flowFlag == 0)
                                                                break encode;
                                                        }
                                                        if (character == '\u2022') {
                                                            bytes[offset - -index] = -107;
                                                            if (flowFlag == 0)
                                                                break encode;
                                                        }
                                                        // 8211 is U+2013, which is stored as -106.
                                                        if (~character == -8212) {
                                                            bytes[offset - -index] = -106;
                                                            if (flowFlag == 0)
                                                                break encode;
                                                        }
                                                        if (character != '\u2014') {
                                                            if (character == '\u02dc') {
                                                                bytes[index + offset] = -104;
                                                                if (flowFlag == 0)
                                                                    break encode;
                                                            }
                                                            if (character != '\u2122') {
                                                                if (character == '\u0161') {
                                                                    bytes[index + offset] = -102;
                                                                    if (flowFlag == 0)
                                                                        break encode;
                                                                }
                                                                if (character != '\u203a') {
                                                                    if (character == '\u0153') {
                                                                        bytes[index + offset] = -100;
                                                                        if (flowFlag == 0)
                                                                            break encode;
                                                                    }
                                                                    if (character == '\u017e') {
                                                                        bytes[offset - -index] = -98;
                                                                        if (flowFlag == 0)
                                                                            break encode;
                                                                    }
                                                                    // 376 is U+0178, which is stored as -97.
                                                                    if (~character == -377) {
                                                                        bytes[offset - -index] = -97;
                                                                        if (flowFlag == 0)
                                                                            break encode;
                                                                    }
                                                                    // Any character still unmatched ends here as 63, the
                                                                    // code for '?'; for example, U+4E00 becomes 63.
                                                                    bytes[index + offset] = 63;
                                                                    if (flowFlag == 0)
                                                                        break encode;
                                                                }
                                                                bytes[offset - -index] = -101;
                                                                if (flowFlag == 0)
                                                                    break encode;
                                                            }
                                                            bytes[index + offset] = -103;
                                                            if (flowFlag == 0)
                                                                break encode;
                                                        }
                                                        bytes[index + offset] = -105;
                                                        if (flowFlag == 0)
                                                            break encode;
                                                    }
                                                    bytes[index + offset] = -110;
                                                    if (flowFlag == 0)
                                                        break encode;
                                                }
                                                bytes[index + offset] = -111;
                                                if (flowFlag == 0)
                                                    break encode;
                                            }
                                            bytes[offset + index] = -116;
                                            if (flowFlag == 0)
                                                break encode;
                                        }
                                        bytes[offset - -index] = -117;
                                        if (flowFlag == 0)
                                            break encode;
                                    }
                                    bytes[index + offset] = -119;
                                    if (flowFlag == 0)
                                        break encode;
                                }
                                bytes[index + offset] = -120;
                                if (flowFlag == 0)
                                    break encode;
                            }
                            bytes[index + offset] = -122;
                            if (flowFlag == 0)
                                break encode;
                        }
                        bytes[offset - -index] = -126;
                        if (flowFlag != 0)
                            bytes[index + offset] = (byte) character;
                    } else
                        bytes[index + offset] = (byte) character;
                }
                index++;
                checkEnd = true;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("h.A(")).append(end).append(',').append(guard).append(',').append(start).append(',').append(offset).append(',').append(value != null ? "{...}" : "null").append(',').append(bytes != null ? "{...}" : "null").append(')').toString());
        }
    }

    static String[] offerPrompts = {"Enter number of items to offer and press enter"};
    /**
     * encodeCp1252 sets this to null whenever its guard is not 103.
     */
    static String[] pendingSource;
}
