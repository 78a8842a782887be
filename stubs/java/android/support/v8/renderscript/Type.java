/*
 * Stand-in for android.support.v8.renderscript (RenderScript support library): not the library; no registry serves it. It hands each call on to the framework android.renderscript class of the same name.
 */
package android.support.v8.renderscript;

public class Type {

    final android.renderscript.Type type;

    Type(android.renderscript.Type type) {
        this.type = type;
    }
}
