/*
 * Static helpers: name hashing, pixel blending, data writes and textured scanline drawing.
 */
final class MiscUtil {

	static int drawCalls;

	static String[] stringCache = new String[100];

	static int[] intTable;

	static int hashCalls;

	static int channelCount;

	static int outputRate;

	static int flushCalls;

	static int transformCalls;

	/**
	 * Set to 97 by drawTexturedScanlines when its flag is false; nothing shown here clears it.
	 */
	static int scanlineMarker;

	/**
	 * Cleared by flushOutput whenever its guard isn't -14.
	 */
	static byte[] keyBytes;

	// Packs up to 12 lowercase letters, digits and spaces into a base-37 value.
	static final long hashName(byte guard, String name) {
		try {
			hashCalls++;

			String cleaned = "";
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				// ~c <= -98 means c >= 97, so this branch keeps 'a'..'z'; uppercase is lowered by
				// adding 32, digits pass through (~c >= -58 means c <= 57), and every other
				// character becomes a space.
				if (~c <= -98 && c <= 'z') {
					cleaned = new StringBuffer(String.valueOf(cleaned)).append(c).toString();
				} else if (c >= 'A' && c <= 'Z') {
					cleaned = new StringBuffer(String.valueOf(cleaned)).append((char) (c + 97 - 65)).toString();
				} else if (c >= '0' && ~c >= -58) {
					cleaned = new StringBuffer(String.valueOf(cleaned)).append(c).toString();
				} else {
					cleaned = new StringBuffer(String.valueOf(cleaned)).append(' ').toString();
				}
			}

			// Trimming removes spaces made from leading or trailing punctuation; interior ones
			// stay and later add 0 to the hash while still multiplying it by 37.
			String trimmed = cleaned.trim();
			// Capping at 12 characters keeps the result below 37^12 (about 6.6e18), which fits in
			// a positive long.
			if (trimmed.length() > 12) {
				trimmed = trimmed.substring(0, 12);
			}

			// Any guard other than -50 returns the constant 93 after the cleanup work, so callers
			// must pass -50 to get a hash.
			if (guard != -50) {
				return 93L;
			}

			long hash = 0L;
			for (int i = 0; i < trimmed.length(); i++) {
				char c = trimmed.charAt(i);
				// Letters map to 1..26 and digits to 27..36, so "ab" gives 1 * 37 + 2 = 39 and
				// "a1" gives 37 + 28 = 65.
				hash = hash * 37L;
				if (c >= 'a' && ~c >= -123) {
					hash += 1 + c - 97;
				} else if (~c <= -49 && c <= '9') {
					hash += 27 + (c - 48);
				}
			}

			return hash;
		} catch (RuntimeException exception) {
			String nameString = name != null ? "{...}" : "null";
			String message = new StringBuffer("ia.B(").append(guard).append(',').append(nameString).append(')')
					.toString();
			throw WrappedException.wrap(exception, message);
		}
	}

	// Adds gradient colours to half-brightness destination pixels, stepping the gradient every four pixels.
	static final void transformBlocks(byte guard, int brightnessOffset, int arrayOffset, int count, int coordX,
			int[] gradient, int[] dest, int stride) {
		try {
			transformCalls++;

			// count carries the pixel total as a negative number, so zero or a positive value
			// draws nothing.
			if (count >= 0) {
				return;
			}

			// The incoming brightnessOffset is replaced at once by a gradient entry chosen by bits
			// 8..15 of coordX, and stride is scaled by 4 because coordX advances once per four
			// pixels.
			brightnessOffset = gradient[(coordX >> 8) & 0xFF];
			stride <<= 2;
			coordX += stride;
			// E.g. count -37 gives two 16-pixel blocks here and a tail of -(-37 % 16) = 5 pixels.
			int fullCount = (-count) / 16;

			for (int block = 0; block < fullCount; block++) {
				// Java evaluates the left-hand index and its increment before the right side, so
				// each write reads back the element it sets at arrayOffset - 1.
				dest[arrayOffset++] = brightnessOffset + ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1);
				// Both mask forms, 0x7F7F7F after the shift or 0xFEFEFE/0xFEFEFF before it, drop
				// the bit that would cross into the channel below, so each 8-bit channel is halved
				// before the gradient colour is added.
				dest[arrayOffset++] = brightnessOffset + (ArchiveUnpacker.bitAnd(0xFEFEFE, dest[arrayOffset - 1]) >> 1);
				dest[arrayOffset++] = ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1) + brightnessOffset;
				dest[arrayOffset++] = brightnessOffset + (ArchiveUnpacker.bitAnd(0xFEFEFF, dest[arrayOffset - 1]) >> 1);

				// After every fourth pixel the gradient entry is re-read and coordX stepped on.
				brightnessOffset = gradient[(coordX >> 8) & 0xFF];
				coordX += stride;

				dest[arrayOffset++] = brightnessOffset + (ArchiveUnpacker.bitAnd(0xFEFEFE, dest[arrayOffset - 1]) >> 1);
				dest[arrayOffset++] = ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1) + brightnessOffset;
				dest[arrayOffset++] = ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1) + brightnessOffset;
				dest[arrayOffset++] = (ArchiveUnpacker.bitAnd(dest[arrayOffset - 1], 0xFEFEFE) >> 1) + brightnessOffset;

				brightnessOffset = gradient[(coordX >> 8) & 0xFF];
				coordX += stride;

				dest[arrayOffset++] = brightnessOffset + ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1);
				dest[arrayOffset++] = brightnessOffset + (ArchiveUnpacker.bitAnd(dest[arrayOffset - 1], 0xFEFEFE) >> 1);
				dest[arrayOffset++] = ArchiveUnpacker.bitAnd(dest[arrayOffset - 1] >> 1, 0x7F7F7F) + brightnessOffset;
				dest[arrayOffset++] = ArchiveUnpacker.bitAnd(0x7F7F7F, dest[arrayOffset - 1] >> 1) + brightnessOffset;

				brightnessOffset = gradient[(coordX >> 8) & 0xFF];
				coordX += stride;

				dest[arrayOffset++] = (ArchiveUnpacker.bitAnd(dest[arrayOffset - 1], 0xFEFEFE) >> 1) + brightnessOffset;
				dest[arrayOffset++] = (ArchiveUnpacker.bitAnd(dest[arrayOffset - 1], 0xFEFEFF) >> 1) + brightnessOffset;
				dest[arrayOffset++] = (ArchiveUnpacker.bitAnd(0xFEFEFE, dest[arrayOffset - 1]) >> 1) + brightnessOffset;
				dest[arrayOffset++] = brightnessOffset + (ArchiveUnpacker.bitAnd(0xFEFEFE, dest[arrayOffset - 1]) >> 1);

				brightnessOffset = gradient[(coordX >> 8) & 0xFF];
				coordX += stride;
			}

			int tail = -(count % 16);

			// A guard of 5 or less makes hashName throw on the null name, after the full blocks are
			// written, so the tail is never drawn.
			if (guard <= 5) {
				hashName((byte) -115, null);
			}

			// The tail draws the leftover pixels one at a time with the same halving and re-reads
			// the gradient entry after each fourth one.
			for (int offset = 0; offset < tail; offset++) {
				dest[arrayOffset++] = brightnessOffset + ArchiveUnpacker.bitAnd(dest[arrayOffset - 1] >> 1, 0x7F7F7F);

				if ((offset & 3) == 3) {
					brightnessOffset = gradient[(coordX >> 8) & 0xFF];
					coordX += stride;
				}
			}
		} catch (RuntimeException exception) {
			String gradientString = gradient != null ? "{...}" : "null";
			String destString = dest != null ? "{...}" : "null";
			String message = new StringBuffer("ia.D(").append(guard).append(',').append(brightnessOffset).append(',')
					.append(arrayOffset).append(',').append(count).append(',').append(coordX).append(',')
					.append(gradientString).append(',').append(destString).append(',').append(stride).append(')')
					.toString();
			throw WrappedException.wrap(exception, message);
		}
	}

	/**
	 * Writes 24 bytes of buf.data starting at offset to the data file, if one is open.
	 */
	static void flushOutput(ByteBuffer buf, byte guard, int offset) {
		try {
			// Any guard other than -14 also clears keyBytes.
			if (guard != -14) {
				keyBytes = null;
			}

			flushCalls++;

			// Nothing is written while ImageSize.dataBuffer is null; when it is set, the seek and
			// the write sit in their own try, so any Exception from them, including a null buf
			// reaching buf.data, is dropped rather than wrapped.
			if (ImageSize.dataBuffer != null) {
				try {
					ImageSize.dataBuffer.seek(0L, -3669);
					ImageSize.dataBuffer.writeRange(buf.data, offset, 24, (byte) 124);
				} catch (Exception exception) {
					// write failures are ignored
				}
			}
		} catch (RuntimeException exception) {
			String bufString = buf != null ? "{...}" : "null";
			String message = new StringBuffer("ia.A(").append(bufString).append(',').append(guard).append(',')
					.append(offset).append(')').toString();
			throw WrappedException.wrap(exception, message);
		}
	}

	// Draws a perspective-corrected textured span; texture coordinates are recomputed every 16 pixels
	// and the shade shift every 4 pixels.
	static final void drawTexturedScanlines(int destOffset, int pixel, int shade, int depthStep, int v, int depth,
			int[] texture, int uScaled, int vStep, int u, boolean flag, int shadeStep, int length, int vScaled,
			int uStep, int[] dest) {
		try {
			drawCalls++;

			if (length <= 0) {
				return;
			}

			int nextU = 0;
			int nextV = 0;
			// u and v come from the scaled values divided by depth, with 6 fraction bits added by
			// << 6; a depth of 0 skips the division and keeps the previous values (0 on entry).
			if (depth != 0) {
				nextV = vScaled / depth << 6;
				nextU = uScaled / depth << 6;
			}

			// shade advances once per four pixels, so its per-pixel step is scaled by 4 here.
			shadeStep <<= 2;

			// Only u is clamped, to 0..4032 (63 << 6), so its texel column stays in 0..63; v is
			// instead wrapped by the 0xFC0 mask at lookup.
			if (nextU < 0) {
				nextU = 0;
			} else if (nextU > 4032) {
				nextU = 4032;
			}

			if (!flag) {
				scanlineMarker = 97;
			}

			// Each pass covers 16 pixels: the endpoint computed last pass becomes the start, the
			// next endpoint comes from perspective division, and the texel steps between them are
			// linear.
			for (int remaining = length; remaining > 0; remaining -= 16) {
				uScaled += uStep;
				u = nextU;
				vScaled += vStep;
				v = nextV;
				depth += depthStep;

				if (depth != 0) {
					nextV = vScaled / depth << 6;
					nextU = uScaled / depth << 6;
				}

				if (nextU < 0) {
					nextU = 0;
				} else if (nextU > 4032) {
					nextU = 4032;
				}

				// >> 4 divides the span by 16, the pixels per pass; e.g. u 0 to nextU 1024 gives
				// deltaU 64, one texel column per pixel.
				int deltaU = (nextU - u) >> 4;
				int deltaV = (nextV - v) >> 4;
				// Bits 20 and up of shade are the right shift applied to each texel, and bits
				// 18..19, added to u, become bits 12..13 of the texture index, choosing one of
				// four 4096-entry 64x64 blocks.
				int shift = shade >> 20;
				u += shade & 0xC0000;
				shade += shadeStep;

				if (remaining >= 16) {
					// The index is column u >> 6 plus row v & 0xFC0, which is already the row
					// times 64; a texel that comes out 0 after the shift leaves dest unchanged.
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;

					// Masking u to 12 bits wraps the column and drops the old block bits before
					// the current shade's block bits are added again.
					u = (u & 0xFFF) + (shade & 0xC0000);
					shift = shade >> 20;
					shade += shadeStep;

					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;

					u = (u & 0xFFF) + (shade & 0xC0000);
					shift = shade >> 20;
					shade += shadeStep;

					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;

					u = (u & 0xFFF) + (shade & 0xC0000);
					shift = shade >> 20;
					shade += shadeStep;

					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					u += deltaU;
					v += deltaV;
					destOffset++;
					pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
					if (pixel != 0) {
						dest[destOffset] = pixel;
					}
					// The last pixel of the block skips the u, v step because the next pass
					// restarts from the new endpoint.
					destOffset++;
				} else {
					// Fewer than 16 pixels remain: they are drawn singly, still refreshing the
					// block bits and shift after each fourth pixel, and the loop then ends since
					// remaining drops below 1.
					for (int i = 0; i < remaining; i++) {
						pixel = texture[(u >> 6) + (v & 0xFC0)] >>> shift;
						if (pixel != 0) {
							dest[destOffset] = pixel;
						}
						u += deltaU;
						v += deltaV;
						destOffset++;
						if ((i & 3) == 3) {
							u = (u & 0xFFF) + (shade & 0xC0000);
							shift = shade >> 20;
							shade += shadeStep;
						}
					}
				}
			}
		} catch (RuntimeException exception) {
			String textureString = texture != null ? "{...}" : "null";
			String destString = dest != null ? "{...}" : "null";

			String message = new StringBuffer("ia.C(")
					.append(destOffset).append(',')
					.append(pixel).append(',')
					.append(shade).append(',')
					.append(depthStep).append(',')
					.append(v).append(',')
					.append(depth).append(',')
					.append(textureString).append(',')
					.append(uScaled).append(',')
					.append(vStep).append(',')
					.append(u).append(',')
					.append(flag).append(',')
					.append(shadeStep).append(',')
					.append(length).append(',')
					.append(vScaled).append(',')
					.append(uStep).append(',')
					.append(destString).append(')')
					.toString();

			throw WrappedException.wrap(exception, message);
		}
	}

}
