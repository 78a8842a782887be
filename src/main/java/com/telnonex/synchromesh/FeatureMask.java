/*
 * Answers whether a feature number from 1 to 127 is supported at a given tier. Tiers 11 and 12
 * read fixed shared tables, tier 13 and up read the instance's own bits, and lower tiers support
 * nothing. The byte constructor and toBytes share one layout, so a 16-byte array from toBytes
 * reads back into an equal mask.
 */
package com.telnonex.synchromesh;

import java.util.BitSet;

public class FeatureMask {
  public static int tierOneStart = 11;
  public static int tierTwoStart = 13;
  private static BitSet tierZeroBits = new BitSet(128), tierOneBits = new BitSet(128), tierTwoBits = new BitSet(128);
  static {
    // Bits 0–33, 0–36 and 0–38 are set, covering features 1–34, 1–37 and 1–39.
    tierZeroBits.set(0, 34, true);
    tierOneBits.set(0, 37, true);
    tierTwoBits.set(0, 39, true);
  }
  /**
   * Indexed by tier minus 11.
   */
  private static BitSet[] tierBits = new BitSet[] {
    tierZeroBits,
    tierOneBits,
    tierTwoBits,
  };
  private BitSet bits;
  private int tier;

  public FeatureMask() {
    this.bits = (BitSet) tierZeroBits.clone();
    this.tier = 11;
  }

  /**
   * Bit j of byte i sets index 8i+j, least significant bit first; {0x05} sets indices 0 and 2,
   * which are features 1 and 3.
   */
  public FeatureMask(int tier, byte[] bytes) {
    int bytesRead = 0;
    this.bits = new BitSet(128);
    for (byte b : bytes) {
      int bitsLeft = 8;
      while (bitsLeft-- > 0) {
        if ((b & 1) != 0) {
          bits.set(bytesRead);
        }
        b >>>= 1;
        bytesRead++;
      }
    }
    this.tier = tier;
  }

  public boolean isSupported(int featureCode) {
    return isSupportedAt(tier, featureCode);
  }

  public boolean isSupportedAt(int tier2, int featureCode) {
    // Feature n reads bit n-1; at tier 12 feature 37 reads tierOneBits bit 36, which is set, while
    // at tier 11 that bit is clear.
    return (tier2 < tierOneStart || featureCode <= 0 || featureCode > 127) ? false : tier2 < tierTwoStart ? tierBits[tier2 - tierOneStart].get(featureCode - 1) : bits.get(featureCode - 1);
  }

  public boolean supportsCore() {
    // Needs bits 34–36, so the tier 11 table never passes.
    return isSupported(35) && isSupported(37) && isSupported(36);
  }

  public boolean supportsPairing() {
    return isSupported(39);
  }

  public boolean supportsSync() {
    return isSupported(38);
  }
  
  public boolean supportsUpdates() {
    return isSupported(48);
  }

  // Features 40..43 are past the fixed tables, so only a band that reports its own bits has them.
  public boolean supportsStepOffset() {
    return isSupported(40);
  }

  public boolean supportsDailySummary() {
    return isSupported(41);
  }

  public boolean supportsRestrictions() {
    return isSupported(42);
  }

  public boolean supportsPartialMinuteData() {
    return isSupported(43);
  }

  public static byte[] toBytes(int tier) {
    // Tier 13 takes tierBits[2], the same table used above 13.
    BitSet bits = tier < tierOneStart ? tierZeroBits : tier <= tierTwoStart ? tierBits[tier - 11] : tierTwoBits;
    int bitIdx = 0;
    byte[] bytes = new byte[16];
    for (int idx=0; idx<bytes.length; ++idx) {
      for (int bit = 0; bit<8; ++bit) {
        // Tier 11 gives bytes 0–3 of 0xFF, byte 4 of 0x03 and zeros after.
        if (bits.get(bitIdx++)) {
          bytes[idx] |= 1<<bit;
        }
      }
    }
    return bytes;
  }
}
