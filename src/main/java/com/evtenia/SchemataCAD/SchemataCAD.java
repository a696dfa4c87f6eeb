/*
 * Android activity that hosts a SchemataCAD_View and routes incoming intents, menu commands and
 * picker results into that view's open, zoom and page calls, reading drawing state from the
 * SchemataCADView native library. onStart turns the intent's URI into a RandomAccessFile, an
 * HTTP(S) stream fetched by ConnectionTask, or a ContentResolver stream, and hands it to
 * view.CallOpenFile. Static fields hold settings, the current file and flags that persist across
 * activity instances in the process, so restarting the activity through its launch intent (after
 * exit or a FileDialog pick) keeps them. Most native calls sit behind NativeIsLoaded, and without
 * the library no options menu is built. The options and context menus share CallMenuCommands, and
 * ReloadMenu rebuilds the options menu when the drawing state no longer matches MenuMode.
 */
package com.evtenia.SchemataCAD;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evtenia.SchemataCAD_viewer.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class SchemataCAD extends Activity
{
  /**
   * Statics survive activity recreation within one process; this flag makes onCreate's directory
   * and settings setup run only for the first instance.
   */
  static boolean WasFirstCreate=false;
  /**
   * App-specific external files directory with a trailing '/', filled in by the first onCreate;
   * the about dialog appends "fonts" to it.
   */
  static String PrgDirAndroid11="";
  static SchemataCAD LastActivity;
  static boolean CheckPermision=true;

  /**
   * Cleared after the first startup permission prompt, so at most one onCreate per process asks
   * for read access.
   */
  static boolean MustCall_EnableRead=true;
  /**
   * Set by the exit command before it relaunches the launch intent; the relaunched instance sees
   * it in onStart, clears it and finishes at once.
   */
  static boolean MustExitNewActivity;

  /**
   * Item IDs shared by the options and context menus and dispatched in CallMenuCommands; each must
   * stay distinct.
   */
  static final int menu_prev=100;
  static final int menu_next=101;
  static final int menu_zoom_in=104;
  static final int menu_zoom_out=105;
  static final int menu_sel_all=106;
  static final int menu_open=108;
  static final int menu_exit=109;
  static final int menu_about=107;
  static final int menu_settings=114;
  static final int menu_fonts=115;
  static final int menu_layers=116;
  static final int menu_cancel=113;

  static final int menu_zoom_in_point=111;
  static final int menu_zoom_out_point=112;
  static final int menu_call=117;

  /**
   * Set only when the static initializer loads the native library; checked before native calls and
   * before any menu is built.
   */
  static boolean NativeIsLoaded=false;
  static String CurrentOpenedFile="";
  /**
   * onStart compares the incoming URI string with this value and skips reopening when they match.
   */
  static String CurrentOpenedUri="";
  static boolean IsOpening = false;
  static boolean MustRegenerateBitmap=false;
  static boolean BlockAllLibraryCalls=false;

  /**
   * 1 normally, 2 when the AreThickLines preference is on; see ReloadSettings.
   */
  static int LinesMinWidth=1;
  static boolean IsBlackBackground=true;

  static boolean ShowHiddenLayers=false;
  static boolean OnlySaturatedColors=false;
  /**
   * Kept from onCreateOptionsMenu so ReloadMenu can clear and refill the same menu.
   */
  Menu PublicMenu;
  
  static
  {
    // Catches Throwable because a missing or incompatible library raises UnsatisfiedLinkError, an
    // Error that a catch of Exception would not see; the activity then shows the
    // unsupported-processor dialog instead of crashing.
    try 
    {
      System.loadLibrary("sch_viewer");
      NativeIsLoaded=true;
    } 
    catch (Throwable e) 
    {
      System.err.println("Native code library failed to load.\n" + e);
    }
  }

  private Intent FileDialogIntent;
  SchemataCAD_View view;

  /**
   * Copies the default shared preferences into the static display flags; called on first create
   * and when the settings screen returns with code 8888, before the bitmap is regenerated.
   */
  void ReloadSettings()
  {
    SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
    IsBlackBackground=pref.getBoolean("IsBlackBackground", true);
    ShowHiddenLayers=pref.getBoolean("ShowHiddenLayers", false);
    LinesMinWidth=pref.getBoolean("AreThickLines", false)?2:1;
    OnlySaturatedColors=pref.getBoolean("OnlySaturatedColors", false);
  }

  /**
   * From API 30 on, prefers the app-specific external files directory, keeping the shared storage
   * root only if getExternalFilesDir returns null.
   */
  public String getRealRootDir() 
  {
    File extStorageDirectory=Environment.getExternalStorageDirectory();
    String RootDir=extStorageDirectory.getPath();
    if(Build.VERSION.SDK_INT>=30)
    {
      File extstorage=this.getExternalFilesDir(null);
      if(extstorage!=null)
        RootDir=extstorage.getAbsolutePath();
    }
    return RootDir;
  }

  @Override public void onConfigurationChanged(Configuration pnewConfig)
  {
    super.onConfigurationChanged(pnewConfig);
  }
  
  /**
   * Returns the provider's display name for the URI, or null when the query gives no cursor, the
   * column is missing or any call throws. An empty result makes getString throw, which the outer
   * catch turns into null after the finally has closed the cursor.
   */
  String getEmailFileName(ContentResolver ContentResolver,Uri uri)
  {
    try
    {
      Cursor cursor=ContentResolver.query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);
      if(cursor==null)
        return null;
      try
      {
        cursor.moveToFirst();
        int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(index>=0)
          return cursor.getString(index);
      }
      finally
      {
        cursor.close();
      }
    }
    catch(Exception e)
    {
    }
    return null;
  }
  
  /**
   * Opens the data URI of the intent that started this activity. It returns early when the library
   * is missing, when an exit relaunch is pending, or when the URI matches CurrentOpenedUri.
   */
  @Override public void onStart()
  {
    super.onStart();
    if(!NativeIsLoaded)
      return;

    // Second half of the exit command: the instance started by the relaunch closes itself here.
    if(MustExitNewActivity==true)
    {
      MustExitNewActivity=false;
      finish();
      return;
    }

    Intent intent=getIntent();
    if(intent==null)
      return;

    Uri uri=intent.getData();
    if(uri==null)
      return;

    String uristr=uri.toString();
    if(uristr.length()>0)
      if(uristr.equals(CurrentOpenedUri)) // already opened
        return;
    String scheme=uri.getScheme();
    String filename="";
    ContentResolver resolver=this.getContentResolver();
    InputStream stream=null;
    String ErrorString="";

    boolean TryReadPath=false;
    // A URI with no scheme or with "file" is tried as a filesystem path first; the view gets the
    // path twice, the URI string, the RandomAccessFile and its length.
    if(scheme==null /* not URI */ || "file".equalsIgnoreCase(scheme))
    {
      filename=uri.getPath();
      if(filename!=null)
        if(filename.length()>0)
        {
          try
          {
            RandomAccessFile file=new RandomAccessFile(filename,"r");
            long filelength=file.length();
            view.CallOpenFile(filename,uristr,filename,file,null,filelength);
            return;
          }
          catch(Exception e)
          {
            ErrorString=e.getMessage();
          }
          // Reached only when opening the path threw; marks the attempt so the HTTP branch is
          // skipped and the error text quotes the path.
          TryReadPath=true;
        }
    }
    if(TryReadPath==false)
    {
      filename=uri.getPath();
      // HTTP and HTTPS are downloaded by ConnectionTask off the UI thread; onStart returns at once
      // and the task opens the stream later.
      if(("https".equalsIgnoreCase(scheme))||("http".equalsIgnoreCase(scheme)))
        try
        {
          ConnectionTask task=new ConnectionTask();
          task.execute(uri.toString(),"");
          return;
        }
        catch(Exception e)
        {
            ErrorString=e.getMessage();
        }
    }
    // Every remaining case, including a file path that failed, is tried through the
    // ContentResolver.
    try
    {
      stream=resolver.openInputStream(uri);
    }
    catch(Exception e)
    {
      ErrorString=e.getMessage();
    }
    // Without a stream, the error code, message and quoted path are left in static fields of the
    // view, the progress dialog is closed, the menu is flagged for reload and a redraw is
    // requested. A failed file path gets code 999998 and an access-denied prefix; other failures
    // keep 999999 and carry only the quoted path.
    if(stream==null)
    {
      SchemataCAD_View.MustShowErrorMessage=999999;
      SchemataCAD_View.MustShowErrorString = ErrorString;

      SchemataCAD_View.ErrorFile = "";
      if(TryReadPath==true)
      {
        SchemataCAD_View.MustShowErrorMessage=999998;
        SchemataCAD_View.ErrorFile=SchemataCAD_View.ErrorFile+(IsEnglish()?"Access denied or path is invalid: \"":
                                          "Přístup odepřen nebo cesta není platná: \"");
      }
      SchemataCAD_View.ErrorFile = SchemataCAD_View.ErrorFile + (uri.getPath()+"\"");
      view.CloseProgressDialog();
      SchemataCAD_View.MustReloadMenu=true;
      view.postInvalidate();
      return;
    }
    // For content URIs the provider's display name replaces the raw URI path as the name given to
    // the view.
    if("content".equals(scheme))
    {
      String displayname=getEmailFileName(resolver,uri); // display name of the content
      if(displayname!=null)
        if(displayname.length()>0)
          filename=displayname;
    }
    // The length comes from an asset file descriptor when the provider offers one; it stays 0 if
    // opening fails or returns null, and getLength itself can report UNKNOWN_LENGTH (-1).
    long filelength=0;
    try
    {
      AssetFileDescriptor afd=resolver.openAssetFileDescriptor(uri,"r");
      if(afd!=null)
      {
        filelength=afd.getLength();
        afd.close();
      }
    }
    catch (Exception ex) 
    {
    }
    // The path argument is empty here because only the stream is available to read.
    view.CallOpenFile(filename,uristr,"",null,stream,filelength);
  }
  
  
  // context menu opened by a long click on the view
  @Override public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) 
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Offers zoom around view.start_x and start_y, an entry into the full options menu, and
    // cancel.
    boolean english=IsEnglish();
    menu.setHeaderTitle("");
    menu.add(0,menu_zoom_in_point,0,english?"Zoom in":"Přiblížit").setIcon(R.drawable.plus);
    menu.add(0,menu_zoom_out_point,0,english?"Zoom out":"Oddálit").setIcon(R.drawable.minus);
    menu.add(0,menu_call,0,"Menu...");
    menu.add(0,menu_cancel,0,english?"Cancel":"Storno");
  }
  /**
   * Context-menu choices go through the same dispatcher as the options menu.
   */
  @Override public boolean onContextItemSelected(MenuItem item)
  {
    return CallMenuCommands(item);
  }
  /**
   * Closing the view's progress dialog first keeps a dialog that is still showing from outliving
   * the activity's window.
   */
  @Override public void onDestroy()
  {
    if(view!=null)
      view.CloseProgressDialog();
    super.onDestroy();
  }
  /**
   * English unless the default locale language is Czech ("cs") or Slovak ("sk"), which get Czech
   * text; every user-visible string here follows this choice.
   */
  static boolean IsEnglish()
  {
    String mylang=Locale.getDefault().getLanguage();
    if(mylang.equals("cs"))
      return false;
    if(mylang.equals("sk"))
      return false;
    return true;
  }
  /**
   * Request code matched in onRequestPermissionsResult; MAX_ASK_LEVEL is the highest API level at
   * which READ_EXTERNAL_STORAGE is requested at all.
   */
  final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=123;
  final int MAX_ASK_LEVEL=32;
  /**
   * Returns true when storage can be read without a prompt: DisableOldOpenDialog is set, the API
   * level is above 32, or the permission is already granted. With test true it only reports. With
   * test false, a missing permission starts the system request and returns false, and the answer
   * arrives later in onRequestPermissionsResult.
   */
  public boolean EnableRead(boolean test)
  {
    if(DisableOldOpenDialog)
      return true;
    if(Build.VERSION.SDK_INT>MAX_ASK_LEVEL)
      return true;
    int presult=PermissionHelper.checkPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
    if (presult != PackageManager.PERMISSION_GRANTED)
    {
      if(test==true)
        return false;
      PermissionHelper.shouldShowRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE);
      // the result arrives in onRequestPermissionsResult
      PermissionHelper.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
      return false;
    }
    return true;
  }
  /**
   * Acts only when the read request is refused. If the system will no longer show its prompt
   * (shouldShowRequestPermissionRationale is false), a dialog offers the app's settings page so
   * the user can grant access by hand; a grant needs no action here.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
  {
    if(DisableOldOpenDialog)
      return;
    if(Build.VERSION.SDK_INT>MAX_ASK_LEVEL)
      return;
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    boolean IsEnglish=IsEnglish();
    if(requestCode==MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
    {
      if(grantResults.length<=0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED) 
      {
        // Rationale queries exist only from API 23, so below that this dialog never appears.
        if(Build.VERSION.SDK_INT>=23)
          if(permissions.length>0 && !PermissionHelper.shouldShowRationale(this,permissions[0]))
          {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(IsEnglish?"Change permissions in settings":"Změnit oprávnění v nastavení");
            builder.setMessage(IsEnglish?"\nClick SETTINGS\nto manually set permission\n - read files from storage":"\nStiskněte NASTAVENÍ\npro ruční nastavení oprávnění\n - čtení souborů").
            setCancelable(true).setNegativeButton(IsEnglish?"Cancel":"Zrušit",new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog,int Button) 
              {
                dialog.dismiss();
              }
            });
            builder.setPositiveButton(IsEnglish?"SETTINGS":"NASTAVENÍ",new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog,int Button) 
              {
                Intent intent=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Request code 1000 matches no branch in onActivityResult, so returning from
                // settings triggers nothing here.
                startActivityForResult(intent,1000);
              }
            });
            AlertDialog alert=builder.create();
            alert.show();
            return;
          }
      }
    }
  }
  /**
   * One-time process setup runs before super.onCreate. Each instance then builds a fresh view and
   * clears SchemataCADView.RealView; without the native library it shows a dialog whose cancel
   * button or dismissal ends the process.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    if(WasFirstCreate==false)
    {
      WasFirstCreate=true;
      File extstorage=this.getExternalFilesDir(null);
      if(extstorage!=null)
      {
        PrgDirAndroid11=extstorage.getAbsolutePath();
        if(PrgDirAndroid11.length()>0)
        {
          // Adds the trailing '/', so ".../files" becomes ".../files/" and appending "fonts"
          // yields a subfolder path.
          int len=PrgDirAndroid11.length();
          if(PrgDirAndroid11.charAt(len-1)!='/')
            PrgDirAndroid11=PrgDirAndroid11+"/";
        }
      }
      ReloadSettings();
    }
    super.onCreate(savedInstanceState);
    view=new SchemataCAD_View(this);
    // The library wrapper is created once and shared by every later view.
    if(SchemataCAD_View.MyLibrary==null)
      SchemataCAD_View.MyLibrary=new SchemataCADView();
    if(NativeIsLoaded)
      SchemataCADView.RealView=null;

    setContentView(view);
    if(NativeIsLoaded==false)
    {
      boolean IsEnglish=IsEnglish();
      AlertDialog.Builder builder=new AlertDialog.Builder(this);
      builder.setTitle(IsEnglish?"Error":"Chyba");
      builder.setMessage(IsEnglish?
      "Error - Unsupported Processor Type\n\nOnly ARMv7/ARMv8/x86/x64 processors are supported.":
                    "Chyba - Nepodporovaný typ procesoru.\n\n" +
                    "Jsou podporovány pouze ARMv7/ARMv8/x86/x64 procesory.").
                    setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() 
                    {
                      public void onClick(DialogInterface dialog,int id)
                      {
                        System.exit(1);
                      }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                      public void onCancel(DialogInterface dialog)
                      {
                        System.exit(1);
                      }
                    });
      AlertDialog alert=builder.create();
      alert.show();
    }

    view.setHapticFeedbackEnabled(false);    // disable vibration
    view.setLongClickable(true);    // enable long click listen
    view.setOnLongClickListener(new View.OnLongClickListener() 
    {
      public boolean onLongClick(View V)
      {
        // Returning true consumes the long click without a menu in these mode states. mode is set
        // to LONG_CLICK before the menu opens, so repeated long clicks are ignored until it changes.
        if(view.mode!=SchemataCAD_View.NONE)
          if(view.IsMoveMode)
            return true;
        if(view.mode==SchemataCAD_View.ZOOM)
          return true;
        if(view.mode==SchemataCAD_View.LONG_CLICK)
          return true;
        view.mode=SchemataCAD_View.LONG_CLICK;
        // The context menu opens only while a drawing is shown; otherwise the long click is still
        // consumed and mode stays LONG_CLICK.
        if(NativeIsLoaded)
          if(SchemataCADView.IsDrawing()!=0)
          {
          registerForContextMenu(view);
          openContextMenu(V);
          }
        return true;
      }
    });    // set context menu
    // The first two branches are empty statements. The startup permission request therefore runs
    // only when neither a file nor a URI is current, and at most once per process because
    // MustCall_EnableRead is cleared.
    if((CurrentOpenedFile!=null)&&(CurrentOpenedFile!=""));
    else if((CurrentOpenedUri!=null)&&(CurrentOpenedUri!=""));
    else
    if(MustCall_EnableRead==true)
    {
      MustCall_EnableRead=false;
      if(Build.VERSION.SDK_INT>=23) 
        EnableRead(false);
    }
  }


  /**
   * Enables items from native state each time the menu is shown. findItem returns null for items
   * that were not added because the menu was built without a drawing, so those are skipped.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    if(!NativeIsLoaded)
      return false;
    MenuItem mnuitem=menu.findItem(menu_prev);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.EnablePrevPage()!=0);

    mnuitem=menu.findItem(menu_next);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.EnableNextPage()!=0);

    mnuitem=menu.findItem(menu_zoom_in);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.IsDrawing()!=0);

    mnuitem=menu.findItem(menu_zoom_out);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.IsDrawing()!=0);

    mnuitem=menu.findItem(menu_sel_all);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.IsDrawing()!=0);

    mnuitem=menu.findItem(menu_fonts);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.IsDrawing()!=0);

    mnuitem=menu.findItem(menu_layers);
    if(mnuitem!=null)
      mnuitem.setEnabled(SchemataCADView.IsDrawing()!=0);

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Page, zoom and drawing items are added only when IsDrawing returned 1, and that value is
   * stored in MenuMode so ReloadMenu can detect a change.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) 
  {
    if(!NativeIsLoaded)
      return false;
    boolean IsEnglish=IsEnglish();
    MenuMode=SchemataCADView.IsDrawing();

    getMenuInflater().inflate(R.menu.imageactivity_main, menu);
    if(MenuMode==1)
    {
      menu.add(0,menu_prev,0,IsEnglish?"Prev page":"Předchozí").setIcon(R.drawable.leftbtn);
      menu.add(0,menu_zoom_in,0,IsEnglish?"Zoom in":"Přiblížit").setIcon(R.drawable.plus);
      menu.add(0,menu_zoom_out,0,IsEnglish?"Zoom out":"Oddálit").setIcon(R.drawable.minus);
      menu.add(0,menu_next,0,IsEnglish?"Next page":"Další").setIcon(R.drawable.rightbtn);
    }
    menu.add(0,menu_exit,0,IsEnglish?"Exit":"Konec").setIcon(R.drawable.exitbtn);
    menu.add(0,menu_open,0,IsEnglish?"Open...":"Otevřít...").setIcon(R.drawable.open);
    menu.add(0,menu_about,0,IsEnglish?"About software...":"O programu...").setIcon(R.drawable.about);
    menu.add(0,menu_settings,0,IsEnglish?"Settings...":"Nastavení...").setIcon(R.drawable.settingsbtn);
    if(MenuMode==1)
    {
      menu.add(0,menu_sel_all,0,IsEnglish?"Show all":"Zobraz vše");
      menu.add(0,menu_fonts,0,IsEnglish?"Used fonts":"Použitá písma");
      menu.add(0,menu_layers,0,IsEnglish?"Layers":"Hladiny");
    }
    PublicMenu=menu;
    return true;
  }
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    return CallMenuCommands(item);  
  }
  int MenuMode=0;
  /**
   * Rebuilds the options menu only when the drawing state differs from MenuMode. Example: the menu
   * was built with MenuMode 0, a file opens and IsDrawing now returns 1, so the menu is closed,
   * cleared and refilled with drawing items; if it still returns 0, nothing happens. With view
   * null the check is skipped and the menu is always rebuilt.
   */
  void ReloadMenu()
  {
    if(!NativeIsLoaded)
      return;
    if(view!=null)
    {
      if(MenuMode==0)
        if(SchemataCADView.IsDrawing()==0)
          return;
      if(MenuMode==1)
        if(1==SchemataCADView.IsDrawing())
          return;
    }
    if(PublicMenu!=null)
    {
      PublicMenu.close();
      PublicMenu.clear();
      onCreateOptionsMenu(PublicMenu);
    }
  }
  /**
   * App name from resources plus versionName on a new line; the version stays empty if the package
   * lookup throws.
   */
  String GetProgramNameAndVersion()
  {
    String versionName="";
      try  
      {
        versionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
      }
      catch(Exception e)
      {
      }

    boolean IsEnglish=IsEnglish();
    return getResources().getString(R.string.app_name)+(IsEnglish?"\nversion "+versionName:
                                                                "\nverze "+versionName);
  }

  /**
   * When set, EnableRead and the permission callback do nothing, and menu_open always uses the
   * system picker.
   */
  boolean DisableOldOpenDialog=false;

  /**
   * Dispatches options and context menu items by ID; every path, including an unknown ID, returns
   * true.
   */
  public boolean CallMenuCommands(MenuItem item)
  {
    switch(item.getItemId()) 
    {
      case menu_prev:
        view.CallPagePrev();
        return true;
      case menu_next:
        view.CallPageNext();
        return true;
      case menu_zoom_in:
        // Zooms about the bitmap centre; an 800 by 600 bitmap gives the point (400, 300). mBitmap
        // must already exist.
        view.CallZoomIn(SchemataCAD_View.mBitmap.getWidth()/2,SchemataCAD_View.mBitmap.getHeight()/2);
        return true;
      case menu_zoom_out:
        view.CallZoomOut(SchemataCAD_View.mBitmap.getWidth()/2,SchemataCAD_View.mBitmap.getHeight()/2);
        return true;
      case menu_sel_all:
        view.CallZoomAll();
        return true;
      case menu_open:
        // && binds tighter than ||, so the system picker (result code 8890) is used when read
        // permission is missing on API 23+, when DisableOldOpenDialog is set, or on API 30+;
        // otherwise the FileDialog runs.
        if((Build.VERSION.SDK_INT>=23)&&(EnableRead(true)==false)||
           (DisableOldOpenDialog)||
           (Build.VERSION.SDK_INT>=30))
        {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("*/*");
          Intent chooser = Intent.createChooser(intent, IsEnglish()?"Choose a file":"Zvolte soubor");
          if (chooser != null) 
            startActivityForResult(chooser, 8890); 
          return true;
        }

        // The start folder is the directory part of the current file, found by scanning back to
        // the last '/' or '\\'. Example: "/sdcard/plans/a.dwg" gives "/sdcard/plans", but "/a.dwg"
        // gives "" and falls back to the saved LastPath, then to the external storage root. A
        // folder that is missing or unreadable is also replaced by the root.
        FileDialogIntent = new Intent(this, FileDialog.class);
        String StartPath="";
        {
          if(CurrentOpenedFile.length()!=0)
          {
            for(int i=CurrentOpenedFile.length();i>0;i--)
              if(CurrentOpenedFile.charAt(i-1)=='/')
              {
                StartPath=CurrentOpenedFile.substring(0,i-1);
                break;
              }
              else
              if(CurrentOpenedFile.charAt(i-1)=='\\')
              {
                StartPath=CurrentOpenedFile.substring(0,i-1);
                break;
              }
          }
          if(StartPath.length()==0)
          {
            SharedPreferences mPrefs=getSharedPreferences("mysettings", MODE_PRIVATE);
            StartPath=mPrefs.getString("LastPath", "");
            if(StartPath.length()==0)
              StartPath=Environment.getExternalStorageDirectory().getPath();
          }
          File f=new File(StartPath);
          if(f.isDirectory())
          {
            if(!f.canRead())
              StartPath=Environment.getExternalStorageDirectory().getPath();
          }
          else
            StartPath=Environment.getExternalStorageDirectory().getPath();
        }
        FileDialogIntent.putExtra("START_PATH", StartPath);
        FileDialogIntent.putExtra("CAN_SELECT_DIR", false);
        // Extensions the dialog offers; the chosen path comes back to onActivityResult with code
        // 7777.
        FileDialogIntent.putExtra("FORMAT_FILTER", new String[] { "sch", "dwg", "dxf","dgn","png","bmp","jpg","emf","shx","shp" });
        boolean IsEnglish=IsEnglish();
        FileDialogIntent.putExtra("IS_ENGLISH",IsEnglish);
        startActivityForResult(FileDialogIntent, 7777);
        break;
      case menu_exit:
      {
        // Exit closes the drawing, finishes this instance and relaunches the launch intent with
        // CLEAR_TOP; MustExitNewActivity then makes the relaunched instance finish in onStart.
        view.CallClose();
        ReloadMenu();
        view.invalidate();
        this.finish();
        MustExitNewActivity = true;
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
      }
        break;
      case menu_zoom_in_point:
        view.CallZoomIn(view.start_x,view.start_y);
        return true;
      case menu_zoom_out_point:
        view.CallZoomOut(view.start_x,view.start_y);
        return true;
      case menu_settings:
        // Code 8888 makes onActivityResult reload the settings and redraw when the settings screen
        // closes.
        Intent intent = new Intent(this,PrefsActivity.class);
        startActivityForResult(intent,8888);
        break;
      case menu_call:
        // Lets the context menu's "Menu..." item open the full options menu.
        openOptionsMenu();
        return true;
      case menu_fonts:
      {
        // Both native lists are read by index until an empty name ends them, and joined with ", ".
        // The message puts missing fonts first and loaded fonts after a blank line, e.g. "Missing
        // fonts: A\n\nLoaded fonts: B, C"; if both lists are empty the message is empty.
        String usedfonts="";
        for(int iii=0;;iii++)
        {
          String usedfontname=SchemataCADView.GetUsedFonts(iii);
          if(usedfontname.length()==0)
            break;
          if(usedfonts.length()!=0)
            usedfonts=usedfonts+", ";
          usedfonts=usedfonts+usedfontname;
        }
        String missingfonts="";
        for(int iii=0;;iii++)
        {
          String missingfont=SchemataCADView.GetMissingFonts(iii);
          if(missingfont.length()==0)
            break;
          if(missingfonts.length()!=0)
            missingfonts=missingfonts+", ";
          missingfonts=missingfonts+missingfont;
        }
        AlertDialog.Builder fontsDialog=new AlertDialog.Builder(this);
        IsEnglish=IsEnglish();
        fontsDialog.setTitle(IsEnglish?"Used fonts":"Použitá písma");
        String Text="";
        if(missingfonts.length()!=0)
        {
          Text=""+(IsEnglish?"Missing fonts":"Chybějící písma")+": "+missingfonts;
          if(usedfonts.length()!=0)
            Text=Text+"\n\n";
        }
        if(usedfonts.length()!=0)
          Text=Text+(IsEnglish?"Loaded fonts":"Načtená písma")+": "+usedfonts;
        fontsDialog.setMessage(Text);
        fontsDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog,int Button) 
          {
            dialog.dismiss();
          }
        });
        AlertDialog myalert1=fontsDialog.create();
        myalert1.show();
      }
        return true;
      case menu_layers:
      {
      // Layers are counted by index until GetLayerFlags returns 0, which marks the end of the
      // list.
      int cnt=0;
      for(int i=0;;i++,cnt++)
        if(SchemataCADView.GetLayerFlags(i)==0)
          break;
      final int layercnt=cnt;

      AlertDialog.Builder layersDialog=new AlertDialog.Builder(this);
      boolean IsEnglish1=IsEnglish();
      // checkedItems starts from the visibility bit and is final so the OK handler can read it.
      // The handler relies on the dialog updating this array in place as boxes are toggled, so the
      // multi-choice listener itself does nothing.
      CharSequence items[]=new CharSequence[cnt];
      final boolean checkedItems[]=new boolean[cnt];
      if(cnt!=0)
      {
        for(int i=0;i<cnt;i++)
        {
          items[i]=SchemataCADView.GetLayerName(i);
          checkedItems[i]=(SchemataCADView.GetLayerFlags(i)&0x20000000)!=0; // layer visible flag
        }
        layersDialog.setMultiChoiceItems(items,checkedItems,new DialogInterface.OnMultiChoiceClickListener()
        { 
          @Override public void onClick(DialogInterface dialog,int which,boolean isChecked) 
          {
          }
        });
      }
      else
      {
        layersDialog.setMessage(IsEnglish1?"no layers":"žádné hladiny");
      }
      layersDialog.setTitle(IsEnglish1?"Layers":"Hladiny");
      layersDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog,int which) 
        {
          // Writes only the layers whose bit differs from their box, passing the new bit
          // (0x20000000 or 0) with 0x20000000 as the third argument; the bitmap is regenerated
          // only when at least one layer changed.
          boolean MustGenerateBitmap=false;
          for(int i=0;i<layercnt;i++)
          {
            if((SchemataCADView.GetLayerFlags(i)&0x20000000)!=(checkedItems[i]?0x20000000:0))
            {
              SchemataCADView.SetLayerFlags(i,checkedItems[i]?0x20000000:0,0x20000000);
              MustGenerateBitmap=true;
            }
          }
          if(MustGenerateBitmap==true)
          {
            view.GenerateBitmap();
            view.invalidate();
          }
          dialog.dismiss();
        }
      }
      );
      AlertDialog alertDialog=layersDialog.create();
      alertDialog.show();
      }
      return true;

      case menu_about:
	    // Builds the about dialog with three buttons: OK; a web button that opens the site in the
	    // locale's language; and a license button whose listener closes this dialog and opens a
	    // second one with the license text.
	    DialogInterface.OnClickListener lst;
	    boolean IsEnglish2=IsEnglish();
        AlertDialog.Builder aboutDialog;
	    {
	      aboutDialog=new AlertDialog.Builder(SchemataCAD.this);
	      aboutDialog.setTitle(GetProgramNameAndVersion()).setPositiveButton("OK", new DialogInterface.OnClickListener() 
	      {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	          dialog.dismiss();
	        }
	      });
	      aboutDialog.setNeutralButton("web", new DialogInterface.OnClickListener() 
	      {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
              dialog.dismiss();
	          Intent viewIntent = new Intent(Intent.ACTION_VIEW, 
	            Uri.parse(IsEnglish2?"http://www.vendor.example/index_en.html":"http://www.vendor.example"));
	          startActivity(viewIntent);
	        }
	      });
	      lst=new DialogInterface.OnClickListener() 
	      {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
              dialog.dismiss();
	          AlertDialog.Builder licenseDialog=new AlertDialog.Builder(SchemataCAD.this);
	          licenseDialog.setTitle(GetProgramNameAndVersion()).setPositiveButton("OK", new DialogInterface.OnClickListener() 
	          {
	            public void onClick(DialogInterface dialog, int whichButton) 
		        {
	              dialog.dismiss();
	            }
	          });
	          licenseDialog.setIcon(R.drawable.ic_launcher);
		      licenseDialog.setMessage(IsEnglish2?"This software is being licensed free of "+
		      	"charge for private personal or non-commercial use only."+
		        "\n\nIn another case, please contact the author of software for licensing.":
		        "Licence tohoto softwaru je zdarma jen pro osobní, nekomerční "+
	            "použití.\n\nV jiném případě se prosím obraťte na autora "+
	            "softwaru pro udělení licence.");
	          licenseDialog.show();
	          return;
			}
	      };
	      aboutDialog.setNegativeButton(IsEnglish2?"license":"licence", lst);
	      aboutDialog.setIcon(R.drawable.ic_launcher);
          String libname;
          // Maps the native architecture codes 1 to 4 to readable labels; any other value leaves
          // the label empty.
          switch(SchemataCADView.GetArchitecture())
          {
          case 1:
            libname="ARM 32-bit";
            break;
          case 2:
            libname="ARM 64-bit";
            break;
          case 3:
            libname="x86 32-bit";
            break;
          case 4:
            libname="x86_64 64-bit";
            break;
          default:
        	libname="";
            break;
          }
		  // The fonts-folder line depends on PrgDirAndroid11 ending in '/', which the first
		  // onCreate ensures.
		  aboutDialog.setMessage((IsEnglish2?"author: Vendor Company\n"+
		                           "address: Sample Street 1, 100 00 Sample Town, CZ - Czech republic\n"+
		                           "web: www.vendor.example\n"+
		                           "e-mail: info@vendor.example\n"+
		                           "phone: +000 000 000 000\n\n"+
		                           "This viewer is part of CAD application named SchemataCAD. Viewer opens CAD formats:\n"+
		                           "DWG, DXF, DGN (only older format V7), SCH and others formats: EMF, PNG, BMP, JPG":
		    							 "autor: Vendor Company\n"+
								                 "adresa: Sample Street 1, 100 00 Sample Town, CZ - Czech republic\n"+
									               "web: www.vendor.example\n"+
									               "e-mail: info@vendor.example\n"+
									               "tel.: +000 000 000 000\n\n"+
									               "Tento prohlížeč výkresů je částí univerzálního CAD softwaru SchémataCAD. Prohlížeč otevře CAD formáty:\n"+
									               "DWG, DXF, DGN (jen starší formát V7), SCH a další formáty: EMF, PNG, BMP, JPG")+
									               "\n\n" + (IsEnglish2?"Folder for fonts (only SHX or SHP): ":"Složka pro písma (jen SHX nebo SHP): ") + PrgDirAndroid11 + "fonts"+
	            "\n\n"+(IsEnglish2?"hardware platform: ":"hardwarová platforma: ")+libname);
		  aboutDialog.show();
		  return true;
	    }
      }
    return true;
  }
  /**
   * Fetches the URL in params[0]. doInBackground opens the connection off the UI thread and keeps
   * the stream and length in fields, and onPostExecute passes them to the view on the UI thread.
   * On any failure data_stream stays null and nothing is opened or reported.
   */
  private class ConnectionTask extends AsyncTask<String,Void,String> 
  {
    InputStream data_stream=null;
    int FileLen=0;
    URLConnection aHttpURLConnection=null;
    String name="";
    @Override protected String doInBackground(String... params)
    {
      try
      {
        name=params[0];
        URL url=new URL(params[0]);
        aHttpURLConnection=url.openConnection();
        data_stream=aHttpURLConnection.getInputStream();
        // getContentLength gives -1 when the server sends no length.
        FileLen=aHttpURLConnection.getContentLength();
      }
      catch(Exception e) 
      {
        data_stream=null;
      }
      return null;
    }
    @Override protected void onPostExecute(String result){
      if(data_stream!=null)
        view.CallOpenFile(name,null,"",null,data_stream,FileLen);
    }
  };
  /**
   * Handles three request codes: 8890 (system picker), 8888 (settings) and 7777 (FileDialog). Code
   * 1000 from the permission dialog matches none of them.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    if(requestCode==8890) // file chosen in menu_open
    {
      if(resultCode==RESULT_OK) 
      {
        // The picked URI is opened as a stream; its path serves only as the name, and -1 is passed
        // as the length because no length is queried here.
        Uri uri=data.getData();
        if(uri==null)
          return;
        try
        {
	      ContentResolver resolver=this.getContentResolver();
	      String filename=uri.getPath();
          InputStream stream=resolver.openInputStream(uri);
          if(stream==null)
            return;
          if((filename==null))
            filename="";
          view.CallOpenFile(filename,null,"",null,stream,-1);
       }
       catch(Exception e)
       {
	     // Any exception from opening the stream is shown in a dialog with its message, or with no
	     // detail when the message is null.
	     String errstr=e.getMessage();
	     AlertDialog.Builder ad=new AlertDialog.Builder(this);
	     ad.setTitle(IsEnglish()?"Error":"Chyba");
	     ad.setIcon(R.drawable.ic_launcher);
		 ad.setPositiveButton("OK",new DialogInterface.OnClickListener() 
	     {
	       public void onClick(DialogInterface dialog,int id) 
	       {
	    	 dialog.dismiss();
	       }
	     });
	     ad.setMessage((IsEnglish()?"Error - cannot open file ":"Chyba - nelze otevřít soubor ")+"\n\n"+(errstr!=null?errstr:""));
	     ad.show();
       }
       return; 
      } 
    }
    else
    if(requestCode==8888)
    {
      ReloadSettings();
      view.GenerateBitmap();
      view.invalidate();
      return;
    } 
    if(requestCode==7777) // result of FileDialog
      if(resultCode==RESULT_OK) 
      {
        // Saves the directory part of the chosen path as LastPath for the next FileDialog start;
        // e.g. "/sdcard/plans/a.dwg" stores "/sdcard/plans". commit writes synchronously.
        String filePath = data.getStringExtra("RESULT_PATH");
        int len=filePath.length();
        for(int i=len;i>0;i--)
          if(filePath.charAt(i-1)=='/')
          {
            String Dir=filePath.substring(0,i-1);
            SharedPreferences mPrefs=getSharedPreferences("mysettings", MODE_PRIVATE);
            SharedPreferences.Editor ed=mPrefs.edit();
            ed.putString("LastPath",Dir);
            ed.commit();
            break;
          }
          else
          if(filePath.charAt(i-1)=='\\')
          {
            String Dir=filePath.substring(0,i-1);
            SharedPreferences mPrefs=getSharedPreferences("mysettings", MODE_PRIVATE);
            SharedPreferences.Editor ed=mPrefs.edit();
            ed.putString("LastPath",Dir);
            ed.commit();
            break;
         }
        // The activity is finished and relaunched with the chosen path as its data, so onStart
        // opens it. A file URI keeps '#', '?', '%' and ':' in the path and selects the file branch.
        view.MainActivity.finish();
        Intent i=getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setData(Uri.fromFile(new File(filePath)));
        startActivity(i);
        return;
      }
  }

}
