/*
 * Shows one folder at a time: an up row when there is a parent, then the subfolders with a
 * trailing slash, then the files ending in .mp3 in any letter case, each group in File sort order.
 * The adapter holds only labels; the entries list holds the File behind each row at the same
 * index, so a clicked position maps straight to a File. The folder comes from BasicPreferences on
 * start and is written back only when a file is picked, so leaving the screen keeps the previous
 * folder.
 */
package com.torridex.voicechanger.audiofilebrwoser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torridex.voicechanger.BasicPreferences;
import com.torridex.voicechanger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and MP3 files of a folder, starting at the one last browsed. A folder opens in
 * place; a file ends the screen with RESULT_OK and its absolute path in the "file_name" extra.
 */
public class AudioFileBrowserActivity extends Activity implements AdapterView.OnItemClickListener {

	private TextView dirText = null;
	private ArrayAdapter<String> adapter = null;
	/**
	 * Kept so that a pick can store the folder being shown.
	 */
	private File currentDir = null;
	/** The entries shown, after the row that leads up when there is a parent. */
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_file_browser);
		dirText = findViewById(R.id.text_browse_dir);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.list_browse_files);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		File dir = new File(BasicPreferences.getBrowseDirectory(this));
		// Falls back to the root when the stored path is no longer a folder.
		showDirectory(dir.isDirectory() ? dir : new File("/"));
	}

	private void showDirectory(File dir) {
		currentDir = dir;
		dirText.setText(dir.getAbsolutePath());
		// entries and adapter are cleared and filled together so their indices stay aligned.
		entries.clear();
		adapter.clear();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add(getString(R.string.browse_parent));
		}
		// listFiles returns null for a folder that cannot be read; only the up row is shown then.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
					adapter.add(f.getName() + "/");
				}
			}
			for (File f : files) {
				// The name is lowercased so .MP3 files are listed too.
				if (f.isFile() && f.getName().toLowerCase().endsWith(".mp3")) {
					entries.add(f);
					adapter.add(f.getName());
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes entries directly because rows and entries are added in the same order.
		File f = entries.get(position);
		if (f.isDirectory()) {
			showDirectory(f);
			return;
		}
		// The folder, not the file, is stored, so the next browse starts beside the picked file.
		BasicPreferences.setBrowseDirectory(this, currentDir.getAbsolutePath());
		Intent data = new Intent();
		data.putExtra("file_name", f.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
