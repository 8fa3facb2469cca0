/*
 * Runnable that computes b_2.a on the stored context and passes the result to the callback on
 * whichever thread runs it.
 */
package app.task;

import android.content.Context;

import com.ironsource.sdk.service.b_2;
import com.ironsource.sdk.service.d_2;

public final class ContextCallbackTask implements Runnable {

    public Context context;
    public d_2 callback;

    public ContextCallbackTask(d_2 callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void run() {
        // Any exception, including one from a null field, is printed and swallowed, so run never
        // throws to its caller.
        try {
            this.callback.a(b_2.a(this.context));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
