/*
 * Holds two data file names as shared, reassignable static strings.
 */
package galmerio;

public abstract class DataFileNames {
    public static String primaryFile = "MXAE001.DAT";
    public static String secondaryFile = "MXAE002.DAT";
}
