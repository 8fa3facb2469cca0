/* Stand-in for a renamed appcompat type that no registry serves under this name: the type only. */
package androidx.appcompat.widget;

public class s {
}
