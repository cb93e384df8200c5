/*
 * Holds an ISAAC-style generator together with unrelated static helpers for audio settings, font
 * loading and span drawing. The constructor copies a seed into output and calls initState, which
 * scrambles the seed into memory and runs generate once. From then on next hands out the output
 * words from the top index downwards and starts a new generate pass after the last one is used.
 * The static methods only touch shared static fields, and each method bumps its own call counter
 * on entry.
 */
import java.awt.Font;
import java.awt.FontMetrics;

// ISAAC pseudo-random number generator.
final class IsaacRandom {
   /**
    * 256 words of generator state: initState fills it from the seed, and each generate pass
    * rewrites every entry in place.
    */
   private int[] memory;
   /**
    * Holds the seed until initState reads it, then holds the 256 results of the latest pass, which
    * next returns from index 255 down to 0.
    */
   private int[] output;
   /**
    * Running value carried through a pass. Each step adds it into the new memory word and then
    * replaces it with that step's result, and it carries over into the next pass.
    */
   private int accumulator;
   /**
    * Changed on every step by an alternating left or right shift, plus the memory word half the
    * table away.
    */
   private int state;
   /**
    * Raised by one at the start of each pass and then added into accumulator before the step loop.
    */
   private int counter;
   /**
    * Index of the most recently returned result. initState leaves it at 256, so the first next
    * call reads output[255] without running a pass.
    */
   private int outputIndex;
   static String[] stringTable;
   static int drawCount;
   static int mixCount;
   static int generateCount;
   static int setupCount;
   static int nextCount;
   static int fontCount;
   static int hits;
   /**
    * loadFont sets this to null whenever its type argument is not 2.
    */
   static int[] pendingFonts;

   /**
    * Walks each batch downwards, so results come out as 255, 254, …, 0 and then 255 of a fresh
    * batch. Example: right after construction outputIndex is 256, so this call returns output[255]
    * and leaves the index at 255.
    */
   final int next(int guard) {
      try {
         // The post-decrement tests the old value, so a new pass runs only after index 0 has been
         // handed out.
         if (this.outputIndex-- == 0) {
            this.generate((byte)-127);
            this.outputIndex = 255;
         }

         int discarded = -70 % ((guard - -17) / 39);
         nextCount++;
         return this.output[this.outputIndex];
      } catch (RuntimeException ex) {
         // Any runtime failure is rethrown through WrappedException.wrap, tagged with the method
         // and its arguments; every method here follows this pattern.
         throw WrappedException.wrap(ex, "ca.A(" + guard + ')');
      }
   }

   /**
    * The rate check comes first, so a rate outside 8000 to 48000 inclusive throws before any
    * shared field changes. That IllegalArgumentException is caught by the handler below and
    * rethrown wrapped.
    */
   final static void configureAudio(int priority, int guard, boolean stereo, int audioRate) {
      try {
         setupCount++;
         if (audioRate < 8000 || audioRate > 48000) {
            throw new IllegalArgumentException();
         }

         AudioState.stereo = stereo;
         ListUtils.audioPriority = priority;
         int discarded = -56 % ((-63 - guard) / 33);
         MiscUtil.outputRate = audioRate;
      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.C(" + priority + ',' + guard + ',' + stereo + ',' + audioRate + ')');
      }
   }

   /**
    * For each slot i, the step takes the old word x and stirs state. It then sets the new word to
    * memory[bits 2..9 of x] + state + accumulator. The result is memory[bits 10..17 of that new
    * word] + x, and it also becomes the new accumulator.
    */
   private final void generate(byte guard) {
      try {
         generateCount++;
         // counter is raised before it is added, so the first pass after construction adds 1 to
         // accumulator.
         this.accumulator += this.counter +=1;
         if (guard >= -126) {
            loadFont(72, (byte)-112, null, null);
         }

         for(int i = 0; 256 > i; ++i) {
            int x = this.memory[i];
            // The shift kind cycles with i mod 4. Java uses only the low five bits of a shift
            // count, so these are shifts of 13 left, 6 right, 2 left and 16 right.
            if ((i & 3) == 0) {
               this.state ^= this.state << 562843533;
            } else if ((i & 3) == 1) {
               this.state ^= this.state >>> -2099171642;
            } else if ((i & 3) == 2) {
               this.state ^= this.state << -1335733438;
            } else if ((i & 3) == 3) {
               this.state ^= this.state >>> -1281221584;
            }

            // Addition binds tighter than &, so the index is (i + 128) & 255; for example, i = 200
            // reads memory[72].
            this.state += this.memory[255 & i + 128];
            int y;
            this.memory[i] = y = this.memory[ArchiveUnpacker.bitAnd(x, 1020) >> -1668924606] + this.state - -this.accumulator;
            // memory[i] is written before this lookup, so the second index can land on the word
            // just stored.
            this.output[i] = this.accumulator = this.memory[ArchiveUnpacker.bitAnd(1020, y >> 253808232) >> -125508606] - -x;
         }

      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.D(" + guard + ')');
      }
   }

   // Loads the Helvetica font described by the given name into the given font slot.
   static final boolean loadFont(int slot, byte type, String font, client component) {
      try {
         fontCount++;
         // A null name fails here, and the failure is rethrown wrapped.
         font = font.toLowerCase();
         boolean fPrefix = false;
         if (type != 2) {
            pendingFonts = null;
         }

         // Prefixes and suffixes are stripped in a fixed order: helvetica, h, f, d, then .jf, b,
         // p. Example: "Helvetica12b.jf" loses "helvetica" and ".jf", sets bold from "b" and
         // parses 12. "fd11p" sets both flags and parses 11.
         if (font.startsWith("helvetica")) {
            font = font.substring(9);
         }

         if (font.startsWith("h")) {
            font = font.substring(1);
         }

         if (font.startsWith("f")) {
            font = font.substring(1);
            fPrefix = true;
         }

         boolean dPrefix = false;
         if (font.startsWith("d")) {
            font = font.substring(1);
            dPrefix = true;
         }

         if (font.endsWith(".jf")) {
            font = font.substring(0, font.length() - 3);
         }

         boolean bold = false;
         if (font.endsWith("b")) {
            bold = true;
            font = font.substring(0, font.length() - 1);
         }

         if (font.endsWith("p")) {
            font = font.substring(0, font.length() - 1);
         }

         // Text left over that is not a plain integer, such as an unknown suffix, throws
         // NumberFormatException, which is rethrown wrapped.
         int size = Integer.parseInt(font);
         Font awtFont = new Font("Helvetica", bold?Font.BOLD:Font.PLAIN, size);
         FontMetrics metrics = component.getFontMetrics(awtFont);
         // The length is reset before the glyphs load, and the copy below reads it only after the
         // loop, so its final value decides how many buffer bytes are kept.
         RenderState.fontDataLength = 855;
         String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:\'@#~,<.>/?\\| ";

         for(int index = 0; index < 95; ++index) {
            char toRender = charset.charAt(index);
            // index is the glyph's position in charset. type - 2 is passed on, which is 0 for the
            // nested reloads below, since they pass type 2.
            if(!QuickSort.loadGlyph(slot, index, metrics, awtFont, dPrefix, component, type - 2, toRender)) {
               // An early return skips the copy below, so fontData[slot] keeps its previous
               // contents.
               return false;
            }
         }

         // Each successful load stores a fresh array rather than writing into the one already in
         // the slot.
         FontStore.fontData[slot] = new byte[RenderState.fontDataLength];

         for(int index = 0; index < RenderState.fontDataLength; index++)
            FontStore.fontData[slot][index] = CacheFile.buffer[index];

         // A bold load with the slot flag set reloads the slot as "f<size>p". That reload then
         // also reloads as "d<size>p". Each load replaces fontData[slot], so the last nested load
         // wins. The chain ends because the generated names carry no "b" and no second "f".
         if (bold && SpriteImageSource.slotFlags[slot]) {
            SpriteImageSource.slotFlags[slot] = false;
            if(!loadFont(slot, (byte)2, "f" + size + "p", component))
               return false;
         }

         // Runs for any "f" name whose slot flag is false at this point, including a flag the
         // block above just cleared. Storing false leaves the flag as it is.
         if (fPrefix && !SpriteImageSource.slotFlags[slot]) {
            SpriteImageSource.slotFlags[slot] = false;
            if(!loadFont(slot, (byte)2, "d" + size + "p", component))
               return false;
         }

         return true;
      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.F(" + slot + ',' + type + ',' + (font != null?"{...}":"null") + ',' + (component != null?"{...}":"null") + ')');
      }
   }

   // Draws a half-transparent, shaded texture span, recomputing the perspective texture position every 16 pixels.
   static final void drawTranslucentSpan(int uStep, int guard, int u, int vStep, int vNum, int uNum, int depthStep, int[] texture, int shade, int[] pixels, int shadeStep, int length, int v, int depth, int offset) {
      try {
         drawCount++;
         // An empty or negative length draws nothing.
         if (length <= 0) {
            return;
         }

         int nextU = 0;
         int nextV = 0;
         // A zero depth skips the divide and leaves the next coordinates at 0. Otherwise each one
         // is the numerator over depth, shifted left by 6 (the low five bits of the count).
         // Example: uNum 100 and depth 2 give nextU = 50 << 6 = 3200.
         if (depth != 0) {
            nextV = vNum / depth << -449181242;
            nextU = uNum / depth << 937190470;
         }

         // Shade advances once per group of four pixels, by four times the given step.
         shadeStep <<= 2;
         // Only u is clamped, to 0..4032. v is not clamped here, and the 4032 mask bounds its part
         // of each texel index.
         if (nextU >= 0) {
            if (nextU > 4032) {
               nextU = 4032;
            }
         } else {
            nextU = 0;
         }

         // Unless guard equals -726961818, the method returns here without drawing.
         if (guard != -726961818) {
            return;
         }

         // Each pass covers up to 16 pixels. The old next values become the start, and new ones
         // come from the advanced numerators and depth. Example: length 20 draws one unrolled
         // block of 16, then the tail loop draws 4.
         for(int remaining = length; remaining > 0; remaining -= 16) {
            depth += depthStep;
            u = nextU;
            v = nextV;
            uNum += uStep;
            vNum += vStep;
            if (depth != 0) {
               nextV = vNum / depth << -512408058;
               nextU = uNum / depth << -726961818;
            }

            if (nextU < 0) {
               nextU = 0;
            } else if (nextU > 4032) {
               nextU = 4032;
            }

            // The gap is shifted right by 4, so u and v move a sixteenth of it per pixel; going
            // from 3200 to 3264 gives a step of 4.
            int uDelta = nextU - u >> 617202404;
            int vDelta = -v + nextV >> -696660092;
            // The shade bits masked by 0xc0000 sit above the 12 coordinate bits, so after u >> 6
            // they offset the texel index by 0, 4096, 8192 or 12288.
            u += 0xc0000 & shade;
            // Each texel is shifted right by shade >> 20 (the low five bits of the count), so a
            // larger shade shifts it further.
            int shift = shade >> -1448671052;
            shade += shadeStep;
            if (remaining >= 16) {
               // The array index is evaluated before the right-hand side, so after offset++ the
               // term pixels[offset - 1] reads the very pixel being written. Its old colour is
               // halved per channel and the shifted texel is added.
               pixels[offset++] = (texture[(u >> -1957590074) + ArchiveUnpacker.bitAnd(4032, v)] >>> shift) + ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> 2124135553);
               u += uDelta;
               v += vDelta;
               // Masking with 16711422 or 16711423 before the shift by 1, or with 8355711 after
               // it, gives the same result: each 8-bit channel of the old pixel is halved.
               pixels[offset++] = (ArchiveUnpacker.bitAnd(16711422, pixels[offset - 1]) >> 1103570113) + (texture[ArchiveUnpacker.bitAnd(4032, v) + (u >> 2017883846)] >>> shift);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = (ArchiveUnpacker.bitAnd(16711423, pixels[offset - 1]) >> -326805023) + (texture[(u >> -890883514) + ArchiveUnpacker.bitAnd(v, 4032)] >>> shift);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = (texture[ArchiveUnpacker.bitAnd(v, 4032) - -(u >> 721880646)] >>> shift) + (ArchiveUnpacker.bitAnd(16711423, pixels[offset - 1]) >> -858176319);
               v += vDelta;
               int steppedU = u + uDelta;
               int secondShift = shade >> -705502604;
               // After every fourth pixel, u keeps its low 12 bits and takes the current 0xc0000
               // shade bits, and a new shift is read before shade advances.
               u = (0xfff & steppedU) + (0xc0000 & shade);
               shade += shadeStep;
               pixels[offset++] = ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> -1594732127) + (texture[(u >> 665457222) + ArchiveUnpacker.bitAnd(v, 4032)] >>> secondShift);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = (texture[(u >> -830153786) + ArchiveUnpacker.bitAnd(4032, v)] >>> secondShift) - -ArchiveUnpacker.bitAnd(pixels[offset - 1] >> -62430047, 8355711);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = (texture[(u >> -1524711130) + ArchiveUnpacker.bitAnd(v, 4032)] >>> secondShift) - -(ArchiveUnpacker.bitAnd(pixels[offset - 1], 16711423) >> -603928767);
               u += uDelta;
               v += vDelta;
               pixels[offset++] = (ArchiveUnpacker.bitAnd(pixels[offset - 1], 16711422) >> -1947379583) + (texture[(u >> 906427526) + ArchiveUnpacker.bitAnd(4032, v)] >>> secondShift);
               v += vDelta;
               u = (0xc0000 & shade) + (u + uDelta & 0xfff);
               int thirdShift = shade >> 220234772;
               shade += shadeStep;
               pixels[offset++] = ArchiveUnpacker.bitAnd(pixels[offset - 1] >> -1341493311, 8355711) + (texture[(u >> -752820986) + ArchiveUnpacker.bitAnd(v, 4032)] >>> thirdShift);
               u += uDelta;
               v += vDelta;
               pixels[offset++] = (texture[(u >> 574974694) + ArchiveUnpacker.bitAnd(4032, v)] >>> thirdShift) + ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> -630375039);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = (ArchiveUnpacker.bitAnd(pixels[offset - 1], 16711423) >> -538567039) + (texture[(u >> 1000179110) + ArchiveUnpacker.bitAnd(4032, v)] >>> thirdShift);
               u += uDelta;
               v += vDelta;
               pixels[offset++] = (texture[ArchiveUnpacker.bitAnd(4032, v) + (u >> -1204449722)] >>> thirdShift) - -ArchiveUnpacker.bitAnd(pixels[offset - 1] >> -1124167871, 8355711);
               v += vDelta;
               u = (u + uDelta & 0xfff) - -(0xc0000 & shade);
               shift = shade >> -62819660;
               pixels[offset++] = ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> 1213166657) + (texture[(u >> -923457114) + ArchiveUnpacker.bitAnd(4032, v)] >>> shift);
               shade += shadeStep;
               u += uDelta;
               v += vDelta;
               pixels[offset++] = (texture[ArchiveUnpacker.bitAnd(4032, v) - -(u >> 1601524390)] >>> shift) - -ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> 1867222945);
               v += vDelta;
               u += uDelta;
               pixels[offset++] = ArchiveUnpacker.bitAnd(8355711, pixels[offset - 1] >> 817507809) + (texture[ArchiveUnpacker.bitAnd(v, 4032) + (u >> -277043802)] >>> shift);
               u += uDelta;
               v += vDelta;
               pixels[offset++] = (ArchiveUnpacker.bitAnd(16711423, pixels[offset - 1]) >> 234034017) + (texture[(u >> -894701754) + ArchiveUnpacker.bitAnd(v, 4032)] >>> shift);
            } else {
               for(int i = 0; i < remaining; ++i) {
                  pixels[offset++] = (texture[(u >> 142427078) + ArchiveUnpacker.bitAnd(v, 4032)] >>> shift) + ArchiveUnpacker.bitAnd(pixels[offset - 1] >> 1238265409, 8355711);
                  v += vDelta;
                  u += uDelta;
                  // Matches the unrolled block: after pixels i = 3, 7 and 11, the shade bits in u,
                  // the shift and shade itself are refreshed.
                  if ((i & 3) == 3) {
                     u = (0xc0000 & shade) + (u & 0xfff);
                     shift = shade >> 1481637716;
                     shade += shadeStep;
                  }
               }
            }
         }

      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.B(" + uStep + ',' + guard + ',' + u + ',' + vStep + ',' + vNum + ',' + uNum + ',' + depthStep + ',' + (texture != null?"{...}":"null") + ',' + shade + ',' + (pixels != null?"{...}":"null") + ',' + shadeStep + ',' + length + ',' + v + ',' + depth + ',' + offset + ')');
      }
   }

   /**
    * skip returns before anything changes. Otherwise eight mixers start equal and are scrambled,
    * then stored into memory in groups of eight, so every seed word affects the whole table before
    * the first pass.
    */
   private final void initState(boolean skip) {
      try {
         mixCount++;
         if (skip) {
            return;
         }

         int a = -1640531527;
         int b = -1640531527;
         int c = -1640531527;
         int d = -1640531527;
         int e = -1640531527;
         int f = -1640531527;
         int g = -1640531527;
         int h = -1640531527;

         int i;
         // Four warm-up rounds mix the eight equal starting values before any seed word is added.
         for(i = 0; 4 > i; ++i) {
            a ^= b << 1625537323;
            d += a;
            b += c;
            b ^= c >>> 825343266;
            e += b;
            c += d;
            c ^= d << 1122734120;
            f += c;
            d += e;
            d ^= e >>> -172451088;
            g += d;
            e += f;
            e ^= f << -1906163574;
            h += e;
            f += g;
            f ^= g >>> 674774628;
            a += f;
            g += h;
            g ^= h << 514848520;
            b += g;
            h += a;
            h ^= a >>> -128206519;
            c += h;
            a += b;
         }

         // The first sweep adds seed words from output in groups of eight and overwrites memory
         // with the mixed values.
         for(i = 0; i < 256; i += 8) {
            a += this.output[i];
            b += this.output[i - -1];
            c += this.output[i - -2];
            d += this.output[i - -3];
            e += this.output[i - -4];
            f += this.output[5 + i];
            g += this.output[6 + i];
            h += this.output[7 + i];
            a ^= b << -1632762261;
            d += a;
            b += c;
            b ^= c >>> 872724962;
            e += b;
            c += d;
            c ^= d << 170342536;
            f += c;
            d += e;
            d ^= e >>> 893211888;
            g += d;
            e += f;
            e ^= f << -161783126;
            h += e;
            f += g;
            f ^= g >>> -895408764;
            a += f;
            g += h;
            g ^= h << -1290998520;
            b += g;
            h += a;
            h ^= a >>> -1335217655;
            c += h;
            a += b;
            this.memory[i] = a;
            this.memory[i - -1] = b;
            this.memory[i - -2] = c;
            this.memory[i - -3] = d;
            this.memory[i - -4] = e;
            this.memory[5 + i] = f;
            this.memory[6 + i] = g;
            this.memory[i - -7] = h;
         }

         // The second sweep adds back the memory words just written, with the mixers still
         // carrying the end of the first sweep, so later seed words reach the earlier entries.
         for(i = 0; i < 256; i += 8) {
            a += this.memory[i];
            b += this.memory[i - -1];
            c += this.memory[i - -2];
            d += this.memory[i - -3];
            e += this.memory[i - -4];
            f += this.memory[i - -5];
            g += this.memory[i - -6];
            h += this.memory[i - -7];
            a ^= b << -1632762261;
            d += a;
            b += c;
            b ^= c >>> 872724962;
            e += b;
            c += d;
            c ^= d << 170342536;
            f += c;
            d += e;
            d ^= e >>> 893211888;
            g += d;
            e += f;
            e ^= f << -161783126;
            h += e;
            f += g;
            f ^= g >>> -895408764;
            a += f;
            g += h;
            g ^= h << -1290998520;
            b += g;
            h += a;
            h ^= a >>> -1335217655;
            c += h;
            a += b;
            this.memory[i] = a;
            this.memory[i - -1] = b;
            this.memory[i - -2] = c;
            this.memory[i - -3] = d;
            this.memory[i - -4] = e;
            this.memory[i - -5] = f;
            this.memory[6 + i] = g;
            this.memory[7 + i] = h;
         }

         // This first pass overwrites the seed left in output with real results.
         this.generate((byte)-127);
         this.outputIndex = 256;

      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.E(" + skip + ')');
      }
   }

   /**
    * The seed is copied into output, and slots past its length stay zero. A null seed, or one
    * longer than 256 words, fails and is rethrown wrapped.
    */
   IsaacRandom(int[] seed) {
      this.memory = new int[256];
      this.output = new int[256];

      try {
         for(int index = 0; index < seed.length; ++index) {
            this.output[index] = seed[index];
         }

         this.initState(false);

      } catch (RuntimeException ex) {
         throw WrappedException.wrap(ex, "ca.<init>(" + (seed != null?"{...}":"null") + ')');
      }
   }

   static {
      hits = 0;
      generateCount = 0;
      pendingFonts = null;
   }
}
