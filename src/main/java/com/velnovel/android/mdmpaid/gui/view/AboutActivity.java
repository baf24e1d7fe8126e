/*
 * Shows the app's about screen. onCreate builds one HTML string from string resources, the engine
 * build tag and the device GUID read through ContextStore, then renders it into a single TextView
 * with Html.fromHtml. When the user leaves by choice, the activity sends a broadcast asking for a
 * widget update.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdmpaid.R;

/**
 * An activity to show details about the app
 */
public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.about);		
		
		final Resources res = this.getResources();

		final TextView aboutText = (TextView) findViewById(R.id.about_text);		
		String about = "<b>" + res.getString(R.string.about_small) + "</b><br />";    	                		
		// The about_version and about_guid resources are format strings, and each one receives a
		// single value read through this activity's content resolver.
		about += String.format(res.getString(R.string.about_version), ContextStore.getEngineBuildTag(this.getContentResolver()));
		about += "<br />";
		about += String.format(res.getString(R.string.about_guid), ContextStore.getGuid(this.getContentResolver()));		
		about += "<br />";
		about += res.getString(R.string.about_copyright);
		about += "<br /><br />";
		about += "<b>" + res.getString(R.string.about_thanks_title) + "</b><br />";
		about += res.getString(R.string.thanks_text);
		about += "<br /><br /><br />";
		
		//add instructions
		about += "<b>" + res.getString(R.string.about_getting_started_title) + "</b><br />";
		about += "<i>" + res.getString(R.string.about_instr_1) + "</i><br />";
		about += "<i>" + res.getString(R.string.about_instr_2) + "</i><br />";
		about += "<i>" + res.getString(R.string.about_instr_3) + "</i><br />";
		about += "<i>" + res.getString(R.string.about_instr_4) + "</i><br />";
		about += res.getString(R.string.about_clear);
        
        // Html.fromHtml turns the b, i and br tags into styled text, and it reads any markup
        // inside the resource strings the same way.
        aboutText.setText(Html.fromHtml(about));
	}
	
	@Override
	public void onUserLeaveHint() {
		this.sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE"));
		super.onUserLeaveHint();
	}
	
}
