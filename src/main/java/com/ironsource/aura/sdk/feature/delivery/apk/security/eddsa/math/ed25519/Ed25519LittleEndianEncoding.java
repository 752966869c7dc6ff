/*
 * Converts field elements modulo 2^255-19 between ten signed int limbs and the 32-byte
 * little-endian form. The limbs alternate 26 and 25 bits, so limb i starts at bit ceil(25.5*i): 0,
 * 26, 51, 77, 102, 128, 153, 179, 204, 230. encode first reduces the value into [0, p) and then
 * packs those bit ranges into bytes. decode reads the same ranges back through load3 and load4 and
 * balances them with rounded carries. isNegative calls encode, so it sees the fully reduced value.
 */
package com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.ed25519;

import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.Encoding;
import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.FieldElement;

/**
 * Little-endian encoding and decoding of field elements modulo
 * q = 2^255-19.
 */
public class Ed25519LittleEndianEncoding extends Encoding {

    @Override
    public byte[] encode(FieldElement x) {

        // The cast means encode accepts only Ed25519FieldElement; any other FieldElement throws
        // ClassCastException.
        int[] h = ((Ed25519FieldElement) x).limbs;
        int h0 = h[0];
        int h1 = h[1];
        int h2 = h[2];
        int h3 = h[3];
        int h4 = h[4];
        int h5 = h[5];
        int h6 = h[6];
        int h7 = h[7];
        int h8 = h[8];
        int h9 = h[9];
        int q;

        // The chain computes the final carry of roughly h + 19, so q is 1 when h >= p and 0
        // otherwise. For h = p (h0 = 2^26-19, every other limb at its maximum), the first step
        // gives 19, h0 + 19 = 2^26 carries 1, and each later limb overflows by exactly 1, so q =
        // 1. For p-1, h0 + 19 = 2^26-1 carries 0 and q stays 0.
        q = (19 * h9 + (((int) 1) << 24)) >> 25;
        q = (h0 + q) >> 26;
        q = (h1 + q) >> 25;
        q = (h2 + q) >> 26;
        q = (h3 + q) >> 25;
        q = (h4 + q) >> 26;
        q = (h5 + q) >> 25;
        q = (h6 + q) >> 26;
        q = (h7 + q) >> 25;
        q = (h8 + q) >> 26;
        q = (h9 + q) >> 25;

        // Goal: Output h-(2^255-19)q, which is between 0 and 2^255-20.
        h0 += 19 * q;
        // Goal: Output h-2^255 q, which is between 0 and 2^255-20.

        int carry0, carry1, carry2, carry3, carry4, carry5, carry6, carry7, carry8, carry9;
        // This carry pass leaves every limb non-negative and within its 26- or 25-bit width, which
        // the byte packing below needs. For h = p, adding 19 to h0 ripples a carry through all ten
        // limbs and leaves them all zero.
        carry0 = h0 >> 26;
        h1 += carry0;
        h0 -= carry0 << 26;
        carry1 = h1 >> 25;
        h2 += carry1;
        h1 -= carry1 << 25;
        carry2 = h2 >> 26;
        h3 += carry2;
        h2 -= carry2 << 26;
        carry3 = h3 >> 25;
        h4 += carry3;
        h3 -= carry3 << 25;
        carry4 = h4 >> 26;
        h5 += carry4;
        h4 -= carry4 << 26;
        carry5 = h5 >> 25;
        h6 += carry5;
        h5 -= carry5 << 25;
        carry6 = h6 >> 26;
        h7 += carry6;
        h6 -= carry6 << 26;
        carry7 = h7 >> 25;
        h8 += carry7;
        h7 -= carry7 << 25;
        carry8 = h8 >> 26;
        h9 += carry8;
        h8 -= carry8 << 26;
        // carry9 is not added anywhere, and dropping it removes 2^255*q from the value.
        carry9 = h9 >> 25;
        h9 -= carry9 << 25;

        byte[] s = new byte[32];

        // Each byte takes eight bits starting at bit 8*k. A byte that straddles two limbs ORs the
        // high bits of one with the next limb shifted left by its start offset; for example, byte
        // 3 takes bits 24-25 of h0 and h1 shifted left by 2. The (byte) cast keeps only the low
        // eight bits.
        s[0] = (byte) (h0);
        s[1] = (byte) (h0 >> 8);
        s[2] = (byte) (h0 >> 16);
        s[3] = (byte) ((h0 >> 24) | (h1 << 2));
        s[4] = (byte) (h1 >> 6);
        s[5] = (byte) (h1 >> 14);
        s[6] = (byte) ((h1 >> 22) | (h2 << 3));
        s[7] = (byte) (h2 >> 5);
        s[8] = (byte) (h2 >> 13);
        s[9] = (byte) ((h2 >> 21) | (h3 << 5));
        s[10] = (byte) (h3 >> 3);
        s[11] = (byte) (h3 >> 11);
        s[12] = (byte) ((h3 >> 19) | (h4 << 6));
        s[13] = (byte) (h4 >> 2);
        s[14] = (byte) (h4 >> 10);
        s[15] = (byte) (h4 >> 18);
        s[16] = (byte) (h5);
        s[17] = (byte) (h5 >> 8);
        s[18] = (byte) (h5 >> 16);
        s[19] = (byte) ((h5 >> 24) | (h6 << 1));
        s[20] = (byte) (h6 >> 7);
        s[21] = (byte) (h6 >> 15);
        s[22] = (byte) ((h6 >> 23) | (h7 << 3));
        s[23] = (byte) (h7 >> 5);
        s[24] = (byte) (h7 >> 13);
        s[25] = (byte) ((h7 >> 21) | (h8 << 4));
        s[26] = (byte) (h8 >> 4);
        s[27] = (byte) (h8 >> 12);
        s[28] = (byte) ((h8 >> 20) | (h9 << 6));
        s[29] = (byte) (h9 >> 2);
        s[30] = (byte) (h9 >> 10);
        s[31] = (byte) (h9 >> 18);

        return s;
    }

    /**
     * Reads in[offset..offset+2] as an unsigned little-endian value below 2^24.
     */
    static int load3(byte[] in, int offset) {
        int result;
        result = (in[offset++] & 0xff);
        result |= ((in[offset++] & 0xff) << 8);
        result |= ((in[offset] & 0xff) << 16);
        return result;
    }

    static long load4(byte[] in, int offset) {
        long result;
        result = (in[offset++] & 0xff);
        result |= ((in[offset++] & 0xff) << 8);
        result |= ((in[offset++] & 0xff) << 16);
        result |= ((in[offset] & 0xff) << 24);
        // The byte shifted left by 24 is an int and is negative when that byte's top bit is set.
        // Widening it to long sign-extends it, and the mask clears those upper bits again.
        return result & 0xffffffffL;
    }

    @Override
    public FieldElement decode(byte[] in) {

        long tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8, tmp9;

        // Each load starts at the byte that holds the limb's first bit and is shifted so that bit
        // lands at position 0. For example, limb 1 starts at bit 26, byte 4 starts at bit 32, so
        // the load is shifted by 6. Every input bit is read once, but a tmp can be wider than its
        // limb; tmp0 holds bits 0-31, and bits 26-31 move into tmp1 through carry0. The input must
        // have at least 32 bytes, or the loads throw ArrayIndexOutOfBoundsException.
        tmp0 = load4(in, 0);
        tmp1 = load3(in, 4) << 6;
        tmp2 = load3(in, 7) << 5;
        tmp3 = load3(in, 10) << 3;
        tmp4 = load3(in, 13) << 2;
        tmp5 = load4(in, 16);
        tmp6 = load3(in, 20) << 7;
        tmp7 = load3(in, 23) << 5;
        tmp8 = load3(in, 26) << 4;
        // The mask keeps the low 23 of the 24 loaded bits, so bit 255 of the input is ignored.
        tmp9 = (load3(in, 29) & 8388607) << 2;

        long carry0;
        long carry1;
        long carry2;
        long carry3;
        long carry4;
        long carry5;
        long carry6;
        long carry7;
        long carry8;
        long carry9;

        // Adding half the limb base before shifting rounds the carry, so the limb left behind is
        // signed and centred; tmp1 = 2^25-1 gives carry 1 and leaves -1. carry9 goes into tmp0
        // multiplied by 19 because 2^255 is congruent to 19 mod p.
        carry9 = (tmp9 + (long) (1 << 24)) >> 25;
        tmp0 += carry9 * 19;
        tmp9 -= carry9 << 25;
        carry1 = (tmp1 + (long) (1 << 24)) >> 25;
        tmp2 += carry1;
        tmp1 -= carry1 << 25;
        carry3 = (tmp3 + (long) (1 << 24)) >> 25;
        tmp4 += carry3;
        tmp3 -= carry3 << 25;
        carry5 = (tmp5 + (long) (1 << 24)) >> 25;
        tmp6 += carry5;
        tmp5 -= carry5 << 25;
        carry7 = (tmp7 + (long) (1 << 24)) >> 25;
        tmp8 += carry7;
        tmp7 -= carry7 << 25;

        // The even limbs are carried after the odd ones, so they absorb the carries just added to
        // them from the odd pass.
        carry0 = (tmp0 + (long) (1 << 25)) >> 26;
        tmp1 += carry0;
        tmp0 -= carry0 << 26;
        carry2 = (tmp2 + (long) (1 << 25)) >> 26;
        tmp3 += carry2;
        tmp2 -= carry2 << 26;
        carry4 = (tmp4 + (long) (1 << 25)) >> 26;
        tmp5 += carry4;
        tmp4 -= carry4 << 26;
        carry6 = (tmp6 + (long) (1 << 25)) >> 26;
        tmp7 += carry6;
        tmp6 -= carry6 << 26;
        carry8 = (tmp8 + (long) (1 << 25)) >> 26;
        tmp9 += carry8;
        tmp8 -= carry8 << 26;

        int[] h = new int[10];
        h[0] = (int) tmp0;
        h[1] = (int) tmp1;
        h[2] = (int) tmp2;
        h[3] = (int) tmp3;
        h[4] = (int) tmp4;
        h[5] = (int) tmp5;
        h[6] = (int) tmp6;
        h[7] = (int) tmp7;
        h[8] = (int) tmp8;
        h[9] = (int) tmp9;

        return new Ed25519FieldElement(field, h);
    }

    @Override
    public boolean isNegative(FieldElement x) {
        // The result is the low bit of the reduced value, so it is true exactly when that value is
        // odd.
        return (encode(x)[0] & 1) != 0;
    }
}
