/**
 * Draws one horizontal span of a texture-mapped, shaded polygon into a pixel array. Texture
 * coordinates are divided by depth only at the start of each 16-pixel block and stepped linearly
 * between those samples. u and v are fixed-point coordinates whose masked bits form the texture
 * index. A shade value, stepped every four pixels, adds bits to u and sets the unsigned right
 * shift applied to each texel. Zero texels are skipped, which leaves the destination pixel
 * unchanged, and a RuntimeException is rethrown wrapped with every argument.
 */
final class ScanlineRenderer {
        static int callCount;
    static int[] scratchBuffer;
    static String[] diagLabels;

    /**
     * uNumerator, vNumerator and depth are the perspective numerators and denominator at the start
     * of the span, and they advance by uStep, vStep and depthStep once per 16-pixel block. u, v
     * and texel are overwritten before they are read. With controlFlag 0, exactly length pixels
     * from pixels[offset] are visited, so pixels needs at least offset + length elements.
     */
    static final void drawTexturedSpan(int length, int vStep, int depth, int u, int uNumerator, int[] pixels, int shadeStep, int depthStep, int uStep, int offset, int v, boolean dummy, int texel, int vNumerator, int[] texture, int shade) {
        // Whenever controlFlag is nonzero, a u sample above 16256 is reset to 0 instead of being
        // clamped to 16256.
        int controlFlag = client.controlFlag;
        try {
            callCount++;
            // A length of zero or less draws nothing.
            if (length <= 0) {

            } else {
                if (dummy) {
                    drawTexturedSpan(-65, 58, -70, -107, -31, null, 67, -89, 82, 115, -45, false, -25, 80, null, 35);
                }
                int nextU = 0;
                int nextV = 0;
                // A depth of 0 skips the divide, which leaves the first samples at 0.
                if (depth != 0) {
                    nextU = uNumerator / depth << -1248607609;
                    nextV = vNumerator / depth << 165372839;
                }
                // shade advances only once every four pixels, so its step is multiplied by four
                // here.
                shadeStep <<= 2;
                // ~nextU > -1 means nextU < 0, so the u sample is clamped to the range 0 to 16256.
                if (~nextU > -1) {
                    nextU = 0;
                } else if (nextU > 16256) {
                    nextU = 16256;
                    if (controlFlag != 0) {
                        nextU = 0;
                    }
                }
                int remaining = length;
                // With controlFlag 0, the loop checks remaining before every block and returns
                // once it is 0 or less.
                boolean checkRemaining = controlFlag == 0;
                while (true) {
                    if (checkRemaining) {
                        if (remaining <= 0) {
                            return;
                        }
                        checkRemaining = false;
                    } else {
                        // perspective divide once per 16 pixels, interpolate linearly in between
                        vNumerator += vStep;
                        // u and v take the sample at the start of the block, and nextU and nextV
                        // become the sample one block later.
                        u = nextU;
                        uNumerator += uStep;
                        v = nextV;
                        depth += depthStep;
                        // A zero depth keeps the previous nextU and nextV, so the block is drawn
                        // toward the last computed endpoints.
                        if (depth != 0) {
                            nextV = vNumerator / depth << -107796313;
                            nextU = uNumerator / depth << -1562709049;
                        }
                        // ~nextU < -16257 means nextU > 16256, the same clamp as the one before
                        // the loop.
                        if (~nextU > -1) {
                            nextU = 0;
                        } else if (~nextU < -16257) {
                            nextU = 16256;
                            if (controlFlag != 0) {
                                nextU = 0;
                            }
                        }
                        // The per-pixel steps are the difference between the block's end and start
                        // samples, scaled down by a right shift.
                        int vDelta = -v + nextV >> 1135325476;
                        int uDelta = -u + nextU >> -648552636;
                        // The bits of shade masked by 0x600000 are added to u and the texel shift
                        // is taken from shade, both before shade advances by its four-pixel step.
                        u += shade & 0x600000;
                        int shift = shade >> 1010050263;
                        shade += shadeStep;
                        span:
                        {
                            // ~remaining > -17 means fewer than 16 pixels remain. They are drawn
                            // one at a time, and break span skips the unrolled block.
                            if (~remaining > -17) {
                                int index = 0;
                                boolean checkIndex = controlFlag == 0;
                                while (true) {
                                    if (checkIndex) {
                                        if (index >= remaining) {
                                            if (controlFlag != 0) {
                                                break;
                                            }
                                            break span;
                                        }
                                        checkIndex = false;
                                    } else {
                                        // v masked by 0x3f80 keeps bits 7 to 13, giving a multiple
                                        // of 128, and u shifted down is added to it. The texel is
                                        // then shifted right by shift without sign extension.
                                        texel = (texture[(v & 0x3f80) + (u >> 2097693351)] >>> shift);
                                        if (texel != 0) {

                                            pixels[offset] = texel;
                                        }
                                        offset++;
                                        v += vDelta;
                                        u += uDelta;

                                        // the shade is refreshed every 4 pixels
                                        if (~(index & 3) == -4) {
                                            // ~(index & 3) == -4 holds when index & 3 is 3, that
                                            // is after the 4th, 8th and 12th pixels. Masking u to
                                            // its low 14 bits first drops the old shade bits, so
                                            // the new ones replace them rather than adding up.
                                            u = (u & 0x3fff) + (shade & 0x600000);
                                            shift = shade >> 89217367;
                                            shade += shadeStep;
                                        }
                                        index++;
                                        checkIndex = true;
                                    }
                                }
                            }
                            // unrolled 16 pixels, shade refreshed every 4
                            texel = (texture[(v & 0x3f80) + (u >> 14661127)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            v += vDelta;
                            u += uDelta;
                            offset++;
                            texel = (texture[(v & 0x3f80) - -(u >> 596834919)] >>> shift);
                            // ~texel != -1 is the same as texel != 0, the same zero-texel test
                            // written another way.
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            v += vDelta;
                            u += uDelta;
                            offset++;
                            texel = (texture[(v & 0x3f80) - -(u >> -173117241)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            offset++;
                            u += uDelta;
                            v += vDelta;
                            texel = (texture[(u >> 511560199) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            u += uDelta;
                            v += vDelta;
                            offset++;
                            // Every fourth pixel, u swaps its shade bits for the current ones and
                            // shift follows shade; shade advances after the next texel is read.
                            u = (u & 0x3fff) - -(shade & 0x600000);
                            shift = shade >> -1242183529;
                            texel = (texture[(u >> -297528697) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            shade += shadeStep;
                            u += uDelta;
                            offset++;
                            v += vDelta;
                            texel = (texture[(u >> 982999847) + (0x3f80 & v)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            offset++;
                            v += vDelta;
                            u += uDelta;
                            texel = (texture[(u >> -482817081) + (0x3f80 & v)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            v += vDelta;
                            offset++;
                            u += uDelta;
                            texel = (texture[(u >> 2025025383) + (v & 0x3f80)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            offset++;
                            u += uDelta;
                            v += vDelta;
                            u = (0x3fff & u) + (shade & 0x600000);
                            shift = shade >> -562015433;
                            shade += shadeStep;
                            texel = (texture[(u >> 593102407) + (v & 0x3f80)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            offset++;
                            v += vDelta;
                            u += uDelta;
                            texel = (texture[(u >> -1787695897) + (v & 0x3f80)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            u += uDelta;
                            offset++;
                            v += vDelta;
                            texel = (texture[(u >> -1796522425) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            u += uDelta;
                            v += vDelta;
                            offset++;
                            texel = (texture[(u >> 925242215) + (0x3f80 & v)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            v += vDelta;
                            u += uDelta;
                            offset++;
                            u = (0x3fff & u) + (shade & 0x600000);
                            shift = shade >> -1220260585;
                            shade += shadeStep;
                            texel = (texture[(u >> 1546866471) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            u += uDelta;
                            offset++;
                            v += vDelta;
                            texel = (texture[(u >> 68161031) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            offset++;
                            u += uDelta;
                            v += vDelta;
                            texel = (texture[(u >> -893292601) + (v & 0x3f80)] >>> shift);
                            if (texel != 0) {

                                pixels[offset] = texel;
                            }
                            u += uDelta;
                            v += vDelta;
                            offset++;
                            texel = (texture[(u >> -1970631129) + (v & 0x3f80)] >>> shift);
                            if (~texel != -1) {

                                pixels[offset] = texel;
                            }
                            offset++;
                        }
                        // The block's 16 pixels are taken off the count. After a short tail the
                        // count drops to 0 or below, and the next check returns.
                        remaining -= 16;
                        checkRemaining = true;
                    }
                }
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("b.A(").append(length).append(',').append(vStep).append(',').append(depth).append(',')
                            .append(u).append(',').append(uNumerator).append(',').append(pixels != null ? "{...}" : "null")
                            .append(',').append(shadeStep).append(',').append(depthStep).append(',').append(uStep).append(',')
                            .append(offset).append(',').append(v).append(',').append(dummy).append(',').append(texel)
                            .append(',').append(vNumerator).append(',').append(texture != null ? "{...}" : "null")
                            .append(',').append(shade).append(')').toString());
        }

    }
}
