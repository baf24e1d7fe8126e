/*
 * Checks that an import request restores a backed-up plan and its usage in a running engine. A 500
 * MB plan with 1000 bytes for today is dumped, then replaced by a 900 MB plan, and the engine runs
 * and samples traffic. The import broadcast must bring back the 500 MB plan and announce success
 * for the same file. Later samples must then add onto the restored total.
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

public class ImportTest extends EngineJob {

    @Test
    public void anImportRequestRestoresABackup() throws Exception {
        long mb = 1024 * 1024;
        com.velnovel.android.mdm.codes.PlanController.setPlan(resolver(), com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork.HOME,
                new com.velnovel.android.mdm.plan.Plan(com.velnovel.android.mdm.plan.PlanConstants.PlanType.RECURRENT, 500 * mb, 1, 0, null, -1));
        com.velnovel.android.mdmpaid.TestApp.usageToday(1, 1000);
        engine = new EngineHarness().licensed();
        engine.provider.closeDatabase();
        engine.provider.dumpDatabase("mdm/backup");
        // The dump writes into the backup directory, and the first entry listed is taken as the
        // backup's file name; the import request and the success broadcast both carry this name.
        String file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mdm/backup").list()[0];
        engine.provider.initialize();
        com.velnovel.android.mdm.codes.PlanController.setPlan(resolver(), com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork.HOME,
                new com.velnovel.android.mdm.plan.Plan(com.velnovel.android.mdm.plan.PlanConstants.PlanType.RECURRENT, 900 * mb, 1, 0, null, -1));
        engine.start();
        // This sample sets the counters' last value to 3500 before the import, so later deltas are
        // measured from it.
        EngineHarness.traffic(3500, 0);
        engine.sample();

        Intent restore = new Intent("com.velnovel.android.mdmcommon.REQUEST_IMPORT");
        restore.putExtra("version", "paid");
        restore.putExtra("import_file", file);
        context().sendBroadcast(restore);
        await(() -> {
            com.velnovel.android.mdm.plan.Plan plan = com.velnovel.android.mdm.codes.PlanController.getCurrentPlan(resolver(),
                    com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork.HOME);
            return plan != null && plan.getAmount() == 500 * mb;
        });
        boolean told = false;
        for (Intent sent : shadowOf((android.app.Application) context()).getBroadcastIntents()) {
            // told becomes true only if some broadcast has the success action and names this same
            // file.
            told |= "com.velnovel.android.mdmcommon.IMPORT_SUCCESS".equals(sent.getAction()) && file.equals(sent.getStringExtra("import_file"));
        }
        assertTrue(told);

        // the restored plan counts on from its restored total, not from the counters' whole value
        engine.sample();
        EngineHarness.traffic(4000, 0);
        engine.sample();
        // The total leaves 1000 once the later sample lands: 1000 restored plus the 500 bytes
        // between counter values 3500 and 4000 gives 1500.
        await(() -> number("planstats", "SUM(bytes_dl)", "plan_id=1") != 1000);
        assertEquals(1500, number("planstats", "SUM(bytes_dl)", "plan_id=1"));
    }
}
