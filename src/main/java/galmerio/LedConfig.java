/*
 * Defines LED flag values, an RGB packer with 8 bits per channel, named colors built with it, and
 * pattern calls. Whatever pattern, colors or timing values are passed, a pattern call dispatches
 * one notification (source 8, data 1) per requested repetition.
 */
package galmerio;

class LedConfig {

    public static int flagFirst = 0x02;
    public static int flagSecond = 0x01;
    public static int flagThird = 0x04;

    public static int packRgb(int red, int green, int blue) {
        // Each channel is masked to its low 8 bits, so out-of-range values wrap; (100, 0, 100)
        // packs to 0x640064.
        return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    public static void setLevel(byte level) {}

    public static void applyColor(LedColor color) {}

    private static void notifyLightFlash() {
        Notifications.dispatch(8, 1);
    }

    public static void runPattern(LedPattern pattern, int a, int b, int c, int count) {
        // Counts down in place; a count of zero or less dispatches nothing.
        for (; count > 0; count--) {
            notifyLightFlash();
        }
    }

    public static void runPatternColors(LedPattern pattern, LedColor fromColor, LedColor toColor, int a, int count) {
        for (; count > 0; count--) {
            notifyLightFlash();
        }
    }

    public static void reset() {}

    public enum LedPattern {
        RAMP, TRIANGLE, FLASH, RAMP_FLASH, TRIANGLE_DESCENDING, TRIANGLE_ASCENDING
    }

    public enum LedColor implements ValueCarrier {
        WHITE(packRgb(100,100,100)),
        RED(packRgb(100,0,0)),
        GREEN(packRgb(0,100,0)),
        BLUE(packRgb(0,0,100)),
        MAGENTA(packRgb(100,0,100)),
        YELLOW(packRgb(100,100,0)),
        CYAN(packRgb(0,100,100)),
        BLACK(packRgb(0,0,0));

        final int rgb;
        LedColor(int rgb) { this.rgb = rgb; }

        @Override
        public final int value() { return rgb; }
    }
}
