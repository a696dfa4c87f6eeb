/*
 * Shows one folder as a list of rows, lets the user step into sub-folders or up to the parent, and
 * returns the picked file's full path to the caller. ShowDir rebuilds the adapter rows and the
 * parallel Paths list together through AddRow, so list position i always matches Paths entry i.
 * onListItemClick relies on that match to either show another folder or finish with the result.
 * HasFormat decides which files get a row.
 */
package com.evtenia.SchemataCAD;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evtenia.SchemataCAD_viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a file for Open... (request 7777). Extras: START_PATH, FORMAT_FILTER (extensions without
 * the dot) and IS_ENGLISH. The chosen file's full path comes back as RESULT_PATH.
 */
public class FileDialog extends ListActivity
{
  /**
   * Extensions compared by HasFormat, taken from the FORMAT_FILTER extra before the first ShowDir.
   */
  String[] FormatFilter;
  /**
   * Full path of each shown row, in row order; cleared and refilled on every ShowDir.
   */
  List<String> Paths=new ArrayList<String>();

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_dialog_main);
    Intent intent=getIntent();
    FormatFilter=intent.getStringArrayExtra("FORMAT_FILTER");
    Button cancel=findViewById(R.id.fdButtonCancel);
    // IS_ENGLISH defaults to true, so a caller that leaves it out gets the English label.
    cancel.setText(intent.getBooleanExtra("IS_ENGLISH",true)?"Cancel":"Zrušit");
    cancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    ShowDir(intent.getStringExtra("START_PATH"));
  }

  /**
   * Lists "../" when the folder has a parent, then its sub-folders, then the files whose extension
   * is in FormatFilter in any case. A folder whose listing fails shows no entries.
   */
  void ShowDir(String dirPath)
  {
    File dir=new File(dirPath);
    ((TextView)findViewById(R.id.path)).setText(dir.getPath());
    // Clearing here keeps Paths in step with the new rows; without it a click would index the
    // previous folder's paths.
    Paths.clear();
    List<Map<String,Object>> rows=new ArrayList<Map<String,Object>>();
    // The root has no parent and so gets no "../" row; any other folder gets it at position 0.
    if(dir.getParent()!=null)
      AddRow(rows,"../",R.drawable.folder,dir.getParent());
    File[] files=dir.listFiles();
    // listFiles gives null for a folder that is missing or can't be read, which leaves only the up
    // row.
    if(files!=null)
    {
      // One sort followed by two passes puts every folder before every file, each group in File's
      // natural order.
      Arrays.sort(files);
      for(File f:files)
        if(f.isDirectory())
          AddRow(rows,f.getName(),R.drawable.folder,f.getPath());
      for(File f:files)
        if(f.isFile() && HasFormat(f.getName()))
          AddRow(rows,f.getName(),R.drawable.file,f.getPath());
    }
    setListAdapter(new SimpleAdapter(this,rows,R.layout.file_dialog_row,new String[]{"text","image"},
                                     new int[]{R.id.fdrowtext,R.id.fdrowimage}));
  }
  void AddRow(List<Map<String,Object>> rows,String text,int image,String path)
  {
    Map<String,Object> row=new HashMap<String,Object>();
    row.put("text",text);
    row.put("image",image);
    rows.add(row);
    Paths.add(path);
  }
  boolean HasFormat(String name)
  {
    // The last dot counts, so "plan.old.dxf" has the extension "dxf"; a name with no dot matches
    // no extension.
    int dot=name.lastIndexOf('.');
    for(String ext:FormatFilter)
      if(dot>=0 && name.substring(dot+1).equalsIgnoreCase(ext))
        return true;
    return false;
  }
  @Override protected void onListItemClick(ListView l,View v,int position,long id)
  {
    File f=new File(Paths.get(position));
    if(f.isDirectory())
    {
      ShowDir(f.getPath());
      return;
    }
    // The result is the launching intent with RESULT_PATH added, so the caller also gets its own
    // extras back.
    setResult(RESULT_OK,getIntent().putExtra("RESULT_PATH",f.getPath()));
    finish();
  }
}
