package res;

/**
 * Styleable attribute arrays read by the ui library classes.
 */
public final class Styleable {
    /** Index 0: the gravity of a view in an action bar layout. */
    public static final int[] ActionBarLayout = { android.R.attr.layout_gravity };
}
