/*
 * Process-wide mutable switches, with debug and mock off and logging on by default.
 */
package galmerio;

/**
 * App feature settings
 */
public class FeatureFlags {

    public static boolean debugEnabled = false;

    public static boolean loggingEnabled = true;

    public static boolean mockEnabled = false;
}
