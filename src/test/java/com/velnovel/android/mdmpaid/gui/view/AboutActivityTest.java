package com.velnovel.android.mdmpaid.gui.view;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velnovel.android.mdmpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionFromTheRealLayoutAndStrings() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        assertTrue(text, text.contains("Version "));
        assertTrue(text, text.contains("Getting started"));
    }
}
