/*
 * Checks that a placed home-screen widget gets filled with the usage stored for today once the
 * licensed engine starts. The widget is created before start, and the test polls its text view
 * until it reads "2 MB used".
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

public class WidgetTest extends EngineJob {

    @Test
    public void aBoundWidgetIsFilledWithTheUsage() throws Exception {
        engine = new EngineHarness().licensed();
        // The usage is stored before the service starts, so the first data it sends to the widget
        // already holds 2 * 1024 * 1024 bytes.
        com.velnovel.android.mdmpaid.TestApp.usageToday(1, 2 * 1024 * 1024);
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(context());
        // The widget id returned here is the one used below to read the view the shadow manager
        // holds for it.
        int id = shadowOf(widgets).createWidget(com.velnovel.android.mdmpaid.gui.view.MbmWidget4x1.class,
                com.velnovel.android.mdmpaid.R.layout.appwidget_provider);

        // the widget asks for its data when it is placed; the started service answers
        engine.start();
        // Polling is needed because the text is set only after the started service answers the
        // widget's request.
        await(() -> {
            android.widget.TextView text = (android.widget.TextView) shadowOf(widgets).getViewFor(id)
                    .findViewById(com.velnovel.android.mdmpaid.R.id.widget_home_text_data);
            return "2 MB used".equals(String.valueOf(text.getText()));
        });
    }
}
