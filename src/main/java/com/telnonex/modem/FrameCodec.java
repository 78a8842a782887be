/*
 * Maps each byte to a 10-bit line symbol and back. The low five bits select one of 32 six-bit
 * codewords and the top three bits one of nine four-bit codewords, both filled in the static
 * block. encode sends each codeword or its bit complement so that the running ones-minus-zeros
 * count in a TrellisState stays near zero, so one state must go through resetState and then every
 * encode call of a stream, in order. decodeSymbol needs no state: it looks both parts up in
 * inverse tables and reports through a SymbolKind holder whether the symbol was data, a sentinel
 * or an error.
 */
package com.telnonex.modem;

final class FrameCodec {

    /**
     * Indexed by the low five bits of a byte; each entry keeps its six bits and their
     * ones-minus-zeros weight.
     */
    private static final Codeword[] codewords = new Codeword[32];
    private static final Codeword[] shortCodewords = new Codeword[9];
    /**
     * Indexed by the low six bits of a received symbol; entries 0 to 31 give the five data bits,
     * negative entries mark patterns that are not valid low codewords.
     */
    private static final int[] inverseMap = new int[]{
        -1, -2, -3, -4, -5, 23, 8, -6,
        -7, 27, 4, 20, 24, 12, 28, -8,
        -9, 29, 2, 18, 31, 10, 26, 15,
        0, 6, 22, 16, 14, 1, 30, -10,
        -11, 30, 1, 17, 16, 9, 25, 0,
        15, 5, 21, 31, 13, 2, 29, -12,
        -13, 3, 19, 24, 11, 4, 27, -14,
        7, 8, 23, -15, -16, -17, -18, -19};
    /**
     * Indexed by symbol bits 6 to 9; entries 0 to 7 give the top three data bits, negative entries
     * mark invalid high codewords.
     */
    private static final int[] branchMap = new int[]{
        -1, 7, 4, -2, 0, 2, 6, 7,
        7, 1, 5, 0, 3, 4, 7, -3};
    private static final int sentinelA;
    private static final int sentinelB;
    public static final int sentinelAByte;
    public static final int sentinelBByte;

    private static Codeword parseCodeword(String bits) { // Raw codeword parse
        int value;
        int h;
        value = Integer.parseInt(bits, 2);
        // Weight is ones minus zeros over six bits, 2 × ones − 6: "100111" has four ones and gets
        // 2, a balanced word gets 0.
        h = (Integer.bitCount(value) << 1) - 6;
        return new Codeword(value, h);
    }

    private static Codeword parseShortCodeword(String bits) {
        int value;
        int h;
        value = Integer.parseInt(bits, 2);
        // Same weight over four bits, 2 × ones − 4: "1011" has three ones and gets 2.
        h = (Integer.bitCount(value) << 1) - 4;
        return new Codeword(value, h);
    }

    private static int combineCode(String first, String second) {
        int a;
        int b;
        a = Integer.parseInt(first, 2);
        b = Integer.parseInt(second, 2);
        // The first string lands in bits 0 to 5 and the second in bits 6 to 9, the layout encode
        // produces.
        return a + (b << 6); // Pack 10 bits
    }

    /**
     * Reset trellis state
     */
    static void resetState(TrellisState state) {
        state.metric = -1; // Default metric
    }

    /**
     * Encode byte to line symbol
     */
    static short encode(TrellisState state, byte input) {
        int index;
        int select;
        int lowWeight;
        int lowBits;
        int highValue;
        // The shift and mask below take bits 5 to 7; the mask also drops the sign extension of a
        // negative byte.
        index = input & 31;
        select = input >> 5 & 7;
        lowWeight = codewords[index].weight;
        // If adding this weight would move the count beyond ±2 the complement is sent instead;
        // complementing six bits negates the weight, so subtracting tracks what is really sent.
        if (Math.abs(state.metric + lowWeight) > 2) {
            state.metric -= lowWeight;
            lowBits = ~codewords[index].bits & 63; // Inverted pair
        } else {
            state.metric = lowWeight + state.metric;
            lowBits = codewords[index].bits;
        }
        // For top value 7, the alternate short codeword at index 8 is used when the count is
        // negative and the low word's top two bits are both 1, or the count is positive and both
        // are 0.
        if (select == 7 && (state.metric < 0 && (lowBits & 48) == 48 || state.metric > 0 && (lowBits & 48) == 0)) {
            select = 8; // Use alternate
        }
        highValue = shortCodewords[select].weight;
        if (Math.abs(state.metric + highValue) > 2) {
            state.metric -= highValue;
            highValue = ~shortCodewords[select].bits & 15; // Inverted short
        } else {
            state.metric = highValue + state.metric;
            highValue = shortCodewords[select].bits;
        }
        // Example from reset (metric −1), input 0: low weight 2 gives |1| ≤ 2, so metric 1 and
        // bits 100111 (39); short weight 2 gives |3| > 2, so metric −1 and complement 0100 (4);
        // result 4 << 6 | 39 = 295.
        return (short) ((highValue << 6 | lowBits) & 1023); // Combine to 10 bits
    }

    /**
     * Decode line symbol
     */
    static byte decodeSymbol(TrellisState state, short symbol, SymbolKind kind) {
        byte value;
        int code;
        // A negative result from either table means that half is not a data codeword.
        code = branchMap[symbol >> 6 & 15]; // High part
        value = (byte) inverseMap[symbol & 63]; // Low part
        if (value >= 0 && code >= 0) { // Both valid
            value = (byte) ((byte) (value & 31) | (byte) (code & 7) << 5);
            kind.kind = SymbolKind.DATA;
        } else if (symbol == sentinelA) {
            value = (byte) sentinelAByte;
            kind.kind = SymbolKind.SENTINEL_A;
        } else if (symbol == sentinelB) {
            value = (byte) sentinelBByte;
            kind.kind = SymbolKind.SENTINEL_B;
        } else {
            // Callers must check kind before using the value, since errors also yield a byte.
            value = 0;
            kind.kind = SymbolKind.ERROR;
        }
        return value;
    }

    /**
     * Running disparity carried between encode calls.
     */
    static final class TrellisState {
        int metric;
    }

    static final class Codeword {
        final int bits;
        final int weight;

        Codeword(int bits, int weight) {
            this.bits = bits;
            this.weight = weight;
        }
    }

    /**
     * The four static instances are kind values compared by reference; an instance from the
     * no-argument constructor is a holder whose kind field decodeSymbol fills in.
     */
    static final class SymbolKind {
        static final SymbolKind DATA = new SymbolKind(0);
        static final SymbolKind SENTINEL_A = new SymbolKind(1);
        static final SymbolKind SENTINEL_B = new SymbolKind(2);
        static final SymbolKind ERROR = new SymbolKind(3);

        SymbolKind kind;
        private final int ordinal;

        private SymbolKind(int ordinal) {
            this.ordinal = ordinal;
        }

        SymbolKind() {
            this(0);
        }

        int getOrdinal() {
            return ordinal;
        }
    }

    static {
        codewords[0] = parseCodeword("100111"); // CW 00
        codewords[1] = parseCodeword("011101"); // CW 01
        codewords[2] = parseCodeword("101101"); // CW 02
        codewords[3] = parseCodeword("110001"); // CW 03
        codewords[4] = parseCodeword("110101"); // CW 04
        codewords[5] = parseCodeword("101001"); // CW 05
        codewords[6] = parseCodeword("011001"); // CW 06
        codewords[7] = parseCodeword("111000"); // CW 07
        codewords[8] = parseCodeword("111001"); // CW 08
        codewords[9] = parseCodeword("100101"); // CW 09
        codewords[10] = parseCodeword("010101"); // CW 0A
        codewords[11] = parseCodeword("110100"); // CW 0B
        codewords[12] = parseCodeword("001101"); // CW 0C
        codewords[13] = parseCodeword("101100"); // CW 0D
        codewords[14] = parseCodeword("011100"); // CW 0E
        codewords[15] = parseCodeword("010111"); // CW 0F
        codewords[16] = parseCodeword("011011"); // CW 10
        codewords[17] = parseCodeword("100011"); // CW 11
        codewords[18] = parseCodeword("010011"); // CW 12
        codewords[19] = parseCodeword("110010"); // CW 13
        codewords[20] = parseCodeword("001011"); // CW 14
        codewords[21] = parseCodeword("101010"); // CW 15
        codewords[22] = parseCodeword("011010"); // CW 16
        codewords[23] = parseCodeword("111010"); // CW 17
        codewords[24] = parseCodeword("110011"); // CW 18
        codewords[25] = parseCodeword("100110"); // CW 19
        codewords[26] = parseCodeword("010110"); // CW 1A
        codewords[27] = parseCodeword("110110"); // CW 1B
        codewords[28] = parseCodeword("001110"); // CW 1C
        codewords[29] = parseCodeword("101110"); // CW 1D
        codewords[30] = parseCodeword("011110"); // CW 1E
        codewords[31] = parseCodeword("101011"); // CW 1F
        shortCodewords[0] = parseShortCodeword("1011"); // short 0
        shortCodewords[1] = parseShortCodeword("1001"); // short 1
        shortCodewords[2] = parseShortCodeword("0101"); // short 2
        shortCodewords[3] = parseShortCodeword("1100"); // short 3
        shortCodewords[4] = parseShortCodeword("1101"); // short 4
        shortCodewords[5] = parseShortCodeword("1010"); // short 5
        shortCodewords[6] = parseShortCodeword("0110"); // short 6
        shortCodewords[7] = parseShortCodeword("1110"); // short 7
        shortCodewords[8] = parseShortCodeword("0111");
        sentinelA = combineCode("000111", "1010");
        sentinelB = combineCode("000111", "0011"); // C7
        sentinelAByte = sentinelA;
        sentinelBByte = sentinelB;
    }
}
