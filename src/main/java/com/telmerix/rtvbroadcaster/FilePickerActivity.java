/*
 * Lets the user pick a file from external storage and returns its absolute path to the calling
 * activity. onCreate points the list at the storage root. open rebuilds the shared names list for
 * one folder and refreshes the adapter. onListItemClick reads the tapped name back from that same
 * list, then goes up, goes down, or finishes with RESULT_OK.
 */
package com.telmerix.rtvbroadcaster;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses the device's storage from its root. A tapped folder opens, ".." goes up, and a tapped
 * file is handed back to the caller as the extra "file_path".
 */
public class FilePickerActivity extends ListActivity {
	public static final String EXTRA_FILE_PATH = "file_path";
	/**
	 * The ".." entry is listed only below the root, so getParentFile is never called for a folder
	 * above it.
	 */
	private static final String PARENT = "..";

	private File root;
	private File current;
	/**
	 * This list backs the adapter directly, so it is edited in place and never replaced, and the
	 * adapter is told afterwards.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		setListAdapter(adapter);
		root = Environment.getExternalStorageDirectory();
		open(root);
	}

	/**
	 * Folders first, each group by name; a folder's name ends with "/".
	 */
	private void open(File folder) {
		current = folder;
		setTitle(folder.getAbsolutePath());
		names.clear();
		if (!folder.equals(root))
			names.add(PARENT);
		// listFiles returns null for an unreadable folder, and the list then holds at most the
		// ".." entry.
		File[] files = folder.listFiles();
		if (files != null) {
			ArrayList<String> folders = new ArrayList<String>();
			ArrayList<String> plain = new ArrayList<String>();
			for (File file : files) {
				if (file.isHidden())
					continue;
				if (file.isDirectory())
					folders.add(file.getName() + "/");
				else
					plain.add(file.getName());
			}
			String[] sortedFolders = folders.toArray(new String[0]);
			String[] sortedFiles = plain.toArray(new String[0]);
			// Case is ignored, so "b.mp4" and "A.mp4" are listed as A.mp4 then b.mp4.
			Arrays.sort(sortedFolders, String.CASE_INSENSITIVE_ORDER);
			Arrays.sort(sortedFiles, String.CASE_INSENSITIVE_ORDER);
			names.addAll(Arrays.asList(sortedFolders));
			names.addAll(Arrays.asList(sortedFiles));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = names.get(position);
		if (name.equals(PARENT)) {
			open(current.getParentFile());
		} else if (name.endsWith("/")) {
			open(new File(current, name.substring(0, name.length() - 1)));
		} else {
			Intent result = new Intent();
			result.putExtra(EXTRA_FILE_PATH, new File(current, name).getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
