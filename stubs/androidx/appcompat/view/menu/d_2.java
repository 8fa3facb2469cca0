/* Stand-in for a renamed appcompat type that no registry serves under this name: the types only. */
package androidx.appcompat.view.menu;

public class d_2 {
    public interface a_2 {
    }
}
