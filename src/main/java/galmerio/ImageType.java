/*
 * Lists three image kinds as plain constants, with no fields or behavior.
 */
package galmerio;

public enum ImageType {
    APP_OLD,
    BSL,
    APP_NEW
}
