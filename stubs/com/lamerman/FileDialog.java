/*
 * Stand-in for the com.lamerman file-chooser library, which no registry here serves: a plain
 * list of the folders of the current folder, then its files whose extension is in FORMAT_FILTER.
 * It opens at START_PATH; tapping a folder, or ".." for its parent, lists that folder; tapping
 * a file ends it with RESULT_OK and the file's full path in RESULT_PATH; Back ends it with
 * RESULT_CANCELED. CAN_SELECT_DIR and SELECTION_MODE are taken as this app puts them: only a
 * file is chosen, and only an existing one.
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends ListActivity {

	private File current;
	private String[] formats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
		list(new File(getIntent().getStringExtra("START_PATH")));
	}

	private void list(File folder) {
		current = folder;
		setTitle(folder.getPath());
		List<String> names = new ArrayList<String>();
		if (folder.getParentFile() != null) {
			names.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName() + "/");
				}
			}
			for (File file : files) {
				if (file.isFile() && accepted(file.getName())) {
					names.add(file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean accepted(String name) {
		for (String format : formats) {
			if (name.toLowerCase().endsWith("." + format.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		File chosen = name.equals("..") ? current.getParentFile() : new File(current, name);
		if (chosen.isDirectory()) {
			list(chosen);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", chosen.getPath()));
			finish();
		}
	}
}
