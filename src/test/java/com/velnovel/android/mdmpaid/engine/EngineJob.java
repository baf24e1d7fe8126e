package com.velnovel.android.mdmpaid.engine;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One engine job a class: each class runs in its own JVM, with the engine's static state fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineJob {

    protected EngineHarness engine;

    @After
    public void stopEngine() {
        if (engine != null) {
            engine.stop();
        }
    }
}
