package setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tornemex.spiderinphone.ispider.R;

/**
 * Prepares what the spider animation draws.
 */
public final class SpiderInitializer {
    /** The spider bitmap that the surface views draw. */
    public static Bitmap spiderBitmap;

    public static void initialize(Context context) {
        if (spiderBitmap == null) {
            spiderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
        }
    }
}
