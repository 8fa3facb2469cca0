package res;

/**
 * Styleable attributes of AnimalZoomPreview.
 */
public class StyleableAttrs {
    /** Index 0: the resource id of the bitmap that the preview draws. */
    public static final int[] attrs = { android.R.attr.src };
}
