/*
 * Checks that ContextCallbackTask.run hands its callback exactly one value, equal to b_2.a for the
 * same context, and that a callback which throws does not make run throw, since the test expects
 * no exception.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ironsource.sdk.service.b_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextCallbackTaskTest {
    @Test
    public void handsTheValueOfTheContextToTheCallbackAndKeepsItsFailureInside() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        new ContextCallbackTask(received::add, context).run();
        assertEquals(List.of(b_2.a(context)), received);

        new ContextCallbackTask(value -> {
            throw new IllegalStateException(value);
        }, context).run();
    }
}
