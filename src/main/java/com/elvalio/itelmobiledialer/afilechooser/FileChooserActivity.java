package com.elvalio.itelmobiledialer.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/** Browses external storage; a tapped file is returned as a file Uri, back leaves a folder. */
public class FileChooserActivity extends ListActivity {
	private File dir;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder) {
		dir = folder;
		files = folder.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		setTitle(folder.getPath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files[position];
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (dir.equals(Environment.getExternalStorageDirectory()))
			super.onBackPressed();
		else
			show(dir.getParentFile());
	}
}
