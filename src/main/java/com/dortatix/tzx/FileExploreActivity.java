package com.dortatix.tzx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dortatix.tzx.util.DialogBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FileExploreActivity extends Activity
{
	private static final String TAG  = "F_PATH";
	private static final int DIALOG_LOAD_FILE   = 1000;
	
	private String chosenFile;
	private File path;
	private String szPath;
	ListAdapter adapter;
	ArrayList<String> folderHistory = new ArrayList<String>();
	private Boolean firstLvl = true;
	private Item[] fileList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		displayFileList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		displayFileList();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void displayFileList()
	{
		// Rebuilt from the external storage root on every call, so each create or resume lists the
		// package's data folder again, with the folder history of the last listing dropped.
		szPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/";
		path = new File(szPath);
		folderHistory.clear();
		firstLvl = true;
		loadFileList();
		
		removeDialog(DIALOG_LOAD_FILE);
		showDialog(DIALOG_LOAD_FILE);
	}
	private void loadFileList()
	{
		try
		{
			// Creates the folder on first run; a failure other than SecurityException only shows
			// up as path.isDirectory() being false below.
			path.mkdirs();
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "unable to write on the sd card ");
		}
		
		if( path.isDirectory() )
		{
			FilenameFilter filter = new FilenameFilter() 
			{
				public boolean accept(File dir, String filename) 
				{
					File sel = new File(dir, filename);
					// Files pass only with names ending in .wav; folders pass whatever their name.
					return ((sel.isFile() && filename.endsWith(".wav")) || sel.isDirectory()) && !sel.isHidden();
				}
			};
			
			String[] fList = path.list(filter);
			fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++)
			{
				fileList[i] = new Item(fList[i], R.drawable.file_icon);

				// Convert into file path
				File sel = new File( path, fList[i]);
				
				// Add some folders 
				if (sel.isDirectory())
				{
					fileList[i].icon = R.drawable.directory_icon;
				}
			}
			if( !firstLvl )
			{
				// Below the top level an Up row goes first and every entry shifts by one, e.g. 3
				// entries become 4 rows with Up at index 0.
				Item temp[] = new Item[fileList.length+1];
				for( int i=0; i < fileList.length; i++ )
				{
					temp[i+1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.directory_up);
				fileList = temp;
			}
		}
		else
		{
			Log.e(TAG, "path does not exist");
		}

		// With no folder to list, fileList stays null and onCreateDialog shows no list.
		if( fileList == null )
		{
			return;
		}

		adapter = new ArrayAdapter<Item>(this,	android.R.layout.select_dialog_item, android.R.id.text1, fileList)
		{
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				//creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				//put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);
				
				//add margin between image and text (support various screen densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// 5 dp converted to pixels and rounded: density 1.5 gives 7.5 + 0.5 = 8.
				textView.setCompoundDrawablePadding(dp5);
				
				return view;
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(fileList == null)
		{
			Log.e(TAG, "No files loaded");
			return builder.create();
		}
		
		
		switch(id)
		{
			case DIALOG_LOAD_FILE:
				builder.setTitle(getResources().getString(R.string.File_Select_Title));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						chosenFile = fileList[which].file;
						File sel = new File(path + "/" + chosenFile);
						
						if (sel.isDirectory())
						{
							firstLvl = false;
							
							//Adds chosen directory to list
							folderHistory.add(chosenFile);
							
							fileList = null;
							path = new File(sel + "");	
							loadFileList();
							
							// removeDialog drops the cached dialog so showDialog runs
							// onCreateDialog again with the new adapter.
							removeDialog(DIALOG_LOAD_FILE);
							showDialog(DIALOG_LOAD_FILE);	
							
						}
						else if ( ( chosenFile.equalsIgnoreCase("up") ) && (!sel.exists()) )
						{
							// Up is treated as navigation only while no real entry of that name
							// exists. Popping the last folder name and cutting path at its last
							// occurrence turns .../a/b into .../a/.
							String s = folderHistory.remove(folderHistory.size() - 1);
							path = new File(path.toString().substring(0,path.toString().lastIndexOf(s)));
							fileList = null;
							
							if( folderHistory.isEmpty() )
							{
								firstLvl = true;
							}
							
							loadFileList();
							
							removeDialog(DIALOG_LOAD_FILE);
							showDialog(DIALOG_LOAD_FILE);
						}
						// Try to load the file
						else
						{
							// Ask for launching Mediaplayer activity
							Class maClass = FileExploreActivity.this.getClass();
							Method negativeCallBack = null;
							try 
							{
								// displayFileList is passed by reflection as the dialog's negative
								// callback; if the lookup fails, null is passed instead.
								negativeCallBack =  maClass.getDeclaredMethod("displayFileList", (Class<?>[])null );
							} 
							catch (NoSuchMethodException e) 
							{
								e.printStackTrace();
							}
							DialogBuilder.createLauchMediaPlayerDialog(FileExploreActivity.this, sel.toString(), false, negativeCallBack );
							
						}
					}
				});
				break;
		}
		
		// The dialog is already shown here before it is returned.
		final Dialog dialog = builder.show();
		
		// Disable touch outside
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private class Item
	{
		public String file;
		public int icon;
		public Item(String file, Integer icon)
		{
			this.file = file;
			this.icon = icon;
		}
		@Override
		public String toString()
		{
			return file;
		}
 	}
}
