/*
 * Checks that a licensed engine started with usage already stored for today shows a foreground
 * notification whose home data text gives that usage, and that unchecking the notification setting
 * afterwards ends the foreground state. Both checks poll with await, because the engine reacts on
 * its own threads.
 */
package com.velnovel.android.mdmpaid.engine;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.TestApp.first;
import static com.velnovel.android.mdmpaid.TestApp.resolver;
import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static com.velnovel.android.mdmpaid.engine.EngineHarness.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ForegroundNotificationTest extends EngineJob {

    @Test
    public void theNotificationShowsUsageAndGoesWhenItsBoxIsUnchecked() throws Exception {
        engine = new EngineHarness().licensed();
        // Usage is stored before start so that the first notification already has data: 3 * 1024 *
        // 1024 bytes must read as "3 MB used".
        com.velnovel.android.mdmpaid.TestApp.usageToday(1, 3 * 1024 * 1024);
        engine.start();
        await(() -> {
            android.app.Notification n = shadowOf(engine.service.get()).getLastForegroundNotification();
            if (n == null) {
                return false;
            }
            // The notification's remote view is inflated against the test context so that its text
            // view can be read; until a notification exists, the check returns false and await
            // keeps polling.
            android.view.View shown = n.contentView.apply(context(), null);
            return String.valueOf(((android.widget.TextView) shown.findViewById(com.velnovel.android.mdmpaid.R.id.notif_home_text_data))
                    .getText()).equals("3 MB used");
        });

        com.velnovel.android.mdm.codes.ContextStore.setNotifCheckBoxState(resolver(), false);
        await(() -> shadowOf(engine.service.get()).isForegroundStopped());
    }
}
