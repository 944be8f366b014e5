/*
 * Lists the documents saved under /GT/docs with any of eight extensions, sorted without regard to
 * case, and lets the user open, delete or rename them. A tap routes the file by extension:
 * incident reports go to ReportScreen, link files are read for a URL, and anything else goes to an
 * app chooser. A long press opens a delete/rename dialog, and after a change the activity finishes
 * and restarts itself with its own intent so the list is rebuilt. The list is also rebuilt on
 * every resume.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PostOrderScreen extends Activity
{
	/**
	 * Backing list of the adapter; initialize clears and refills it in place.
	 */
	List<String> file_list = new ArrayList<String>();
	ListView documentListView;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_order);
		initialize();
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			String value = extras.getString("new_document");
			// Any letter case of "new" shows the alert, and that value itself is what the message
			// shows ("New document: new has arrived.").
			if(value != null && value.equalsIgnoreCase("new"))
			{
				showAlert(value);
			}
		}
	}
	
	private void initialize()
	{
		// initialize runs from both onCreate and onResume, so without this clear a fresh start
		// would list every file twice.
		file_list.clear();
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"ird"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"pdf"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"txt"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"doc"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"docx"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"xls"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"xlsx"));
		file_list.addAll(Utility.get_saved_file_names("/GT/docs",false,true,"link"));
		
		// Case-insensitive order, e.g. "b.pdf" and "A.txt" sort as "A.txt", "b.pdf".
		Collections.sort(file_list, new Comparator<String>() {
		    @Override
		    public int compare(String a, String b) {
		        return a.compareToIgnoreCase(b);
		    }
		});
		
		//Put data in the listview for selection
		documentListView = (ListView) findViewById(R.id.documentListView);
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, file_list);
        documentListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        
        documentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The row text is the file name, so the full path is the folder constant with that
				// name appended.
				String fileToDelete = GTConstants.documentfileFolder + parent.getItemAtPosition(position);
				deleteFileDialog(fileToDelete);
				return true;
			}
		});
        
        documentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	try
            	{
            		String fileToOpen = GTConstants.documentfileFolder + parent.getItemAtPosition(position);
            		// Takes the text after the last dot, e.g. "site.v2.link" gives "link"; a name
            		// with no dot gives lastIndexOf -1, so the whole name becomes the extension.
            		String extension = fileToOpen.substring(fileToOpen.lastIndexOf(".") + 1, fileToOpen.length());
            		File fileToRead = new File(fileToOpen);
           			
            		if(extension.equalsIgnoreCase("ird"))
           			{
           				Intent intent = new Intent();
           				intent.setClass(PostOrderScreen.this, ReportScreen.class);
           				intent.putExtra("type", "Incident Report");
           				intent.putExtra("incident", "");
           				intent.putExtra("fromFile", "yes");
           				intent.putExtra("traffic", "no");
           				intent.putExtra("fileName", fileToOpen);
           				startActivity(intent);
           			}
           			else if(extension.equalsIgnoreCase("link"))
           			{
                        // Only the first line of a link file is used; it is shown as a toast and
                        // then opened as a URI.
                        FileInputStream fis = new FileInputStream(fileToRead);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                        String readLine = br.readLine();
                        
                        fis.close();
                        Toast.makeText(PostOrderScreen.this, readLine, Toast.LENGTH_LONG).show();
           				Intent gotoURL = new Intent(Intent.ACTION_VIEW, Uri.parse(readLine));
                        startActivity(gotoURL);
           			}
            		else
            		{
            			openDocument(fileToOpen);
            		}
            		
            	}
            	catch(Exception ex)
            	{
            		// Any failure while opening, such as an unreadable file or no app to handle
            		// the intent, is reported here instead of crashing.
            		Toast.makeText(PostOrderScreen.this, "Error:  " + ex.toString(), Toast.LENGTH_LONG).show();
            	}
            }
        });
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onResume()
	{
		// Reloads the list whenever the screen returns to the front, so files added or removed
		// meanwhile are shown.
		initialize();
		super.onResume();
	}
	
	private void openDocument(String location)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		File file = new File(location);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if( extension.equalsIgnoreCase("") || mimetype == null )
			intent.setDataAndType(Uri.fromFile(file),"text/*");
		else
			intent.setDataAndType(Uri.fromFile(file),mimetype);	
		
		// The chooser is always shown, even if a default app exists for the type.
		startActivity(Intent.createChooser(intent, "Choose an Application:"));
	}
	
	private void showAlert(final String mess)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle("New Document"); 
		dialog.setMessage("New document: " + mess + " has arrived.");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{ 
				// nothing to do, the dialog just closes
			} 
		});
		dialog.show();
	}
	
	private void deleteFileDialog(final String currentFile)
	{
		final File file = new File(currentFile);
		
		String fileName = "";
		if(file.getName().contains("."))
		{
			// Cuts at the first dot, unlike the open path, which uses the last, so "site.v2.link"
			// is shown as "site".
			int myPos = file.getName().indexOf("."); 
			fileName = file.getName().substring(0, myPos);
			
		}
		else
			fileName = file.getName();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle("File Manager"); 
		dialog.setMessage(fileName);
		dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{
				file.delete();
				// Restarting with getIntent() carries the same extras, so a "new_document" alert
				// can appear again after a delete.
				finish();
				startActivity(getIntent());
			}
		});
		dialog.setNeutralButton("Rename", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{ 
				renameFile(file);
			} 
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{ 
				// nothing to do, the dialog just closes
			} 
		});
		
		dialog.show();
	}

	private void renameFile(final File file )
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle("File Manager"); 
		dialog.setMessage("Rename: " + file.getName());
		final EditText input = new EditText(this);
		dialog.setView(input);
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{ 
				// The dot is escaped because split takes a regex; "notes.txt" gives "txt", while a
				// name with no dot yields the whole name as the extension.
				String[] filenameArray = file.getName().split("\\.");
		        String extension = filenameArray[filenameArray.length-1];
		        
				// Dots are stripped from the typed name so the user cannot change the extension,
				// e.g. "my.file" becomes "myfile".
				String value = Utility.cleanString(input.getText().toString().trim()).replace(".", "");
				boolean named = !value.equals("");
				// The target is built from external storage plus /GT/docs rather than from the
				// folder constant used for opening.
				value = Environment.getExternalStorageDirectory() + "/GT/docs/" + value + "." + extension;
				File newFile = new File(value);
				// An empty name, or one that a document of this type already has, is refused, so
				// no file is hidden or replaced.
				if(!named || newFile.exists())
				{
					Toast.makeText(PostOrderScreen.this, "Name empty or already in use", Toast.LENGTH_LONG).show();
					return;
				}
				file.renameTo(newFile);
				// Restarts the activity as after a delete, so the list shows the new name.
				finish();
				startActivity(getIntent());
			} 
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{ 
				// nothing to do, the dialog just closes
			} 
		});
		
		dialog.show();
	}

	
}
