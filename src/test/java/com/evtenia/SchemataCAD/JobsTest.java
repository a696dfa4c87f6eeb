/*
 * Drives the viewer through Robolectric the way a user would. It opens drawings from a path, a
 * content uri, a web url, the system picker and the older file dialog, and it covers paging,
 * zooming, panning, fonts, layers, settings, About, Exit and the language switch. Each test clears
 * the shared statics with Viewer.reset, starts an activity with Viewer.start or Viewer.open, and
 * checks the title, the menu, the dialogs or the pixels of the shared bitmap. Loads run on a
 * worker thread, so checks that follow a load wait in waitUntil.
 */
package com.evtenia.SchemataCAD;

import static com.evtenia.SchemataCAD.Viewer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * One test for each job the viewer offers a user, but the read permission's request, which SDK 35
 * can't reach, and the start without the engine library (NoEngineLibraryTest).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
  /**
   * The viewer's menu with no drawing open, in item order; RulesTest compares against it too.
   */
  static final List<String> START_MENU=Arrays.asList("Exit","Open...","About software...","Settings...");

  @Before public void setUp()
  {
    // Statics outlive activities within one JVM, so each test clears them first.
    reset();
  }

  @Test public void startShowsEmptyViewAndTapOpensMenu() throws Exception
  {
    // A null uri starts the viewer with ACTION_MAIN, so no drawing is loaded.
    SchemataCAD activity=start((Uri)null);
    frame(activity);
    assertEquals("SchemataCAD viewer",activity.getTitle().toString());
    // Counting windows shows whether a tap opened the options panel.
    ShadowWindowManagerImpl windows=Shadow.extract(activity.getWindowManager());
    touch(activity.view,MotionEvent.ACTION_DOWN,50,50);
    assertEquals(2,windows.getViews().size()); // the options panel's window over the viewer's
    assertEquals(START_MENU,menu(activity));

    // while a load runs on, its progress dialog cancelled, a tap calls nothing in the engine
    CountDownLatch reading=new CountDownLatch(1),release=new CountDownLatch(1);
    Uri slow=Uri.parse("content://slow/plan.dxf");
    // The first read blocks until release, so the load stays running for as long as the test
    // needs.
    shadowOf(activity.getContentResolver()).registerInputStream(slow,new InputStream()
    {
      @Override public int read() throws IOException
      {
        reading.countDown();
        try
        {
          release.await();
        }
        catch(InterruptedException e)
        {
        }
        // -1 ends the stream, so the load can finish once it is released.
        return -1;
      }
    });
    SchemataCAD loading=start(slow);
    try
    {
      // Waits until the worker is really inside read before the progress dialog is cancelled.
      reading.await();
      ShadowDialog.getLatestDialog().cancel();
      frame(loading);
      // The window count taken before the tap must still hold after it, so no panel opened.
      int shown=windows.getViews().size();
      touch(loading.view,MotionEvent.ACTION_DOWN,50,50);
      assertEquals(shown,windows.getViews().size());
    }
    finally
    {
      // Released in finally so a failed assert can't leave the worker blocked; waitUntil with an
      // always-true check then waits for the load thread to end.
      release.countDown();
      waitUntil(loading,() -> true);
    }
  }

  @Test public void opensLocalDrawing() throws Exception
  {
    SchemataCAD activity=start(Uri.fromFile(DRAWING));
    // Right after start, before the load ends, the latest dialog is the progress dialog.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // The title gains the sheet name and the app suffix only once the load has finished.
    waitUntil(activity,() -> activity.getTitle().toString().equals("drawing.dxf [Sheet1]"+APP));
    // Sheet1 shows red and grey pixels but no blue; blue appears in settingsRedrawOnReturn once
    // the settings change.
    assertTrue(count(RED)>0 && count(GREY)>0);
    assertEquals(0,count(BLUE));
    // With a drawing open the menu has eleven items, and Prev page is disabled on the first sheet.
    assertEquals(Arrays.asList("Prev page (off)","Zoom in","Zoom out","Next page","Exit","Open...","About software...",
                               "Settings...","Show all","Used fonts","Layers"),menu(activity));
  }

  @Test public void opensContentUriUnderItsDisplayName() throws Exception
  {
    Robolectric.setupContentProvider(DrawingProvider.class,"drawings");
    SchemataCAD activity=open(Uri.parse("content://drawings/7"));
    // The title takes the provider's display name, not the uri's last segment, 7.
    assertEquals("Plan.dxf [Sheet1]"+APP,activity.getTitle().toString());
  }

  @Test public void downloadsAndOpensUrl() throws Exception
  {
    // The JDK's HTTP server on loopback; port 0 picks a free port, and every path is answered with
    // the drawing's bytes.
    HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    server.createContext("/",exchange -> {
      byte[] body=Files.readAllBytes(DRAWING.toPath());
      exchange.sendResponseHeaders(200,body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      // The title takes the url's last path segment, web.dxf.
      SchemataCAD activity=open(Uri.parse("http://127.0.0.1:"+server.getAddress().getPort()+"/site/web.dxf"));
      assertEquals("web.dxf [Sheet1]"+APP,activity.getTitle().toString());
    }
    finally
    {
      // Stopped with no delay in finally, so the port is freed even when the assert fails.
      server.stop(0);
    }
  }

  @Test public void openWithSystemPicker() throws Exception
  {
    SchemataCAD activity=start((Uri)null);
    ShadowActivity shadow=shadowOf(activity);
    // At the test's configured SDK, Open... starts a chooser for result with request code 8890.
    shadow.clickMenuItem(SchemataCAD.menu_open);
    ShadowActivity.IntentForResult picker=shadow.getNextStartedActivityForResult();
    assertEquals(8890,picker.requestCode);
    assertEquals(Intent.ACTION_CHOOSER,picker.intent.getAction());
    // A file uri sent back as the picker's result loads that drawing in the same activity.
    shadow.receiveResult(picker.intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(DRAWING)));
    waitUntil(activity,() -> activity.getTitle().toString().equals("drawing.dxf [Sheet1]"+APP));

    // A second result naming a missing file shows the cannot-open error instead of a load.
    shadow.receiveResult(picker.intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(new File("/no/such/plan.dxf"))));
    assertTrue(message(dialog()).startsWith("Error - cannot open file"));
  }

  @Test public void openWithFileDialogBeforeAndroid11() throws Exception
  {
    // A temp folder holding a sub-folder, two drawing names in different case and a text file; the
    // sub-folder holds a real drawing.
    File folder=Files.createTempDirectory("drawings").toFile();
    File sub=new File(folder,"sub");
    sub.mkdir();
    for(String name:new String[]{"a.dxf","b.DWG","notes.txt"})
      new File(folder,name).createNewFile();
    File chosen=new File(sub,"c.dxf");
    Files.copy(DRAWING.toPath(),chosen.toPath());

    SchemataCAD activity=start((Uri)null);
    // LastPath is where the file dialog starts; it is written after start and before the menu
    // click.
    activity.getSharedPreferences("mysettings",Activity.MODE_PRIVATE).edit().putString("LastPath",folder.getPath()).commit();
    // With the read permission granted, Open... can go straight to the file dialog.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    int sdk=Build.VERSION.SDK_INT;
    // SDK_INT is forced to 29 only around the click and is restored in finally, so later code sees
    // the real value.
    ReflectionHelpers.setStaticField(Build.VERSION.class,"SDK_INT",29);
    try
    {
      shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);
    }
    finally
    {
      ReflectionHelpers.setStaticField(Build.VERSION.class,"SDK_INT",sdk);
    }
    ShadowActivity.IntentForResult request=shadowOf(activity).getNextStartedActivityForResult();
    // Request code 7777 marks the older file dialog, as against 8890 for the system picker.
    assertEquals(7777,request.requestCode);
    // Built from the viewer's request intent, so the dialog sees whatever extras the viewer put in
    // it.
    FileDialog dialog=Robolectric.buildActivity(FileDialog.class,request.intent).setup().get();
    // The up row comes first, then the folder, then matching files in sorted order: notes.txt is
    // left out, and b.DWG matches despite its case.
    assertEquals(Arrays.asList("../","sub","a.dxf","b.DWG"),rows(dialog));
    // Row 1 is sub, so the list now shows that folder's contents.
    click(dialog,1);
    assertEquals(Arrays.asList("../","c.dxf"),rows(dialog));
    // Row 1 is now c.dxf, a file, so the dialog finishes with RESULT_OK.
    click(dialog,1);
    assertEquals(Activity.RESULT_OK,shadowOf(dialog).getResultCode());

    shadowOf(activity).receiveResult(request.intent,Activity.RESULT_OK,shadowOf(dialog).getResultIntent());
    // The viewer stores the chosen file's folder as LastPath, finishes, and relaunches itself with
    // the file's uri.
    assertEquals(sub.getPath(),activity.getSharedPreferences("mysettings",Activity.MODE_PRIVATE).getString("LastPath",""));
    assertTrue(activity.isFinishing());
    Intent relaunch=shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.fromFile(chosen),relaunch.getData());
    // Starting that relaunch intent loads c.dxf in a new viewer.
    SchemataCAD viewer=start(relaunch);
    waitUntil(viewer,() -> viewer.getTitle().toString().equals("c.dxf [Sheet1]"+APP));
  }

  /**
   * Reads each row's text, the value AddRow stored under "text".
   */
  static List<String> rows(FileDialog dialog)
  {
    ListView list=dialog.getListView();
    String[] rows=new String[list.getAdapter().getCount()];
    for(int i=0;i<rows.length;i++)
      rows[i]=(String)((Map<?,?>)list.getAdapter().getItem(i)).get("text");
    return Arrays.asList(rows);
  }
  static void click(FileDialog dialog,int row)
  {
    ListView list=dialog.getListView();
    // performItemClick with a freshly built row view reaches FileDialog.onListItemClick at that
    // position.
    list.performItemClick(list.getAdapter().getView(row,null,list),row,row);
  }

  @Test public void badPathShowsErrorAndOkRestarts() throws Exception
  {
    // For a missing file the error appears after a frame; its OK button finishes the viewer and
    // starts a fresh ACTION_MAIN one.
    SchemataCAD activity=start(Uri.fromFile(new File("/no/such/plan.dxf")));
    frame(activity);
    AlertDialog error=dialog();
    assertTrue(message(error).endsWith("Access denied or path is invalid: \"/no/such/plan.dxf\""));
    press(error,AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    assertEquals(Intent.ACTION_MAIN,shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void addsFontFile() throws Exception
  {
    // A .shx file is offered as a font instead of being loaded as a drawing.
    SchemataCAD activity=start(Uri.fromFile(file("x.shx",new byte[]{1,2,3,4,5})));
    AlertDialog ask=dialog();
    assertTrue(message(ask).startsWith("Add font x.shx ?"));
    press(ask,AlertDialog.BUTTON_POSITIVE);
    // Accepting copies the bytes into the fonts folder under PrgDirAndroid11.
    File copy=new File(SchemataCAD.PrgDirAndroid11+"fonts/x.shx");
    assertArrayEquals(new byte[]{1,2,3,4,5},Files.readAllBytes(copy.toPath()));

    // a shorter font of unknown length, chosen in the picker, replaces that copy whole
    Uri picked=Uri.parse("content://fonts/x.shx");
    // partly reports one byte available, so the length can't be taken from available().
    shadowOf(activity.getContentResolver()).registerInputStream(picked,partly(new byte[]{9,8,7},1));
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);
    Intent picker=shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker,Activity.RESULT_OK,new Intent().setData(picked));
    // Confirming overwrites the earlier five-byte copy; the file must hold exactly the three new
    // bytes, with no old tail left.
    press(dialog(),AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(new byte[]{9,8,7},Files.readAllBytes(copy.toPath()));
  }

  @Test public void pagesPrevAndNext() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    // Next page shows Sheet2, which has no grey pixels, and leaves Prev enabled and Next disabled.
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_next);
    frame(activity);
    assertEquals("drawing.dxf [Sheet2]"+APP,activity.getTitle().toString());
    assertEquals(0,count(GREY));
    assertTrue(menu(activity).containsAll(Arrays.asList("Prev page","Next page (off)")));
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_prev);
    frame(activity);
    assertEquals("drawing.dxf [Sheet1]"+APP,activity.getTitle().toString());
    assertTrue(count(GREY)>0);
  }

  @Test public void zoomByMenuLongPressAndPinch() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    ShadowActivity shadow=shadowOf(activity);
    int lines=count(RED);
    // Zoom in doubles the zoom to 2.0 and shows more red pixels; two zoom-outs give 0.5; Show all
    // returns to 1.0 with the original red count.
    shadow.clickMenuItem(SchemataCAD.menu_zoom_in);
    assertEquals(2.0,SchemataCADView.GetZoom(),0);
    assertTrue(count(RED)>lines);
    shadow.clickMenuItem(SchemataCAD.menu_zoom_out);
    shadow.clickMenuItem(SchemataCAD.menu_zoom_out);
    assertEquals(0.5,SchemataCADView.GetZoom(),0);
    shadow.clickMenuItem(SchemataCAD.menu_sel_all);
    assertEquals(1.0,SchemataCADView.GetZoom(),0);
    assertEquals(lines,count(RED));

    // the red diagonal's top end, long-pressed and zoomed in, comes to the centre
    int[] end=first(RED);
    // The down event comes first so the view knows where the long press is.
    touch(activity.view,MotionEvent.ACTION_DOWN,end[0],end[1]);
    assertTrue(activity.view.performLongClick());
    // The context item that zooms at the pressed point, called directly instead of through the
    // shown context menu.
    activity.onContextItemSelected(new RoboMenuItem(SchemataCAD.menu_zoom_in_point));
    assertEquals(2.0,SchemataCADView.GetZoom(),0);
    // The pressed end lands within 2 pixels of the bitmap's horizontal centre.
    assertEquals(SchemataCAD_View.mBitmap.getWidth()/2,first(RED)[0],2);
    // Lifting the finger ends that gesture before the pinch starts.
    touch(activity.view,MotionEvent.ACTION_UP,end[0],end[1]);

    touch(activity.view,MotionEvent.ACTION_DOWN,100,100);
    // The second pointer comes down at 200,100, so the fingers start 100 pixels apart.
    touch(activity.view,MotionEvent.ACTION_POINTER_DOWN|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT),100,100,200,100);
    // The fingers move to 50 and 250, 200 apart; doubling the spread takes the zoom from 2.0 to
    // 4.0.
    touch(activity.view,MotionEvent.ACTION_MOVE,50,100,250,100);
    assertEquals(4.0,SchemataCADView.GetZoom(),0.001);
  }

  @Test public void dragPansTheDrawing() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    int[] before=first(RED);
    touch(activity.view,MotionEvent.ACTION_DOWN,100,100);
    // A drag of -50 in x and +30 in y moves the drawing's pixels by exactly that much.
    touch(activity.view,MotionEvent.ACTION_MOVE,50,130);
    int[] after=first(RED);
    assertArrayEquals(new int[]{before[0]-50,before[1]+30},after);
  }

  @Test public void usedFontsListsMissingAndLoaded() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_fonts);
    // With no fonts folder, both of the drawing's fonts are missing; once romans.shx exists it is
    // listed as loaded.
    assertEquals("Missing fonts: txt.shx, romans.shx",message(dialog()));
    File fonts=new File(SchemataCAD.PrgDirAndroid11+"fonts");
    fonts.mkdirs();
    new File(fonts,"romans.shx").createNewFile();
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_fonts);
    assertEquals("Missing fonts: txt.shx\n\nLoaded fonts: romans.shx",message(dialog()));
  }

  @Test public void layersDialogHidesTickedOffLayer() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_layers);
    AlertDialog layers=dialog();
    ListView list=layers.getListView();
    // Three layers, and the third, Hidden, starts unticked.
    assertEquals(3,list.getCount());
    assertEquals("Walls",list.getItemAtPosition(0));
    assertEquals("Hidden",list.getItemAtPosition(2));
    assertFalse(list.isItemChecked(2));
    // Clicking row 0 unticks Walls, and OK applies it: the red goes while the grey stays.
    list.performItemClick(list.getAdapter().getView(0,null,list),0,0);
    press(layers,AlertDialog.BUTTON_POSITIVE);
    assertEquals(0,count(RED));
    assertTrue(count(GREY)>0);
    int[] flags={SchemataCADView.GetLayerFlags(0),SchemataCADView.GetLayerFlags(1),SchemataCADView.GetLayerFlags(2)};
    // Only the unticked layer's value differs from the others.
    assertArrayEquals(new int[]{1,0x20000001,1},flags);
  }

  @Test public void settingsRedrawOnReturn() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    // The default background is black, so pixel 0,0 is opaque black.
    assertEquals(0xFF000000,SchemataCAD_View.mBitmap.getPixel(0,0));
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_settings);
    ShadowActivity.IntentForResult request=shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(8888,request.requestCode);
    // The boxes are ticked in a PrefsActivity built from the request intent; returning, even as
    // cancelled, makes the viewer reread and redraw.
    PrefsActivity prefs=Robolectric.buildActivity(PrefsActivity.class,request.intent).setup().get();
    ((CheckBoxPreference)prefs.findPreference("IsBlackBackground")).setChecked(false);
    ((CheckBoxPreference)prefs.findPreference("ShowHiddenLayers")).setChecked(true);
    ((CheckBoxPreference)prefs.findPreference("AreThickLines")).setChecked(true);
    ((CheckBoxPreference)prefs.findPreference("OnlySaturatedColors")).setChecked(true);
    shadowOf(activity).receiveResult(request.intent,Activity.RESULT_CANCELED,null);

    // The background is now white, grey is gone, blue appears, and five pixels in, the blue line
    // is blue at y+1 but not at y+2.
    assertEquals(WHITE,SchemataCAD_View.mBitmap.getPixel(0,0));
    assertEquals(0,count(GREY));
    int[] hidden=first(BLUE);
    assertEquals(BLUE,SchemataCAD_View.mBitmap.getPixel(hidden[0]+5,hidden[1]+1));
    assertNotEquals(BLUE,SchemataCAD_View.mBitmap.getPixel(hidden[0]+5,hidden[1]+2));
  }

  @Test public void aboutShowsVersionPlatformLicenceAndWeb() throws Exception
  {
    SchemataCAD activity=start((Uri)null);
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_about);
    AlertDialog about=dialog();
    assertEquals("SchemataCAD viewer\nversion 23.2.2.0 - 2/2025",shadowOf(about).getTitle().toString());
    // The expected text follows os.arch: aarch64 gives ARM 64-bit, and any other value gives
    // x86_64 64-bit.
    String platform=System.getProperty("os.arch").equals("aarch64")?"ARM 64-bit":"x86_64 64-bit";
    assertTrue(message(about).endsWith("Folder for fonts (only SHX or SHP): "+SchemataCAD.PrgDirAndroid11+"fonts\n\nhardware platform: "+platform));
    // The negative button opens the licence text, and the neutral one starts a view of the web
    // page.
    press(about,AlertDialog.BUTTON_NEGATIVE);
    assertTrue(message(dialog()).startsWith("This software is being licensed free of charge"));
    press(about,AlertDialog.BUTTON_NEUTRAL);
    assertEquals("http://www.vendor.example/index_en.html",shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void exitClosesAndTheRelaunchFinishesItself() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    // Exit closes the drawing and finishes; the activity it then starts finishes itself on start
    // and clears MustExitNewActivity.
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_exit);
    assertEquals(0,SchemataCADView.IsDrawing());
    assertTrue(activity.isFinishing());
    SchemataCAD relaunched=start(shadowOf(activity).getNextStartedActivity());
    assertTrue(relaunched.isFinishing());
    assertFalse(SchemataCAD.MustExitNewActivity);
  }

  @Test @Config(qualifiers="cs") public void czechAndSlovakDevicesGetCzechTexts() throws Exception
  {
    // The cs qualifier gives the Czech menu titles, and switching to sk still counts as not
    // English.
    SchemataCAD activity=start((Uri)null);
    assertEquals(Arrays.asList("Konec","Otevřít...","O programu...","Nastavení..."),menu(activity));
    RuntimeEnvironment.setQualifiers("sk");
    assertFalse(SchemataCAD.IsEnglish());
  }
}
