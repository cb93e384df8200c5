/*
 * Reads and writes numbered entries in a sector-chained store, where indexFile holds six bytes per
 * entry (3-byte length, 3-byte first sector) and dataFile holds 520-byte sectors, each an 8-byte
 * header plus up to 512 payload bytes. readEntry follows a chain from the index and checks each
 * header's entry id, part number and cache id. store calls writeEntry to overwrite the existing
 * chain and, if that fails, to append new sectors. Both lock on dataFile and use
 * SharedBuffer.bytes as scratch. Static helpers look up a name-hashed entry in a packed archive
 * directory, fill a palette scanline, pack RGB values and sort parallel arrays.
 */
import java.awt.image.ImageConsumer;
import java.io.EOFException;
import java.io.IOException;

final class CacheFile {

	static byte[] buffer = new byte[100000];

	private int cacheId;
	static String[] labels;
	private RandomAccessBuffer dataFile = null;
	private RandomAccessBuffer indexFile = null;
	/**
	 * Largest entry length that store and readEntry accept; the constructor replaces the 65000
	 * default.
	 */
	private int maxSize = 65000;

	// --- Debug counters ---
	static int hashCount;
	static int readEntryCount;
	static int[] scratch;
	static int sortCount;
	static int storeCount;
	static int findEntryCount;
	static int writeEntryCount;
	static int toStringCallCount;
	static int fillScanlineCount;
	static ImageConsumer consumer;

	/**
	 * Returns the body whose uppercase-name hash matches, or null if none does; the directory is a
	 * 2-byte big-endian count followed by 10-byte entries, and the bodies follow it back to back
	 * in directory order.
	 */
	static final byte[] findEntry(int extraSize, byte[] outputBuffer, String name, byte[] data, byte flag) {
		int controlFlag = client.controlFlag;

		try {
			findEntryCount++;

			int count = (0xff & data[1]) + ((0xff & data[0]) * 256);

			if (flag > -50) {
				consumer = null;
			}

			name = name.toUpperCase();

			int hashedName = 0;
			int i = 0;

			for (;;) {
				// ~i <= ~length means i >= length, so hashing is done; the first body starts after
				// the 2-byte count and count * 10 directory bytes.
				if (~i <= ~name.length()) {
					int dataOffset = (count * 10) + 2;

					for (int entry = 0;; entry++) {
						if (entry >= count) {
							return null;
						}

						// Each directory entry: 4-byte name hash, 3-byte file size, 3-byte stored size
						int hashedEntry = (0xff & data[5 + 10 * entry])
							+ ((0xff & data[10 * entry - -2]) * 16777216
								- (-((data[3 + 10 * entry] & 0xff) * 65536)
									+ -(256 * (0xff & data[4 + 10 * entry]))));

						int fileSize = (0xff & data[6 + entry * 10]) * 65536
							+ (256 * (data[10 * entry + 7] & 0xff))
							+ (0xff & data[10 * entry + 8]);

						int storedSize = (data[entry * 10 - -11] & 0xff)
							+ ((256 * (data[10 + 10 * entry] & 0xff))
								+ (65536 * (data[entry * 10 + 9] & 0xff)));

						// A supplied outputBuffer is reused and must hold fileSize bytes, while a
						// new one gets extraSize spare bytes past the file.
						if (hashedEntry == hashedName) {
							if (outputBuffer == null) {
								outputBuffer = new byte[fileSize + extraSize];
							}

							// Differing sizes mean the body is compressed; when controlFlag is 0,
							// the raw copy below is skipped.
							if (fileSize != storedSize) {
								Bzip2Decoder.decompress(
									outputBuffer, fileSize, data, storedSize, dataOffset);

								if (controlFlag == 0) {
									break;
								}
							}

							for (int j = 0;; j++) {
								if (j >= fileSize) {
									break;
								}

								outputBuffer[j] = data[j + dataOffset];
							}

							break;
						}

						// Adding the stored size steps past this body to the next entry's body.
						dataOffset += storedSize;
					}

					break;
				}

				// The hash is hash * 61 + char - 32 over the uppercased name and wraps on
				// overflow; for "AB" it is 0*61+65-32 = 33, then 33*61+66-32 = 2047.
				hashedName = name.charAt(i) + 61 * hashedName - 32;
				i++;
			}

			return outputBuffer;

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.D("
					+ extraSize + ','
					+ (outputBuffer != null ? "{...}" : "null") + ','
					+ (name != null ? "{...}" : "null") + ','
					+ (data != null ? "{...}" : "null") + ','
					+ flag + ')');
		}
	}

	final boolean store(int flag, int entryId, byte[] buffer, int bufferLength) {
		try {
			storeCount++;

			synchronized (dataFile) {
				// A negative length or one above maxSize throws IllegalArgumentException, which
				// the catch below wraps.
				if (~bufferLength > -1 || ~maxSize > ~bufferLength) {
					throw new IllegalArgumentException();
				}

				// Only flag 1678 writes, first over the entry's existing chain and then, if that
				// fails, as a new chain at the end of the file; any other flag returns true
				// without writing.
				if (flag == 1678) {
					boolean success = writeEntry(true, -12447, bufferLength, buffer, entryId);

					if (!success) {
						success = writeEntry(false, -12447, bufferLength, buffer, entryId);
					}

					return success;
				}

				return true;
			}

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.C("
					+ flag + ','
					+ entryId + ','
					+ (buffer != null ? "{...}" : "null") + ','
					+ bufferLength + ')');
		}
	}

	static final void fillScanline(int texCoord, int blendColor, int startX, int guard,
								   int outputIndex, int[] outputBuffer, int texStep, int[] palette) {
		int controlFlag = client.controlFlag;

		try {
			fillScanlineCount++;

			// startX holds the negated pixel count, so zero or more draws nothing; for startX =
			// -37, startX / 16 truncates to -2, giving two 16-pixel blocks and then -(-37 % 16) =
			// 5 leftover pixels.
			if (startX >= 0) {
				return;
			}

			// Shift counts are taken mod 32, so this index is (texCoord >> 8) & 0xff; texStep is
			// scaled by 4 because each palette sample covers four pixels.
			blendColor = palette[texCoord >> -1155001880 & 0xff];
			texStep <<= 2;
			texCoord += texStep;

			if (guard != -12664) {
				scratch = null;
			}

			for (int i = startX / 16;;) {
				if (i >= 0) {
					int remainder = -(startX % 16);

					for (int pixel = 0;; pixel++) {
						if (pixel >= remainder) {
							break;
						}

						outputBuffer[outputIndex++] = blendColor;

						// Taking a new sample every fourth leftover pixel keeps the four-pixel
						// spacing of the unrolled blocks.
						if ((pixel & 0x3) == 3) {
							blendColor = palette[(0xff0b & texCoord) >> 1263777992];
							texCoord += texStep;
						}
					}

					break;
				}

				// Each pass writes 16 pixels in four runs of four and samples after each run; the
				// shift by 8 drops the low byte of masks such as 0xff0b, so every index stays
				// within 0..255.
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;

				blendColor = palette[(0xffc9 & texCoord) >> -1541404600];
				outputBuffer[outputIndex++] = blendColor;
				texCoord += texStep;

				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;

				blendColor = palette[0xff & texCoord >> 836230632];
				outputBuffer[outputIndex++] = blendColor;
				texCoord += texStep;

				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;

				blendColor = palette[(texCoord >> -736814232) & 0xff];
				texCoord += texStep;

				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;
				outputBuffer[outputIndex++] = blendColor;

				blendColor = palette[(0xff3e & texCoord) >> -1011009496];
				texCoord += texStep;

				i++;
			}

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.B("
					+ texCoord + ','
					+ blendColor + ','
					+ startX + ','
					+ guard + ','
					+ outputIndex + ','
					+ (outputBuffer != null ? "{...}" : "null") + ','
					+ texStep + ','
					+ (palette != null ? "{...}" : "null") + ')');
		}
	}

	public final String toString() {
		try {
			toStringCallCount++;
			return "Cache:" + cacheId;

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "ea.toString(" + ')');
		}
	}

	static final void sort(boolean flag, int[] keys, Object[] values) {
		try {
			sortCount++;

			if (flag) {
				labels = null;
			}

			// The last index passed is keys.length - 1, so an empty keys array passes -1.
			QuickSort.sort(0, values, keys, keys.length - 1, -1);

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.G("
					+ flag + ','
					+ (keys != null ? "{...}" : "null") + ','
					+ (values != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Packs the values as b + g * 256 + r * 65536. guard goes into no channel. A component above 255
	 * carries into the next channel.
	 */
	static final int packRgb(int guard, int r, int g, int b) {
		try {
			// A guard of 12 or less also clears the shared consumer field.
			if (guard <= 12) {
				consumer = null;
			}

			hashCount++;
			return b + (g << -1486888248) + (r << 651737744);

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.F("
					+ guard + ','
					+ r + ','
					+ g + ','
					+ b + ')');
		}
	}

	/**
	 * Returns the entry's bytes, or null when the index is too short, the size or first sector is
	 * out of range, a sector header disagrees, the chain ends early or an IOException occurs.
	 */
	final byte[] readEntry(int guard, int entryId) {
		int controlFlag = client.controlFlag;

		try {
			readEntryCount++;

			synchronized (dataFile) {
				try {
					// The index must hold all six bytes of this entry's record, which starts at
					// entryId * 6.
					if (~indexFile.getLength(2) > ~(long) (6 + entryId * 6)) {
						return null;
					}

					indexFile.seek(entryId * 6, -3669);

					// Divides by zero, and the wrapped exception escapes, when guard is in -121..-21.
					int divisor = 91 / ((-52 + (guard + 123)) / 51);

					indexFile.readRange(-1, 6, 0, SharedBuffer.bytes);

					// Index entry: 3-byte size followed by 3-byte first sector
					int size = (0xff & SharedBuffer.bytes[2])
						+ (((0xff0000 & SharedBuffer.bytes[0] << -1521189392)
							- -((0xff & SharedBuffer.bytes[1]) << 348795976)));

					int sectorIndex = ((SharedBuffer.bytes[3] << -118498160) & 0xff0000)
						- (-((SharedBuffer.bytes[4] << 560634536) & 0xff00) - (0xff & SharedBuffer.bytes[5]));

					// Sector 0 is never a valid start, and the start must lie within the dataFile
					// length / 520 sectors.
					if (size >= 0 && size <= maxSize) {
						if (sectorIndex > 0 && ~(long) sectorIndex >= ~(dataFile.getLength(2) / 520L)) {
							byte[] output = new byte[size];
							int bytesRead = 0;

							for (int partIndex = 0; size > bytesRead;) {
								// A next sector of 0 ends a chain, so meeting it before size bytes
								// are read means the entry is cut short.
								if (~sectorIndex == -1) {
									return null;
								}

								dataFile.seek(sectorIndex * 520, -3669);

								int remaining = -bytesRead + size;

								// ~remaining < -513 means remaining > 512; a 1000-byte entry reads
								// 512 and then 488 payload bytes, each after its 8-byte header.
								if (~remaining < -513) {
									remaining = 512;
								}

								dataFile.readRange(-1, remaining + 8, 0, SharedBuffer.bytes);

								// Sector header: entry id, part number, next sector, cache id
								int readEntryId = ((SharedBuffer.bytes[0] << 1791243176) & 0xff00) - -(SharedBuffer.bytes[1] & 0xff);
								int readPartIndex = ((0xff & SharedBuffer.bytes[2]) << 1858659752) + (SharedBuffer.bytes[3] & 0xff);
								int nextSector = ((SharedBuffer.bytes[5] & 0xff) << -1982367160)
									+ ((SharedBuffer.bytes[4] << 1607481520) & 0xff0000)
									- -(SharedBuffer.bytes[6] & 0xff);
								int readCacheId = 0xff & SharedBuffer.bytes[7];

								// A header for another entry, a part out of order or another cache
								// id means the chain does not belong to this read.
								if (~entryId != ~readEntryId
									|| partIndex != readPartIndex
									|| ~cacheId != ~readCacheId) {
									return null;
								}

								// Only the payload from offset 8 on is copied; the header bytes
								// are left in the shared buffer.
								if (nextSector >= 0 && nextSector <= dataFile.getLength(2) / 520L) {
									for (int i = 0;; i++) {
										if (~remaining >= ~i) {
											break;
										}

										output[bytesRead++] = SharedBuffer.bytes[i + 8];
									}

									sectorIndex = nextSector;
									partIndex++;
									continue;
								}

								return null;
							}

							return output;
						}

						return null;
					}

					return null;

				} catch (IOException ex) {
					return null;
				}
			}

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.E(" + guard + ',' + entryId + ')');
		}
	}

	CacheFile(int cacheId, RandomAccessBuffer dataFile, RandomAccessBuffer indexFile, int maxSize) {
		try {
			this.maxSize = maxSize;
			this.dataFile = dataFile;
			this.cacheId = cacheId;
			this.indexFile = indexFile;

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.<init>("
					+ cacheId + ','
					+ (dataFile != null ? "{...}" : "null") + ','
					+ (indexFile != null ? "{...}" : "null") + ','
					+ maxSize + ')');
		}
	}

	/**
	 * If overwrite is true, overwrites the chain named in the index; otherwise appends at the end of
	 * the data file. Returns false on an IO error or an inconsistency.
	 */
	private final boolean writeEntry(boolean overwrite, int guard, int dataLength, byte[] data, int entryId) {
		int controlFlag = client.controlFlag;

		try {
			writeEntryCount++;

			synchronized (dataFile) {
				try {
					int sectorIndex;

					locate: {
						if (!overwrite) {
							// guard ^ 0xffffcf63 is 2 for the -12447 that store passes; rounding
							// the length up to whole 520-byte sectors gives the first free sector,
							// and 0 becomes 1 because 0 marks a chain end.
							sectorIndex = (int) ((519L + dataFile.getLength(guard ^ 0xffffcf63)) / 520L);

							if (~sectorIndex != -1) {
								break locate;
							}

							sectorIndex = 1;

							if (controlFlag == 0) {
								break locate;
							}
						}

						// Overwriting needs an existing index record whose first sector is
						// positive and inside the data file.
						if (~indexFile.getLength(2) > ~(long) (entryId * 6 + 6)) {
							return false;
						}

						indexFile.seek(6 * entryId, guard + 8778);

						indexFile.readRange(-1, 6, 0, SharedBuffer.bytes);

						sectorIndex = (0xff & SharedBuffer.bytes[5])
							+ (((SharedBuffer.bytes[4] & 0xff) << -591431640)
								+ ((0xff & SharedBuffer.bytes[3]) << 173222640));

						if (~sectorIndex >= -1
							|| ~(dataFile.getLength(2) / 520L) > ~(long) sectorIndex) {
							return false;
						}
					}

					// The index record puts the length in bytes 0..2 and the first sector in bytes
					// 3..5, big-endian; byte 1 is set after the guard check.
					SharedBuffer.bytes[0] = (byte) (dataLength >> 228903440);
					SharedBuffer.bytes[3] = (byte) (sectorIndex >> 1107444336);
					SharedBuffer.bytes[2] = (byte) dataLength;
					SharedBuffer.bytes[5] = (byte) sectorIndex;
					SharedBuffer.bytes[4] = (byte) (sectorIndex >> -204576440);

					// Any guard other than -12447 returns before the index is written.
					if (guard != -12447) {
						return false;
					}

					SharedBuffer.bytes[1] = (byte) (dataLength >> 1035006664);

					indexFile.seek(entryId * 6, -3669);
					indexFile.writeRange(SharedBuffer.bytes, 0, 6, (byte) 117);

					int bytesWritten = 0;
					int partIndex = 0;

					while (bytesWritten < dataLength) {
						int nextSectorId = 0;

						if (overwrite) {
							// 0x3eca ^ -12447 gives -3669, the value the other seeks pass.
							dataFile.seek(sectorIndex * 520, 0x3eca ^ guard);

							try {
								dataFile.readRange(-1, 8, 0, SharedBuffer.bytes);
							} catch (EOFException ex) {
								return false;
							}

							int readEntryId = ((0xff00 & SharedBuffer.bytes[0] << 1162685864)) + (SharedBuffer.bytes[1] & 0xff);
							int readPartIndex = ((SharedBuffer.bytes[2] & 0xff) << -1440903672) + (0xff & SharedBuffer.bytes[3]);
							nextSectorId = ((SharedBuffer.bytes[4] & 0xff) << 1809400176)
								+ (((0xff00 & SharedBuffer.bytes[5] << 885615720))
									- -(SharedBuffer.bytes[6] & 0xff));
							int readCacheId = 0xff & SharedBuffer.bytes[7];

							// In overwrite mode the existing header must match this entry, part
							// and cache, and its next pointer must stay inside the file, or the
							// write stops and store may retry by appending.
							if (~readEntryId != ~entryId || partIndex != readPartIndex || ~cacheId != ~readCacheId) {
								return false;
							}

							if (~nextSectorId > -1
								|| nextSectorId > dataFile.getLength(12449 + guard) / 520L) {
								return false;
							}
						}

						// With no sector left to reuse, writing switches to append mode; a
						// 1040-byte file has 2 sectors, so (1040 + 519) / 520 = 2, and if the
						// current sector is also 2, being appended and not yet counted, the next
						// becomes 3.
						if (~nextSectorId == -1) {
							nextSectorId = (int) ((dataFile.getLength(2) + 519L) / 520L);
							overwrite = false;

							if (nextSectorId == 0) {
								nextSectorId++;
							}

							if (~nextSectorId == ~sectorIndex) {
								nextSectorId++;
							}
						}

						SharedBuffer.bytes[0] = (byte) (entryId >> 870208168);
						SharedBuffer.bytes[1] = (byte) entryId;
						SharedBuffer.bytes[3] = (byte) partIndex;

						// The last chunk writes next sector 0 to end the chain.
						if (dataLength - bytesWritten <= 512) {
							nextSectorId = 0;
						}

						SharedBuffer.bytes[2] = (byte) (partIndex >> -1228544888);
						SharedBuffer.bytes[5] = (byte) (nextSectorId >> 102296936);
						SharedBuffer.bytes[6] = (byte) nextSectorId;
						SharedBuffer.bytes[7] = (byte) cacheId;
						SharedBuffer.bytes[4] = (byte) (nextSectorId >> 841362896);

						dataFile.seek(520 * sectorIndex, 0x3eca ^ guard);
						dataFile.writeRange(SharedBuffer.bytes, 0, 8, (byte) 117);

						int chunkSize = dataLength - bytesWritten;

						if (chunkSize > 512) {
							chunkSize = 512;
						}

						// The payload follows its header in the same sector and is at most 512
						// bytes.
						dataFile.writeRange(data, bytesWritten, chunkSize, (byte) 114);

						bytesWritten += chunkSize;
						sectorIndex = nextSectorId;
						partIndex++;
					}

					return true;

				} catch (IOException ex) {
					// An IO error returns false, so store can fall back to appending.
					return false;
				}
			}

		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
				"ea.A("
					+ overwrite + ','
					+ guard + ','
					+ dataLength + ','
					+ (data != null ? "{...}" : "null") + ','
					+ entryId + ')');
		}
	}
}
