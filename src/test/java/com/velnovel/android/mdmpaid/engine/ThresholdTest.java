/*
 * Checks how usage thresholds raise notifications on a 100 MB home plan with rules at 50 and 90.
 * At 60 MB only the 50 MB notification appears. At 70 MB, reprocessing the plans or saving the
 * same rules again does not raise it a second time, and no workflow is left queued. At 95 MB the
 * 90 MB notification joins the one already shown.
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

public class ThresholdTest extends EngineJob {

    @Test
    public void usagePassingAThresholdRaisesItsNotificationOnce() throws Exception {
        long mb = 1024 * 1024;
        // A 100 MB recurring home plan with billing day 1; the thresholds are checked against it.
        com.velnovel.android.mdm.codes.PlanController.setPlan(resolver(), com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork.HOME,
                new com.velnovel.android.mdm.plan.Plan(com.velnovel.android.mdm.plan.PlanConstants.PlanType.RECURRENT, 100 * mb, 1, 0, null, -1));
        java.util.List<com.velnovel.android.mdm.notifications.NotificationController.NotificationRule> rules =
                new java.util.ArrayList<com.velnovel.android.mdm.notifications.NotificationController.NotificationRule>();
        for (int threshold : new int[] { 50, 90 }) {
            com.velnovel.android.mdm.notifications.NotificationController.NotificationRule rule =
                    new com.velnovel.android.mdm.notifications.NotificationController.NotificationRule();
            rule.type = com.velnovel.android.mdm.plan.PlanConstants.ValueMode.QUANTITY;
            rule.threshold = threshold;
            rules.add(rule);
        }
        // The rule list ends with a null entry, as in the provider test.
        rules.add(null);
        com.velnovel.android.mdm.notifications.NotificationController.setNotificationRules(context(),
                com.velnovel.android.mdm.plan.PlanConstants.NetworkType.HOME, rules, com.velnovel.android.mdm.plan.PlanConstants.ValueMode.QUANTITY);
        // The plan and rules are stored before the engine starts, so the first sample is checked
        // against them.
        engine = new EngineHarness().licensed().start();

        // The counters take ints: 60 MB is 62914560 and 95 MB is 99614720, both within int range.
        EngineHarness.traffic((int) (60 * mb), 0);
        engine.sample();
        await(() -> EngineHarness.notificationTitles().contains("Usage threshold reached: Mobile: 50 MB used"));

        // the 90 MB rule has not been reached; the 50 MB rule does not fire twice
        EngineHarness.traffic((int) (70 * mb), 0);
        engine.sample();
        // Waiting for the day's total to reach 70 MB ensures the second sample has been applied
        // before the plans are reprocessed.
        await(() -> number("planstats", "SUM(bytes_dl)", "plan_id=1") == 70 * mb);
        engine.send("com.velnovel.android.mdmpaid.PROCESS_PLANS");
        // The sleep gives the PROCESS_PLANS handling time to run before notifications are counted.
        Thread.sleep(300);
        await(() -> true);
        // frequency counts the shown notifications with this title; exactly one means the 50 MB
        // rule was not raised again.
        assertEquals(1, java.util.Collections.frequency(EngineHarness.notificationTitles(), "Usage threshold reached: Mobile: 50 MB used"));
        assertNull(first("workflows", null, null));

        // saving the same thresholds again raises none of them anew
        com.velnovel.android.mdm.notifications.NotificationController.setNotificationRules(context(),
                com.velnovel.android.mdm.plan.PlanConstants.NetworkType.HOME, rules, com.velnovel.android.mdm.plan.PlanConstants.ValueMode.QUANTITY);
        // The engine is left to finish handling the rule save before the count, so a repeated
        // notification would show up here.
        engine.awaitIdle();
        assertEquals(1, java.util.Collections.frequency(EngineHarness.notificationTitles(), "Usage threshold reached: Mobile: 50 MB used"));

        // the next threshold's notification shows beside the one still on show
        EngineHarness.traffic((int) (95 * mb), 0);
        engine.sample();
        await(() -> EngineHarness.notificationTitles().contains("Usage threshold reached: Mobile: 90 MB used"));
        // The 50 MB notification is still shown beside the new 90 MB one.
        assertTrue(EngineHarness.notificationTitles().contains("Usage threshold reached: Mobile: 50 MB used"));
    }
}
