/*
 * Byte buffer with bit-level sequential reads.
 */
final class BitReader extends ByteBuffer {

	static int readCalls;

	static int finishCalls;

	static int roundCalls;

	static int queryCalls;

	static int remapCalls;

	static int resetCalls;

	final int readBits(int count, boolean flag) {
		try {
			readCalls++;

			// Java keeps only the low five bits of an int shift count, so this is bitPos >> 3, the
			// byte index. bitsLeft is the number of bits left in that byte, 1..8.
			int byteIndex = bitPos >> 570341187;
			int bitsLeft = 8 - (7 & bitPos);
			int value = 0;

			// bitPos moves past all count bits before any are read, so even the flag-false return
			// below consumes them.
			bitPos += count;

			// Each pass takes the bitsLeft low bits of the current byte, masked by Crc32.bitMasks,
			// and places them above the bits still to come; e.g. bitPos 13 and count 5 take 3 bits
			// of byte 1 shifted left 2, leaving 2 bits for byte 2.
			while (count > bitsLeft) {
				value += (data[byteIndex++] & Crc32.bitMasks[bitsLeft])
						<< (count + (-bitsLeft));
				count -= bitsLeft;
				bitsLeft = 8;
			}

			if (!flag) {
				return -111;
			}
			// When the request ends exactly on a byte boundary, the remainder is masked without
			// shifting.
			if (bitsLeft == count) {
				value += Crc32.bitMasks[bitsLeft] & data[byteIndex];
				return value;
			}
			// Otherwise the wanted bits sit at the top of the remaining ones, so the byte is
			// shifted right past the unused low bits.
			value += (data[byteIndex] >> (bitsLeft - count))
					& Crc32.bitMasks[count];

			return value;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e,
					"ja.V(" + count + ','
							+ flag + ')');
		}
	}

	static final byte[] remapBytes(int length, int offset,
			int guard, byte[] source) {
		try {
			remapCalls++;
			byte[] result = new byte[length];
			for (int i = 0; i < length; i++) {
				// Each source byte is used unsigned (0..255) as a table index, so source must hold
				// offset + length bytes.
				result[i] = SharedData.muLawTable[ArchiveUnpacker.bitAnd(source[i + offset], 255)];
			}
			if (guard > -36) {
				scratchInts = null;
			}
			return result;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.CA(" + length
					+ ',' + offset + ','
					+ guard + ','
					+ (source != null ? "{...}" : "null")
					+ ')');
		}
	}

	// Rounds up to the next power of two.
	static final int roundUpPow2(boolean flag,
			int value) {
		try {
			if (flag) {
				messages = null;
			}
			// Decrementing first keeps exact powers of two unchanged; the five ORs (shift counts
			// reduce to 1, 2, 4, 8, 16) copy the top set bit into every lower bit: 120 → 119 → 127
			// → 128, and 0 → -1 → 0.
			value--;
			roundCalls++;
			value |= value >>> 529597185;
			value |= value >>> 1603000130;
			value |= value >>> 1596793572;
			value |= value >>> 674948936;
			value |= value >>> -1157230352;
			return value + 1;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.W(" + flag
					+ ',' + value + ')');
		}
	}

	final void resetBitPos(byte guard) {
		try {
			bitPos = position * 8;
			if (guard != -42) {
				return;
			}
			resetCalls++;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e,
					"ja.BA(" + guard + ')');
		}
	}

	final void computeByteLength(byte guard) {
		try {
			if (guard != 31) {
				return;
			}
			finishCalls++;
			// Rounds a partial byte up, e.g. bitPos 13 gives position 2.
			position = (bitPos + 7) / 8;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.U("
					+ guard + ')');
		}
	}

	final int getBitPosition(int guard) {
		try {
			queryCalls++;
			if (guard != -1) {
				roundUpPow2(false, 120);
			}
			return bitPos;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.AA("
					+ guard + ')');
		}
	}

	private int bitPos;

	static int[] scratchInts;

	static int[] spareInts;

	static String[] messages = {"Enter number of items to remove and press enter"};

	static SpriteImageSource cache;

	BitReader(int size) {
		super(size);
	}

	static {
		cache = new SpriteImageSource();
	}
}
