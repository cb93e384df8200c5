/*
 * Byte buffer with bit-level sequential reads.
 */
final class BitReader extends ByteBuffer {

	static int readCalls;

	static int finishCalls;

	static int roundCalls;

	static int queryCalls;

	static int decodeBytesCalls;

	static int decodeCalls;

	final int readBits(int _unused, boolean _unused2) {
		try {
			readCalls++;

			// Java keeps only the low five bits of an int shift count, so this is bitPos >> 3, the
			// byte index. ca is the number of bits left in that byte, 1..8.
			int startinList = bitPos >> 570341187;
			int ca = 8 - (7 & bitPos);
			int cb = 0;

			// bitPos advances by the full count up front, even when the call later returns -111.
			bitPos += _unused;

			// Bits are read most significant first. With 5 bits of a byte used and 6 wanted, the
			// last 3 bits of this byte are shifted left by 3 and the top 3 of the next byte are
			// added.
			while (_unused > ca) {
				cb += (data[startinList++] & Crc32.bitMasks[ca])
						<< (_unused + (-ca));
				_unused -= ca;
				ca = 8;
			}

			if (!_unused2) {
				return -111;
			}
			if (ca == _unused) {
				cb += Crc32.bitMasks[ca] & data[startinList];
				return cb;
			}
			cb += (data[startinList] >> (ca - _unused))
					& Crc32.bitMasks[_unused];

			return cb;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e,
					"ja.V(" + _unused + ','
							+ _unused2 + ')');
		}
	}

	static final byte[] remapBytes(int _unused, int _unused2,
			int _unused3, byte[] _unused4) {
		try {
			decodeBytesCalls++;
			byte[] bs = new byte[_unused];
			for (int i = 0; i < _unused; i++) {
				int i2 = i + _unused2;
				bs[i] = SharedData.byteMap[ArchiveUnpacker.bitAnd(_unused4[i2], 255)];
			}
			// A third argument above -36 also clears scratchInts.
			if (_unused3 > -36) {
				scratchInts = null;
			}
			return bs;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.CA(" + _unused
					+ ',' + _unused2 + ','
					+ _unused3 + ','
					+ (_unused4 != null ? "{...}" : "null")
					+ ')');
		}
	}

	// Rounds up to the next power of two.
	static final int roundUpPow2(boolean _unused,
			int _unused2) {
		try {
			if (_unused) {
				messages = null;
			}
			_unused2--;
			roundCalls++;
			// The shift counts reduce to 1, 2, 4, 8 and 16, copying the top set bit downward: 120
			// becomes 119, then 127, then 128. An input of 0 gives 0, and inputs above 2^30
			// overflow.
			_unused2 |= _unused2 >>> 529597185;
			_unused2 |= _unused2 >>> 1603000130;
			_unused2 |= _unused2 >>> 1596793572;
			_unused2 |= _unused2 >>> 674948936;
			_unused2 |= _unused2 >>> -1157230352;
			return _unused2 + 1;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.W(" + _unused
					+ ',' + _unused2 + ')');
		}
	}

	final void resetBitPos(byte _unused) {
		try {
			// Switches to bit reads starting at the current byte position.
			bitPos = position * 8;
			if (_unused != -42) {
				return;
			}
			decodeCalls++;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e,
					"ja.BA(" + _unused + ')');
		}
	}

	final void computeByteLength(byte _unused) {
		try {
			if (_unused != 31) {
				return;
			}
			finishCalls++;
			// Rounds up to whole bytes, so a bitPos of 13 gives position 2.
			position = (bitPos + 7) / 8;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.U("
					+ _unused + ')');
		}
	}

	final int getBitPosition(int _unused) {
		try {
			queryCalls++;
			if (_unused != -1) {
				roundUpPow2(false, 120);
			}
			return bitPos;
		} catch (RuntimeException e) {
			throw WrappedException.wrap(e, "ja.AA("
					+ _unused + ')');
		}
	}

	private int bitPos;

	static int[] scratchInts;

	static int[] spareInts;

	static String[] messages = {"Enter number of items to remove and press enter"};

	static SpriteImageSource cache;

	BitReader(int _unused) {
		super(_unused);
	}

	static {
		cache = new SpriteImageSource();
	}
}
