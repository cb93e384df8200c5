/**
 * Decompresses bzip2 block data from a byte array into a caller-sized output array. decompress
 * resets one shared Bzip2State under its lock and hands it to decodeStream. For each block,
 * decodeStream reads the header, the original pointer, the used-byte map, the Huffman selectors
 * and the code lengths, which createDecodeTables turns into lookup tables, then decodes run and
 * move-to-front symbols into the static transformTable. That table is then linked for the inverse
 * Burrows-Wheeler walk, which decodeBlockData follows while expanding four-byte runs into the
 * output. Every bit is read through getBits, which keeps a most-significant-bit-first buffer in
 * the state.
 */
final class Bzip2Decoder {
    /**
     * Returns the number of bytes written, which is destinationLength minus the space left over.
     * Reading starts at sourceOffset, where decodeStream expects the first byte of a block header.
     */
    static final int decompress(byte[] destination, int destinationLength, byte[] source, int sourceLength, int sourceOffset) {
        // The single static state and the static transformTable are shared by every call, so calls
        // are serialised by locking state.
        synchronized (state) {
            state.inputBuffer = source;
            state.inputOffset = sourceOffset;
            state.outputBuffer = destination;
            state.outputOffset = 0;
            state.outputRemaining = destinationLength;
            // Clearing the bit buffer discards bits left over from an earlier call, so reading
            // starts on a byte boundary at sourceOffset.
            state.bitCount = 0;
            state.bitBuffer = 0;
            state.inputBytesRead = 0;
            state.totalOutput = 0;
            decodeStream(state);
            int result = destinationLength - state.outputRemaining;
            // The array references are dropped after decoding so that the shared state does not
            // keep the caller's buffers reachable.
            state.inputBuffer = null;
            state.outputBuffer = null;
            return result;
        }
    }

    /**
     * Builds canonical Huffman tables for one group. perm lists symbols ordered by code length and
     * then by symbol value, limit[len] is the largest code of that length, and a len-bit code
     * minus base[len] indexes perm. Example, with lengths A=1, B=2 and C=2: perm=[A,B,C],
     * limit[1]=0, limit[2]=3 and base[2]=1, so code 0 gives A and codes 2 and 3 give B and C.
     */
    private static final void createDecodeTables(int[] limit, int[] base, int[] perm, byte[] length, int minLen, int maxLen, int alphaSize) {
        int permIndex = 0;
        for (int len = minLen; len <= maxLen; len++) {
            for (int sym = 0; sym < alphaSize; sym++) {
                if (length[sym] == len) {
                    perm[permIndex++] = sym;
                }
            }
        }
        // base first counts the symbols of each length, shifted up one slot, and the prefix sums
        // then make base[len] the number of symbols shorter than len. Every length must stay below
        // 22 so that length+1 fits in the 23 entries cleared here.
        for (int k = 0; k < 23; k++) {
            base[k] = 0;
        }
        for (int k = 0; k < alphaSize; k++) {
            base[length[k] + 1]++;
        }
        for (int k = 1; k < 23; k++) {
            base[k] += base[k - 1];
        }
        for (int k = 0; k < 23; k++) {
            limit[k] = 0;
        }
        // vec walks the canonical code values. Adding the count of length-len symbols gives one
        // past the last code of that length, and doubling moves to the first code of the next
        // length.
        int vec = 0;
        for (int len = minLen; len <= maxLen; len++) {
            vec += base[len + 1] - base[len];
            limit[len] = vec - 1;
            vec <<= 1;
        }
        // Turns each count into an offset so that code - base[len] is the symbol's position in
        // perm. base[minLen] is already 0, because no symbol is shorter.
        for (int len = minLen + 1; len <= maxLen; len++) {
            base[len] = ((limit[len - 1] + 1) << 1) - base[len];
        }
    }

    /**
     * Returns the next n bits, most significant first, refilling whole bytes from inputBuffer. n
     * must be at most 24 so the refilled bits fit in the 32-bit buffer. Example: with bits 101
     * buffered and a next byte of 0xF0, getBits(5) returns 10111 = 23 and leaves six bits.
     */
    private static final int getBits(int n, Bzip2State input) {
        while (input.bitCount < n) {
            input.bitBuffer = (input.bitBuffer << 8) | (input.inputBuffer[input.inputOffset] & 0xFF);
            input.bitCount += 8;
            input.inputOffset++;
            input.inputBytesRead++;
        }
        // Bits above bitCount are stale, and the arithmetic shift can bring in sign bits, so the
        // mask keeps only the n wanted bits.
        int value = (input.bitBuffer >> (input.bitCount - n)) & ((1 << n) - 1);
        input.bitCount -= n;
        return value;
    }

    /**
     * Walks the linked transformTable from tablePosition, writing bytes out and undoing the run
     * step in which four equal bytes are followed by a count of extra copies. All walk state is
     * copied into locals and stored back at the end, so a walk cut short by a full output can
     * resume. runCount holds the copies of ch still owed, count the table entries taken, and prev
     * the byte already read ahead.
     */
    private static final void decodeBlockData(Bzip2State input) {
        byte ch = input.currentByte;
        int runCount = input.runRemaining;
        int count = input.decodedCount;
        int prev = input.previousByte;
        int[] tt = Bzip2State.transformTable;
        int tPos = input.tablePosition;
        byte[] out = input.outputBuffer;
        int outPos = input.outputOffset;
        int outRemaining = input.outputRemaining;
        int initialRemaining = outRemaining;
        // decodeStream has already taken the first entry, so count reaches blockLength + 1 on the
        // fetch one past the last byte, which is the fetch that lets the byte held in prev be
        // written.
        int limitCount = input.blockLength + 1;
        output:
        while (true) {
            // Emits the owed copies of ch first. If the output fills, the rest stay in runCount
            // and the walk stops without reading more of the table.
            pendingRun:
            {
                if (runCount > 0) {
                    while (outRemaining != 0) {
                        if (runCount == 1) {
                            if (outRemaining == 0) {
                                runCount = 1;
                                break;
                            }
                            out[outPos] = ch;
                            outPos++;
                            outRemaining--;
                            break pendingRun;
                        }
                        out[outPos] = ch;
                        runCount--;
                        outPos++;
                        outRemaining--;
                    }
                    break output;
                }
            }
            // In step 1, the next byte is taken and the previous one is written when the two
            // differ. Step 0 is entered after two equal bytes and looks for a third and a fourth.
            int step = 1;
            while (true) {
                if (step != 0) {
                    step = 0;
                    if (count == limitCount) {
                        runCount = 0;
                        break output;
                    }
                    ch = (byte) prev;

                    int entry = tt[tPos];
                    byte value = (byte) (entry & 0xff);
                    tPos = entry >> 8;

                    count++;
                    // A repeated byte is not written yet; step stays 0 so the next pass checks for
                    // a run. Only at the block's end is the held byte written at once.
                    if (value == prev) {
                        if (count == limitCount) {
                            if (outRemaining == 0) {
                                runCount = 1;
                                break output;
                            }
                            out[outPos] = ch;
                            outPos++;
                            outRemaining--;
                            step = 1;
                        }
                    } else {
                        prev = value;
                        // If the output is full, runCount = 1 records that ch is still owed.
                        if (outRemaining == 0) {
                            runCount = 1;
                            break output;
                        }
                        out[outPos] = ch;
                        outPos++;
                        outRemaining--;
                        step = 1;
                    }
                } else {
                    // At least two equal bytes are now owed. runCount grows to 3, or to the stored
                    // count plus 4, as more equal bytes turn up, and continue output lets
                    // pendingRun write them. Example: A A A A 2 B yields six A's, with B as the
                    // new lookahead.
                    runCount = 2;

                    int entry = tt[tPos];
                    byte thirdByte = (byte) (entry & 0xff);
                    tPos = entry >> 8;

                    if (++count != limitCount) {
                        if (thirdByte != prev) {
                            prev = thirdByte;
                        } else {
                            runCount = 3;

                            int fourthEntry = tt[tPos];
                            byte fourthByte = (byte) (fourthEntry & 0xff);
                            tPos = fourthEntry >> 8;

                            if (++count != limitCount) {
                                if (fourthByte != prev) {
                                    prev = fourthByte;
                                } else {
                                    // four equal bytes are followed by an extra repeat count
                                    int countEntry = tt[tPos];
                                    byte repeatCount = (byte) (countEntry & 0xff);
                                    tPos = countEntry >> 8;

                                    // count advances by two, once for the count byte and once for
                                    // the byte read after it, which becomes the new lookahead.
                                    int afterLength = 1 + count;

                                    int nextEntry = tt[tPos];
                                    prev = (byte) (nextEntry & 0xff);
                                    tPos = nextEntry >> 8;
                                    count = afterLength + 1;

                                    // The count byte is read unsigned, so an expanded run is 4 to
                                    // 259 copies long.
                                    runCount = (repeatCount & 0xff) + 4;
                                }
                            }
                        }
                    }
                    continue output;
                }
            }
        }
        // The bytes written in this call are added to totalOutput, and every local is stored back
        // so that a later call can resume.
        input.totalOutput += initialRemaining - outRemaining;
        input.currentByte = ch;
        input.runRemaining = runCount;
        input.decodedCount = count;
        input.previousByte = prev;
        Bzip2State.transformTable = tt;
        input.tablePosition = tPos;
        input.outputBuffer = out;
        input.outputOffset = outPos;
        input.outputRemaining = outRemaining;
    }

    private static final byte getBit(Bzip2State input) {
        return (byte) getBits(1, input);
    }

    /**
     * Lists the flagged byte values in ascending order, so each position in usedBytes maps a
     * decoded symbol back to a real byte. usedByteCount ends as the number of flags set.
     */
    private static final void collectUsedBytes(Bzip2State input) {
        input.usedByteCount = 0;
        for (int i = 0; i < 256; i++) {
            if (input.byteInUse[i]) {
                input.usedBytes[input.usedByteCount] = (byte) i;
                input.usedByteCount++;
            }
        }
    }

    /**
     * Decodes blocks one after another until a header byte of 23 is read, or until decodeBlockData
     * leaves the output full or the block unfinished.
     */
    private static final void decodeStream(Bzip2State input) {
        int currentMinLen = 0;
        int[] limit = null;
        int[] base = null;
        int[] perm = null;
        // The table is allocated once, at 100000 entries, and kept in the static field, so a block
        // must decode to no more than 100000 symbols.
        input.blockSizeMultiplier = 1;
        if (Bzip2State.transformTable == null) {
            Bzip2State.transformTable = new int[100000 * input.blockSizeMultiplier];
        }
        boolean moreBlocks = true;
        while (moreBlocks) {
            byte magicByte = getByte(input);
            if (magicByte == 23) {
                return;
            }
            // Nine further header bytes and one flag bit are read and not checked.
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getByte(input);
            getBit(input);

            // The original pointer is 24 bits, big-endian: bytes 00 01 02 give 258.
            input.originalPointer = 0;
            byte ptrHigh = getByte(input);
            input.originalPointer = (input.originalPointer << 8) | (ptrHigh & 0xFF);
            byte ptrMid = getByte(input);
            input.originalPointer = (input.originalPointer << 8) | (ptrMid & 0xFF);
            byte ptrLow = getByte(input);
            input.originalPointer = (input.originalPointer << 8) | (ptrLow & 0xFF);

            // One bit per range of 16 byte values, then 16 bits for each range marked in use. Bit
            // j of range i flags byte value i*16 + j.
            for (int i = 0; i < 16; i++) {
                input.rangeInUse[i] = getBit(input) == 1;
            }
            for (int i = 0; i < 256; i++) {
                input.byteInUse[i] = false;
            }
            for (int i = 0; i < 16; i++) {
                if (input.rangeInUse[i]) {
                    for (int j = 0; j < 16; j++) {
                        if (getBit(input) == 1) {
                            input.byteInUse[i * 16 + j] = true;
                        }
                    }
                }
            }
            collectUsedBytes(input);

            // Symbols 0 and 1 encode runs, symbols 2 through usedByteCount are move-to-front
            // positions from 1 up, and usedByteCount + 1 ends the block, hence two more symbols
            // than used bytes.
            int alphaSize = input.usedByteCount + 2;
            int numGroups = getBits(3, input);
            int numSelectors = getBits(15, input);

            // Each selector is sent in unary: its value is the number of 1 bits before a 0 bit.
            for (int j = 0; j < numSelectors; j++) {
                int unaryCount = 0;
                while (getBit(input) != 0) {
                    unaryCount++;
                }
                input.selectorMtf[j] = (byte) unaryCount;
            }

            {
                // MTF decode selectors
                byte[] mtf = new byte[6];
                // The group list has six slots, so numGroups must not exceed 6.
                byte group = 0;
                while (group < numGroups) {
                    mtf[group] = group;
                    group++;
                }
                // Each stored value is a position in the group list, and the group found there
                // moves to the front and becomes the selector. Example: with groups 0,1,2 and
                // values 2,0,1, the selectors are 2,2,0.
                for (int j = 0; j < numSelectors; j++) {
                    byte sel = input.selectorMtf[j];
                    byte moved = mtf[sel];
                    while (sel > 0) {
                        mtf[sel] = mtf[sel - 1];
                        sel--;
                    }
                    mtf[0] = moved;
                    input.selectors[j] = moved;
                }
            }

            // Code lengths are delta coded. A 5-bit start value is followed, for each symbol, by
            // bit pairs where 10 adds one and 11 subtracts one, and a 0 bit ends the symbol.
            // Example: a start of 5 followed by 10 10 0 gives 7.
            for (int j = 0; j < numGroups; j++) {
                int curLen = getBits(5, input);
                for (int k = 0; k < alphaSize; k++) {
                    while (getBit(input) != 0) {
                        if (getBit(input) == 0) {
                            curLen++;
                        } else {
                            curLen--;
                        }
                    }
                    input.codeLengths[j][k] = (byte) curLen;
                }
            }

            for (int j = 0; j < numGroups; j++) {
                byte minLen = 32;
                byte maxLen = 0;
                for (int k = 0; k < alphaSize; k++) {
                    if (input.codeLengths[j][k] > maxLen) {
                        maxLen = input.codeLengths[j][k];
                    }
                    if (input.codeLengths[j][k] < minLen) {
                        minLen = input.codeLengths[j][k];
                    }
                }
                // minLengths keeps the number of bits the decoder reads first for each group.
                createDecodeTables(input.limits[j], input.bases[j], input.perms[j], input.codeLengths[j], minLen, maxLen, alphaSize);
                input.minLengths[j] = minLen;
            }

            // selectorIdx starts at -1 and groupLeft at 0, so the first symbol loads selector 0;
            // each selector then covers 50 symbols.
            int eob = input.usedByteCount + 1;
            int selectorIdx = -1;
            int groupLeft = 0;

            for (int idx = 0; idx <= 255; idx++) {
                input.byteCounts[idx] = 0;
            }

            {
                // reset the move-to-front list
                int pos = 4095;
                // mtfList is a 4096-byte area holding 16 rows of 16 entries, with each row
                // starting at mtfBase[row]. The rows start packed at the end of the area, from
                // 3840 to 4095, in order 0 to 255, leaving room to slide rows toward the start.
                for (int row = 15; row >= 0; row--) {
                    for (int col = 15; col >= 0; col--) {
                        input.mtfList[pos] = (byte) (row * 16 + col);
                        pos--;
                    }
                    input.mtfBase[row] = pos + 1;
                }
            }

            int nblock = 0;
            if (groupLeft == 0) {
                selectorIdx++;
                groupLeft = 50;
                byte sel = input.selectors[selectorIdx];
                currentMinLen = input.minLengths[sel];
                limit = input.limits[sel];
                perm = input.perms[sel];
                base = input.bases[sel];
            }
            groupLeft--;

            {
                // Reads minLen bits, then appends one bit at a time while the code is above limit
                // for its length; code - base[len] then indexes perm.
                int len = currentMinLen;
                int code = getBits(len, input);
                while (code > limit[len]) {
                    len++;
                    code = (code << 1) | getBit(input);
                }
                int nextSym = perm[code - base[len]];
                while (nextSym != eob) {
                    if (nextSym == 0 || nextSym == 1) {
                        // Symbols 0 and 1 are run digits in bijective base 2. Starting from -1,
                        // symbol 0 adds bit and symbol 1 adds 2*bit, bit doubles at each digit,
                        // and one is added at the end. Examples: 0 alone gives 1, 1 alone gives 2,
                        // and 0 then 1 gives 5.
                        int run = -1;
                        int bit = 1;
                        do {
                            if (nextSym == 0) {
                                run += bit;
                            } else if (nextSym == 1) {
                                run += 2 * bit;
                            }
                            bit *= 2;

                            if (groupLeft == 0) {
                                selectorIdx++;
                                groupLeft = 50;
                                byte sel = input.selectors[selectorIdx];
                                currentMinLen = input.minLengths[sel];
                                limit = input.limits[sel];
                                perm = input.perms[sel];
                                base = input.bases[sel];
                            }
                            groupLeft--;

                            int len2 = currentMinLen;
                            int code2 = getBits(len2, input);
                            while (code2 > limit[len2]) {
                                len2++;
                                code2 = (code2 << 1) | getBit(input);
                            }
                            nextSym = perm[code2 - base[len2]];
                        } while (nextSym == 0 || nextSym == 1);
                        run++;
                        // A run repeats the byte at the front of the move-to-front list and leaves
                        // the list unchanged.
                        byte ch = input.usedBytes[input.mtfList[input.mtfBase[0]] & 0xFF];
                        input.byteCounts[ch & 0xFF] += run;
                        while (run > 0) {
                            Bzip2State.transformTable[nblock] = ch & 0xFF;
                            nblock++;
                            run--;
                        }
                    } else {
                        // Every other symbol is a move-to-front position equal to nextSym - 1; the
                        // entry found there is moved to the front.
                        int run = nextSym - 1;
                        byte ch;
                        if (run < 16) {
                            // move an entry of the first row to the front
                            int head = input.mtfBase[0];
                            ch = input.mtfList[head + run];
                            // Moves four entries per pass, then one at a time. Example: for
                            // position 6, one pass moves entries 2 to 5 up one slot, then two
                            // single steps move entries 1 and 0.
                            while (run > 3) {
                                int idx = head + run;
                                input.mtfList[idx] = input.mtfList[idx - 1];
                                input.mtfList[idx - 1] = input.mtfList[idx - 2];
                                input.mtfList[idx - 2] = input.mtfList[idx - 3];
                                input.mtfList[idx - 3] = input.mtfList[idx - 4];
                                run -= 4;
                            }
                            while (run > 0) {
                                input.mtfList[head + run] = input.mtfList[head + run - 1];
                                run--;
                            }
                            input.mtfList[head] = ch;
                        } else {
                            // move an entry of a later row to the front
                            int row = run / 16;
                            int col = run % 16;
                            int idx = input.mtfBase[row] + col;
                            ch = input.mtfList[idx];
                            while (idx > input.mtfBase[row]) {
                                input.mtfList[idx] = input.mtfList[idx - 1];
                                idx--;
                            }
                            input.mtfBase[row]++;
                            while (row > 0) {
                                input.mtfBase[row]--;
                                input.mtfList[input.mtfBase[row]] = input.mtfList[input.mtfBase[row - 1] + 15];
                                row--;
                            }
                            input.mtfBase[0]--;
                            input.mtfList[input.mtfBase[0]] = ch;

                            // Once row 0 reaches the start of the area, there is no free slot for
                            // the next move, so all rows are copied back to the end in order.
                            if (input.mtfBase[0] == 0) {
                                // compact the move-to-front list to the end of the buffer
                                int pos = 4095;
                                for (int row2 = 15; row2 >= 0; row2--) {
                                    for (int col2 = 15; col2 >= 0; col2--) {
                                        input.mtfList[pos] = input.mtfList[input.mtfBase[row2] + col2];
                                        pos--;
                                    }
                                    input.mtfBase[row2] = pos + 1;
                                }
                            }
                        }
                        // mtfList entries are positions in usedBytes, so usedBytes maps them to
                        // the real byte for both the count and the table.
                        input.byteCounts[input.usedBytes[ch & 0xFF] & 0xFF]++;
                        Bzip2State.transformTable[nblock] = input.usedBytes[ch & 0xFF] & 0xFF;
                        nblock++;

                        if (groupLeft == 0) {
                            selectorIdx++;
                            groupLeft = 50;
                            byte sel = input.selectors[selectorIdx];
                            currentMinLen = input.minLengths[sel];
                            limit = input.limits[sel];
                            perm = input.perms[sel];
                            base = input.bases[sel];
                        }
                        groupLeft--;

                        len = currentMinLen;
                        code = getBits(len, input);
                        while (code > limit[len]) {
                            len++;
                            code = (code << 1) | getBit(input);
                        }
                        nextSym = perm[code - base[len]];
                    }
                }
            }

            // cumulativeCounts[c] becomes the number of block bytes below c. Each position k is
            // then stored above the low 8 bits of the entry at its byte's sorted slot, so each
            // entry keeps its byte in the low bits and a walk link above them.
            input.runRemaining = 0;
            input.currentByte = 0;
            input.cumulativeCounts[0] = 0;
            for (int k = 1; k <= 256; k++) {
                input.cumulativeCounts[k] = input.byteCounts[k - 1];
            }
            for (int k = 1; k <= 256; k++) {
                input.cumulativeCounts[k] += input.cumulativeCounts[k - 1];
            }
            for (int k = 0; k < nblock; k++) {
                byte ch = (byte) (Bzip2State.transformTable[k] & 0xFF);
                Bzip2State.transformTable[input.cumulativeCounts[ch & 0xFF]] |= k << 8;
                input.cumulativeCounts[ch & 0xFF]++;
            }

            // The walk starts from the entry linked from originalPointer. Its byte becomes
            // previousByte, the first lookahead, and decodedCount is 1 for that entry.
            input.tablePosition = Bzip2State.transformTable[input.originalPointer] >> 8;
            input.decodedCount = 0;
            input.tablePosition = Bzip2State.transformTable[input.tablePosition];
            input.previousByte = (byte) (input.tablePosition & 0xFF);
            input.tablePosition >>= 8;
            input.decodedCount++;
            input.blockLength = nblock;
            decodeBlockData(input);
            // Another block is read only if this one was fully written with nothing owed; a full
            // output stops decoding, and decompress reports what fit.
            moreBlocks = input.decodedCount == input.blockLength + 1 && input.runRemaining == 0;
        }
    }

    /**
     * The single decoder state shared by every call; decompress locks on it.
     */
    private static Bzip2State state = new Bzip2State();

    private static final byte getByte(Bzip2State input) {
        return (byte) getBits(8, input);
    }
}
