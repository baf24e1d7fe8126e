package com.velnovel.android.mdm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovel.android.mdm.adapter.RestoreAdapter;
import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.constants.PaidFlavor;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdmpaid.R;

import java.io.File;
import java.util.Vector;

/**
 * This is the dialog enabling the user to import from the SD card.
 * 
 */
public final class RestoreDialog extends Dialog {

	/** The context for this dialog */
	private Context context;

	/** The activity for this dialog */
	private Activity activity;

	/** The resources for this dialog */
	private Resources resources;

	/** The TextView for the title of this dialog */
	private TextView headerText;

	/** The title that is shown when the user restores from a file */
	private final String restoreTitle;

	/**
	 * The public constructor
	 * 
	 * @param context
	 *            Context of the Activity being displayed in
	 * @param act
	 *            Activity being displayed in
	 */
	public RestoreDialog(Context context, Activity act) {
		super(context);
		this.context = context;
		activity = act;
		resources = context.getResources();
		// The title is read only once, here. rebind() swaps the resources but leaves this title
		// unchanged.
		restoreTitle = resources.getString(R.string.restore_from_sd);
	}

	/** Standard android onCreate method */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_restore);

		headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText(restoreTitle);

		// Inside the anonymous listener, "this" would mean the listener, so the dialog is captured
		// here instead.
		final RestoreDialog dialog = this;
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				dialog.cancel();
			}
		});

		// This must run after setContentView, because loadBackups looks up restore_list in the
		// inflated layout.
		loadBackups();
	}

	/**
	 * Rebinds new context and activity objects to this dialog and reloads the
	 * list of backups
	 * 
	 * @param context
	 *            Context of the Activity being displayed in
	 * @param activity
	 *            Activity being displayed in
	 */
	public final void rebind(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		resources = context.getResources();
		// The list is rebuilt against the new context, so Toasts and the adapter use the new
		// activity.
		loadBackups();
	}

	/** Loads the list of backed up files from the SD card */
	private void loadBackups() {
		File sd = Environment.getExternalStorageDirectory();

		if (!sd.canRead()) {
			Toast.makeText(context, R.string.no_sd, Toast.LENGTH_LONG).show();
			return;
		}

		// Backups live in the folder ContextStore.getBackupDirPath() on external storage.
		File backupParent = new File(sd, ContextStore.getBackupDirPath());
		if (!backupParent.canRead()) {
			Toast.makeText(context, R.string.no_backups, Toast.LENGTH_LONG).show();
			return;
		}

		// File.list() returns null when the path is not a directory or cannot be read. That case
		// is handled below the same way as an empty folder.
		String[] files = backupParent.list();

		if (files != null && files.length > 0) {

			Vector<String> dates = new Vector<String>();
			Vector<String> names = new Vector<String>();

			for (int i = 0; i < files.length; i++) {
				String filename = files[i];

				// Backup file names start with the backup time, followed by '_'
				long backupDateInMillis;
				try {
					backupDateInMillis = Long.parseLong(filename.split("_")[0]);
				} catch (NumberFormatException e) {
					continue;
				}

				// A name such as "1300000000000_x" yields 1300000000000. Other files, and
				// timestamps of zero or less, are skipped; names keeps the file of each date.
				if (backupDateInMillis > 0) {
					CalendarDate backupDate = new CalendarDate(backupDateInMillis);
					String humanReadable = backupDate.toString();
					if (humanReadable != null) {
						dates.add(humanReadable);
						names.add(filename);
					}
				}
			}

			final ListView listView = (ListView) findViewById(R.id.restore_list);
			final RestoreAdapter adapter = new RestoreAdapter(activity, names.toArray(new String[names.size()]), dates);
			listView.setAdapter(adapter);

			final RestoreDialog dialog = this;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// The dialog stays open after the request; the import happens wherever this
					// broadcast is received.
					Intent request = new Intent("com.velnovel.android.mdmcommon.REQUEST_IMPORT");

					request.putExtra("version", PaidFlavor.flavor);
					request.putExtra("import_file", adapter.getName(position));

					// dialog.context is read at click time, so a later rebind() changes which
					// context sends the broadcast.
					dialog.context.sendBroadcast(request);

				}
			});
		} else {
			Toast.makeText(context, R.string.no_backups, Toast.LENGTH_LONG).show();
		}

	}
}
