/*
 * Checks the four ways ActionBar.ActionBarLayoutParams gets its gravity: read from layout_gravity
 * in an attribute set, NO_GRAVITY when that attribute is absent, CENTER_VERTICAL | START from the
 * width-and-height constructor, and copied from another instance.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionBarLayoutParamsTest {
    /**
     * Width and height are always given, as base layout params read both from attributes; gravity
     * is added only when it is not null.
     */
    private static AttributeSet attributes(String gravity) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "10px")
                .addAttribute(android.R.attr.layout_height, "10px");
        if (gravity != null) {
            builder.addAttribute(android.R.attr.layout_gravity, gravity);
        }
        return builder.build();
    }

    @Test
    public void gravityComesFromLayoutGravityFromTheSizeOrFromTheSource() {
        ActionBar.ActionBarLayoutParams fromAttributes =
                new ActionBar.ActionBarLayoutParams(RuntimeEnvironment.getApplication(), attributes("bottom"));
        assertEquals(Gravity.BOTTOM, fromAttributes.gravity);
        assertEquals(Gravity.NO_GRAVITY,
                new ActionBar.ActionBarLayoutParams(RuntimeEnvironment.getApplication(), attributes(null)).gravity);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.START, new ActionBar.ActionBarLayoutParams(5, 5).gravity);
        // A copy of the attribute-built params keeps its BOTTOM gravity.
        assertEquals(Gravity.BOTTOM, new ActionBar.ActionBarLayoutParams(fromAttributes).gravity);
    }
}
