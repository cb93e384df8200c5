/**
 * Unpacks a blob with a 6-byte header made of two big-endian 3-byte sizes, copying its stored
 * bytes or passing them to Bzip2Decoder, and at class load fills a 256-entry glyph offset table
 * from an alphabet string; unpackCount counts the calls.
 */
final class ArchiveUnpacker {

	static int[] glyphOffsets;
	static int[] shiftTable;
	static int[] maskTable;
	static int unpackCount;
	static int[] scratchTable;

	static {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";

		glyphOffsets = new int[256];

		// ~i > -257 holds while i < 256, so each char code 0..255 gets an entry: 'B' at alphabet
		// index 1 gets 9, and a code absent from the alphabet gets 9 * 74 = 666.
		for (int i = 0; ~i > -257; i++) {
			int decoded = alphabet.indexOf(i);

			if (~decoded == 0) {
				decoded = 74;
			}

			glyphOffsets[i] = 9 * decoded;
		}
	}

	static final byte[] unpack(int guard, boolean verbose, byte[] input) {
		try {
			if (guard != 14656) {
				unpack(-38, true, null);
			}

			unpackCount++;

			// Header: 3-byte uncompressed size followed by 3-byte compressed size
			int uncompressedSize = (0xff0000 & input[0] << 1766664400)
				- (-((0xff & input[1]) << 2130161384) - (0xff & input[2]));

			int compressedSize = (0xff & input[5])
				+ ((0xff00 & (input[4] << 1411598760))
					+ ((0xff & input[3]) << 1889966864));

			// Equal sizes mean the payload is stored as-is, so the bytes after the 6-byte header
			// are returned.
			if (uncompressedSize == compressedSize) {
				byte[] result = new byte[input.length - 6];
				ByteCopy.copy(input, 6, result, 0, result.length);
				return result;
			}

			if (verbose) {
				ClientState.showLoadingProgress(0, 62, "Unpacking ");
			}

			byte[] result = new byte[uncompressedSize];
			Bzip2Decoder.decompress(result, uncompressedSize, input, compressedSize, 6);
			return result;

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"eb.A(" + guard + ',' + verbose + ','
					+ (input != null ? "{...}" : "null") + ')');
		}
	}

	static int bitAnd(int value, int mask) {
		try {
			return value & mask;

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"eb.B(" + value + ',' + mask + ')');
		}
	}
}
