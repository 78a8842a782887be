/*
 * Stand-in for android.support.v8.renderscript (RenderScript support library): not the library; no registry serves it. It hands each call on to the framework android.renderscript class of the same name.
 */
package android.support.v8.renderscript;

public class Element {

    final android.renderscript.Element element;

    private Element(android.renderscript.Element element) {
        this.element = element;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.rs));
    }
}
