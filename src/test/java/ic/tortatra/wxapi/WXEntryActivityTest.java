/*
 * Checks that the app's manifest declares an exported activity under this fixed package and class
 * name, that the name resolves to this class, and that the activity finishes itself during create,
 * start and resume.
 */
package ic.tortatra.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatOpensTheCallbackByName() {
        Intent intent = new Intent().setComponent(new ComponentName("ic.tortatra", "ic.tortatra.wxapi.WXEntryActivity"));
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Only an exported activity can be started by another app.
        assertTrue(resolved.activityInfo.exported);
        assertEquals(WXEntryActivity.class.getName(), resolved.activityInfo.name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
