/*
 * Lists the files in a saved-recordings folder, lets the user check several for bulk deletion, and
 * opens a detail view for one tapped record with rename and delete actions. Two task classes
 * rescan the folder: their doInBackground rebuilds m_listVoices, and their onPostExecute updates
 * the count, the empty text and the adapter. That UI work is skipped once onDestroy has set
 * m_bDestroyed. The checked-position list is handed to the list adapter; this class only reads its
 * size and clears it. m_nLastClicked holds the record shown in detail, and the rename and delete
 * dialogs act on that position through showDialog, onCreateDialog and onPrepareDialog.
 */
package com.torridex.voicechanger;

import util.RecordUtils;
import task.BackgroundTask;
import dialog.LoadingDialog;
import dialog.MessageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceHistoryActivity extends Activity implements AdapterView.OnItemClickListener, RecordListAdapter.SelectionListener, VoiceDetailView.VoiceDetailListener
{
	// Views.
	private Button m_btnBack = null;
	private TextView m_textCount = null;
	private TextView m_textNoItems = null;
	private Button m_btnDelete = null;
	private ImageView m_selCheckAll = null;
	private EditText m_txtRename = null;
	private ListView m_listAllVoices = null;
	
	// Others.
	private List<RecordItem> m_listVoices = null;
	/**
	 * Holds positions in m_listVoices, not file names, so a rescan makes them stale. Every reload
	 * path here clears the list before rescanning.
	 */
	private List<Integer> m_listCheckedItems = null;
	private boolean m_bCheckAll = false;
	private boolean m_bDestroyed = false;
	private RecordListAdapter m_adapterList = null;
	/**
	 * Tells LoadVoicesTask to hand new data to the existing adapter instead of creating and
	 * attaching another one. The task clears it after use.
	 */
	private boolean m_bRefreshing = false;
	/**
	 * Path of the saved recordings with a trailing slash, so a file name can be appended directly.
	 */
	private String m_strVoiceFilePath = null;
	private VoiceDetailView m_layoutDetail = null;
	/**
	 * Position of the record open in the detail view, or -1 when none is open. Rename and
	 * single-item delete act on it.
	 */
	private int m_nLastClicked = -1;
	
	// Dialogs.
	private static final int DLG_DELETE_SELECTED = 1;
	private static final int DLG_DELETE_ITEM = 2;
	private static final int DLG_RENAME_ITEM = 3;


	// Initialize all views.
	private void initViews()
	{
		m_bDestroyed = false;
		m_bRefreshing = false;
		m_nLastClicked = -1;
		m_listCheckedItems = new ArrayList<Integer>();
		m_listCheckedItems.clear();
		
		String strSdCard = RecordUtils.getBaseDirectory(this);
		// The base directory is concatenated as it is, so it must end with a separator for this
		// path to be valid.
		m_strVoiceFilePath = strSdCard + "0VoiceChanger/Saved/";		
		m_btnBack = findViewById(R.id.btn_voicehistory_back);
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		m_btnDelete = findViewById(R.id.button_voice_list_delete);
		m_btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The confirmation opens only when something is checked; with an empty selection
				// the button does nothing.
				if (m_listCheckedItems.size() > 0)
				{
					showDialog(DLG_DELETE_SELECTED);
				}
			}
		});

		m_selCheckAll = findViewById(R.id.check_voice_list_checkall);
		m_selCheckAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( (m_listVoices == null) || (m_listVoices.size() == 0) )
				{
					return;
				}
				
				if (m_bCheckAll)
				{
					m_selCheckAll.setBackgroundResource(R.drawable.ic_checkbox_unchecked);
				}
				else
				{
					m_selCheckAll.setBackgroundResource(R.drawable.ic_checkbox_checked);
				}
				// The icon is set from the old state before the flag flips. For example, starting
				// unchecked, the icon becomes checked, m_bCheckAll turns true and the button shows
				// the full list size.
				m_bCheckAll = !m_bCheckAll;
				if (m_adapterList != null)
				{
					m_adapterList.selectAll(m_bCheckAll);
				}
				if (m_bCheckAll)
				{
					updateDeleteButton(m_listVoices.size());
				}
				else
				{
					updateDeleteButton(0);
				}
			}
		});
		
        m_textCount = findViewById(R.id.text_voice_list_count);
        m_textNoItems = findViewById(R.id.text_no_records);
        m_listAllVoices = findViewById(R.id.list_all_voices);
        m_layoutDetail = findViewById(R.id.layout_voice_detail);
        m_layoutDetail.setCallback(this);
        
        // Stays null until the rename dialog is first built; fillRenameInput returns early until
        // then.
        m_txtRename = null;
        
        // The first load creates and attaches the adapter, because m_bRefreshing is still false
        // here.
        new LoadVoicesTask().execute();
        
        updateDeleteButton(0);
	}
	
	// Update "Delete" button.
	private void updateDeleteButton(int nCount)
	{
		String strFormat = getString(R.string.common_lang_delete);
		// For example, with 3 checked items the button reads the localized delete word followed by
		// " (3)".
		String strFinal = strFormat + " (" + nCount + ")";
		m_btnDelete.setText(strFinal);
	}
	
	// Reset the selection and reload the voice list.
	private void refreshVoiceList()
	{
		// Set before the task starts, so its onPostExecute reuses the current adapter. The checked
		// list is cleared because its positions refer to the old file list.
		m_bRefreshing = true;
		m_bCheckAll = false;
		m_listCheckedItems.clear();
		m_selCheckAll.setBackgroundResource(R.drawable.ic_checkbox_unchecked);
		updateDeleteButton(0);
		m_nLastClicked = -1;
		new LoadVoicesTask().execute();
	}
	
	
	// Callback when check changed.
	@Override
	public void onSelectionChanged()
	{
		updateDeleteButton(m_listCheckedItems.size());		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_history);
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	// Delete all checked items.
    private class DeleteVoicesTask extends BackgroundTask
    {
    	private LoadingDialog m_progress;
    	
        @Override
        protected void doInBackground()
        {
            // Every file is deleted before the list is rebuilt, so each stored position still
            // points at the item that was checked.
            for(int i = 0; i < m_listCheckedItems.size(); i++)
            {
            	int nPos = m_listCheckedItems.get(i);
            	RecordItem item = m_listVoices.get(nPos);
        		String strFile = m_strVoiceFilePath + item.getName();
        		File fDelete = new File(strFile);
        		fDelete.delete();
            }
    		m_listCheckedItems.clear();
    		
    		// Reload data.
            if (m_listVoices != null)
            {
            	m_listVoices = null;
            }
            // Rescans the folder so the list reflects what is actually left on disk.
            m_listVoices = scanVoiceFiles();
        }

        @Override
        protected void onPostExecute()
        {
        	// After onDestroy the views and adapter are null, so all UI updates are skipped,
        	// including dismissing the progress dialog.
        	if (m_bDestroyed)
        	{
        		return;
        	}
        	
        	m_progress.dismiss();
        	m_bCheckAll = false;
        	m_selCheckAll.setBackgroundResource(R.drawable.ic_checkbox_unchecked);
        	updateDeleteButton(0);
        	String str = getString(R.string.common_lang_count);
    		str = String.format(str, m_listVoices.size());
    		m_textCount.setText(str);
    		// The adapter gets the new list together with the checked list, which is now empty.
    		m_adapterList.setData(m_listVoices, m_listCheckedItems);
    		
    		if (m_listVoices.size() == 0)
    		{
    			m_textNoItems.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			m_textNoItems.setVisibility(View.GONE);
    		}
    		// The detail view is closed because its record may have been among the deleted files.
    		m_layoutDetail.reset();
    		m_layoutDetail.setVisibility(View.GONE);
    		m_nLastClicked = -1;
            super.onPostExecute();
        }

        @Override
        protected void onPreExecute()
        {    		
        	m_progress = new LoadingDialog(VoiceHistoryActivity.this);
        	String strLoading = getString(R.string.text_delete);
        	m_progress.setMessage(strLoading);
        	m_progress.show();
            super.onPreExecute();
        }
    }

	// Load voice files.
    private class LoadVoicesTask extends BackgroundTask
    {
    	private LoadingDialog m_progress;
    	
        @Override
        protected void doInBackground()
        {
            if(m_listVoices != null)
            {
            	m_listVoices = null;
            }
            m_listVoices = scanVoiceFiles();
        }

        @Override
        protected void onPostExecute()
        {
        	if (m_bDestroyed)
        	{
        		return;
        	}
        	
        	m_progress.dismiss();
        	String str = getString(R.string.common_lang_count);
    		str = String.format(str, m_listVoices.size());
    		m_textCount.setText(str);
    		// m_bRefreshing separates a reload from the first load.
    		if (m_bRefreshing)
    		{
    			m_adapterList.setData(m_listVoices, m_listCheckedItems);
    			m_bRefreshing = false;
    		}
    		else
    		{
	        	// First load only: this activity serves both as the Context and as the selection
	        	// listener, and the item click listener is attached once here.
	        	m_adapterList = new RecordListAdapter(VoiceHistoryActivity.this, VoiceHistoryActivity.this, m_listVoices, m_listCheckedItems);
	    		m_listAllVoices.setAdapter(m_adapterList);
	    		m_listAllVoices.setOnItemClickListener(VoiceHistoryActivity.this);
    		}
    		if (m_listVoices.size() == 0)
    		{
    			m_textNoItems.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			m_textNoItems.setVisibility(View.GONE);
    		}
            super.onPostExecute();
        }

        @Override
        protected void onPreExecute()
        {    		
        	m_progress = new LoadingDialog(VoiceHistoryActivity.this);
        	String strLoading = getString(R.string.common_lang_loading);
        	m_progress.setMessage(strLoading);
        	m_progress.show();
            super.onPreExecute();
        }
    }

    private void fillRenameInput()
    {
		// The field is null until createRenameDialog has inflated the input. onPrepareDialog calls
		// this method again on each later showing to refresh the text.
		if (m_txtRename == null)
		{
			return;
		}
		
		// Remove file extension.
		String name = m_listVoices.get(m_nLastClicked).getName();
		int nTrimmed = name.lastIndexOf('.');
		if (nTrimmed >= 0)
		{
			name = name.substring(0, nTrimmed);	
		}
    	m_txtRename.setText(name);    	
    }

	// Create dialogs.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The managed-dialog mechanism calls this once per id; later showings reuse the dialog and
		// pass through onPrepareDialog.
		switch(id)
		{
			case DLG_DELETE_SELECTED:
				return createDeleteSelectedDialog();
			case DLG_DELETE_ITEM:
				return createDeleteConfirmDialog();
			case DLG_RENAME_ITEM:
				return createRenameDialog();
		}
		return null;
	}

	private Dialog createDeleteSelectedDialog()
	{
		// The message starts empty and is filled with the checked count in onPrepareDialog each
		// time the dialog opens.
		return new MessageDialog.MessageDialogBuilder(this).setMessage("")
				.setIcon(0)
				.setNegativeButton(R.string.common_lang_cancel, null)
				.setPositiveButton(R.string.common_lang_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						new DeleteVoicesTask().execute();
					}
				}
				).create();
	}
	
	// Delete single file.
	private Dialog createDeleteConfirmDialog()
	{
		return new MessageDialog.MessageDialogBuilder(this).setMessage(R.string.common_lang_delete_record_confirm_msg)
				.setIcon(0)
				.setNegativeButton(R.string.common_lang_cancel, null)
				.setPositiveButton(R.string.common_lang_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Does nothing without a selected record. After deleting, the detail view
						// is closed, and refreshVoiceList rescans the folder and resets
						// m_nLastClicked.
						if (m_nLastClicked >= 0)
						{
							RecordItem item = m_listVoices.get(m_nLastClicked);
							String strFile = m_strVoiceFilePath + item.getName();
							File fDelete = new File(strFile);
							fDelete.delete();
							m_layoutDetail.reset();
							m_layoutDetail.setVisibility(View.GONE);
							refreshVoiceList();
						}
					}
				}
				).create();
	}
	
	// Rename file.
	private Dialog createRenameDialog()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(this);
    	// The layout is inflated once along with the dialog, and m_txtRename keeps pointing at its
    	// input on later showings.
    	RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.file_rename, null);
    	m_txtRename = layout.findViewById(R.id.rename_input);
        fillRenameInput();
        return new MessageDialog.MessageDialogBuilder(this).setView(layout)
        		.setIcon(0)
				.setNegativeButton(R.string.common_lang_cancel, null)
				.setPositiveButton(R.string.common_lang_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String name = m_txtRename.getText().toString();
						if ( (name != null) && (name.length() != 0) )
						{
							RecordItem item = m_listVoices.get(m_nLastClicked);
							
							// ".mp3" is always appended, so typing take gives take.mp3. A result
							// equal to the current name, ignoring case, closes the dialog with no
							// change.
							name += ".mp3";
							if (name.equalsIgnoreCase(item.getName()))
							{
								return;
							}
							
							String strNewFile = m_strVoiceFilePath + name;
							File newFile = new File(strNewFile);
							if (newFile.exists())
							{
								// On a name clash the dialog is shown again. onPrepareDialog then
								// refills the input with the current file name, so the typed text
								// is replaced.
								Toast.makeText(VoiceHistoryActivity.this, R.string.same_name_file_exists, Toast.LENGTH_SHORT).show();
								showDialog(DLG_RENAME_ITEM);
								return;
							}
							
							// The detail view is reset before the rename and given the updated
							// record only if renameTo succeeds.
							m_layoutDetail.reset();
							String strFile = m_strVoiceFilePath + item.getName();
							File f = new File(strFile);
							if (f.renameTo(newFile))
							{
								// The item is updated in place instead of rescanning, so list
								// positions and m_nLastClicked stay valid.
								item.setName(name);
								m_adapterList.notifyDataSetChanged();
								try
								{
									// If setRecord throws, the error toast is shown but the item
									// keeps its new name.
									m_layoutDetail.setRecord(item);
								}
								catch(Exception e)
								{
									Toast.makeText(VoiceHistoryActivity.this, R.string.common_lang_error_missing_file, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}).create();				
	}

	@Override
    protected void onDestroy()
    {
		// Set first, so task callbacks that arrive later skip their UI work on the fields cleared
		// below.
		m_bDestroyed = true;
    	if (m_layoutDetail != null)
    	{
	    	m_layoutDetail.release();
	    	m_layoutDetail = null;
    	}
    	if (m_adapterList != null)
    	{
    		m_adapterList.clear();
    		m_adapterList = null;
    	}
    	if (m_listVoices != null)
    	{
    		m_listVoices.clear();
    		m_listVoices = null;
    	}
    	if (m_listCheckedItems != null)
    	{
    		m_listCheckedItems.clear();
    		m_listCheckedItems = null;
    	}
    	
    	m_textCount = null;
    	m_textNoItems = null;
    	m_selCheckAll = null;
    	m_btnBack = null;
    	m_btnDelete = null;
    	m_listAllVoices = null;
    	m_txtRename = null;
        super.onDestroy();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{	
		if (m_listVoices == null)
		{
			return;
		}
		
		// m_nLastClicked and the adapter's highlighted row change only when setRecord succeeds; a
		// failure leaves the previous selection in place.
		RecordItem item = m_listVoices.get(position);
		try
		{
			m_layoutDetail.setRecord(item);
			if (m_layoutDetail.getVisibility() == View.GONE)
			{
				m_layoutDetail.setVisibility(View.VISIBLE);
			}
			m_nLastClicked = position;
			m_adapterList.setSelectedPosition(position);
		}
		catch(Exception e)
		{
			Toast.makeText(VoiceHistoryActivity.this, R.string.common_lang_error_missing_file, Toast.LENGTH_SHORT).show();
		}
	}

	// Callback from detail view: rename.
	@Override
	public void onRename()
	{
		// Rename is offered only while a record is selected.
		if (m_nLastClicked >= 0)
		{
			showDialog(DLG_RENAME_ITEM);
		}
	}
	
	// Callback from detail view: delete. 
	@Override
	public void onDelete()
	{
		if (m_nLastClicked >= 0)
		{
			showDialog(DLG_DELETE_ITEM);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
			case DLG_DELETE_SELECTED:
			{
				String strSrc = getString(R.string.common_lang_delete_confirm_msg);
				// The localized template receives the number of checked items as its argument.
				String strFinal = String.format(strSrc, m_listCheckedItems.size());
				MessageDialog dlg = (MessageDialog)dialog;
				dlg.setMessage(strFinal);
				break;
			}
			case DLG_RENAME_ITEM:
			{
				// Refills the input with the current file name on every showing, not only the
				// first.
				fillRenameInput();
				break;
			}
		}
		super.onPrepareDialog(id, dialog);
	}
	
	private List<RecordItem> scanVoiceFiles()
	{
		List<RecordItem> list = new ArrayList<RecordItem>();
		File fPath = new File(m_strVoiceFilePath);
		// listFiles returns null when the folder is missing or unreadable, and this method then
		// returns an empty list.
		File[] files = fPath.listFiles();
		if (files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
				File f = files[i];
				if (!f.isFile())
				{
					continue;
				}
				try
				{
					// A file whose RecordItem constructor throws is left out, so the list can have
					// fewer entries than the folder has files.
					RecordItem item = new RecordItem(f.getName(), f.length());
					list.add(item);
				}
				catch(Exception e)
				{
				}
			}
		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes an open detail view and clears the row highlight. Only when the view
		// is hidden does Back reach the default handling, which finishes the activity.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (m_layoutDetail.getVisibility() == View.VISIBLE) )
		{
			m_layoutDetail.reset();
			m_layoutDetail.setVisibility(View.GONE);
			m_adapterList.setSelectedPosition(-1);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
