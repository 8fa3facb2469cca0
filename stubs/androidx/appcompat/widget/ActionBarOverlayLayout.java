/* Stand-in for a renamed appcompat type that no registry serves under this name: the types only. */
package androidx.appcompat.widget;

public class ActionBarOverlayLayout {
    public interface d_2 {
    }
}
