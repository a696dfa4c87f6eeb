/*
 * Checks the rules under the user jobs. It covers what the viewer remembers after opening, how
 * Load_init reads streams of known, unknown and chunked length, and which names count as fonts. It
 * also covers how engine error codes become text, when the menu is rebuilt, the pan and pinch
 * thresholds, and the file dialog's cancel and unreadable-folder cases. Each test resets the
 * shared statics first.
 */
package com.evtenia.SchemataCAD;

import static com.evtenia.SchemataCAD.Viewer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Button;

import com.evtenia.SchemataCAD_viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
  @Before public void setUp()
  {
    reset();
  }

  @Test public void onStartKeepsTheLocalPathAndSkipsTheOpenUri() throws Exception
  {
    // After a load, both the path and the uri are kept; a second start with the same uri shows no
    // dialog, so nothing reloads.
    open(Uri.fromFile(DRAWING));
    assertEquals(DRAWING.getPath(),SchemataCAD.CurrentOpenedFile);
    assertEquals(Uri.fromFile(DRAWING).toString(),SchemataCAD.CurrentOpenedUri);
    ShadowDialog.reset();
    start(Uri.fromFile(DRAWING));
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void loadInitReadsKnownUnknownAndChunkedStreams() throws Exception
  {
    SchemataCAD_View view=start((Uri)null).view;
    byte[] data=Files.readAllBytes(DRAWING.toPath());
    // a known length is read whole, though one read gives only part of it
    assertEquals(data.length,view.Load_init(null,partly(data,data.length),data.length,false));
    // The bytes land in SchemataCADView.iss, for file_read to serve.
    assertArrayEquals(data,SchemataCADView.iss);
    view.Load_close();
    // an unknown length is read to the end, not only as far as available() tells
    assertEquals(data.length,view.Load_init(null,partly(data,100),-1,false));
    assertArrayEquals(data,SchemataCADView.iss);
    view.Load_close();
    // a stream that tells nothing is available is read in chunks; a cancelled load keeps nothing
    SchemataCAD.IsOpening=true;
    assertEquals(data.length,view.Load_init(null,partly(data,0),-1,true));
    assertArrayEquals(data,SchemataCADView.iss);
    view.Load_close();
    SchemataCAD.IsOpening=false;
    view.Load_init(null,partly(data,0),-1,true);
    assertNull(SchemataCADView.iss);
  }

  @Test public void onlyShxOrShpAfterANameIsAFont() throws Exception
  {
    start(Uri.fromFile(file("A.SHP",new byte[]{1})));
    // The extension check ignores case, and the prompt names the file in lower case.
    assertTrue(message(dialog()).startsWith("Add font a.shp ?"));
    // A name that is only ".shx" has nothing before the extension, so it loads as a drawing.
    SchemataCAD activity=start(Uri.fromFile(file(".shx",Files.readAllBytes(DRAWING.toPath()))));
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    waitUntil(activity,() -> activity.getTitle().toString().equals(".shx [Sheet1]"+APP));
  }

  @Test public void engineErrorCodesShowTheirText() throws Exception
  {
    File library=file("parts.kni",Files.readAllBytes(DRAWING.toPath()));
    // Drawing bytes under a .kni name give the library-file message, and text under .dxf gives
    // only the generic one; both end with the file's uri.
    assertEquals("Error, cannot load file. \n\nThe viewer can not open the library file (*.kni), but only drawings (*.sch).\n\n"
                 +Uri.fromFile(library),error(library));
    File text=file("notes.dxf","not a drawing".getBytes());
    assertEquals("Error, cannot load file. \n\n"+Uri.fromFile(text),error(text));
  }
  static String error(File file) throws InterruptedException
  {
    SchemataCAD activity=start(Uri.fromFile(file));
    // Waits for an error dialog whose message ends with the file name, because the error comes
    // from the load thread.
    waitUntil(activity,() -> dialog()!=null && message(dialog()).endsWith(file.getName()));
    return message(dialog());
  }

  @Test public void usedFontsOfADrawingWithoutFontsIsEmpty() throws Exception
  {
    // A minimal DXF with one line and no other sections, so the title has no sheet part and the
    // fonts dialog is empty.
    String lines="0\nSECTION\n2\nENTITIES\n0\nLINE\n10\n0\n20\n0\n11\n1\n21\n1\n0\nENDSEC\n0\nEOF\n";
    SchemataCAD activity=open(Uri.fromFile(file("plain.dxf",lines.getBytes())));
    assertEquals("plain.dxf"+APP,activity.getTitle().toString());
    shadowOf(activity).clickMenuItem(SchemataCAD.menu_fonts);
    assertEquals("",message(dialog()));
  }

  @Test public void reloadMenuRebuildsOnlyWhenTheDrawingStateChanges() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    // A marker item survives ReloadMenu while the drawing stays open; after CallClose the menu is
    // rebuilt as the start menu.
    activity.PublicMenu.add("marker");
    activity.ReloadMenu();
    assertTrue(menu(activity).contains("marker"));
    activity.view.CallClose();
    activity.ReloadMenu();
    assertEquals(JobsTest.START_MENU,menu(activity));
  }

  @Test public void movesUnderTheThresholdsNeitherPanNorZoom() throws Exception
  {
    SchemataCAD activity=open(Uri.fromFile(DRAWING));
    // Pixels per millimetre, the inverse of MM_from_Pixels(1).
    float mm=(float)(1/activity.view.MM_from_Pixels(1));
    int[] scroll=SchemataCAD_View.ScrollInfo.clone();
    touch(activity.view,MotionEvent.ACTION_DOWN,100,100);
    // A 0.9 mm move leaves the scroll position unchanged.
    touch(activity.view,MotionEvent.ACTION_MOVE,100+0.9f*mm,100);
    assertArrayEquals(scroll,SchemataCAD_View.ScrollInfo);
    // The fingers start 4 mm apart; spreading them to 20 mm still leaves the zoom at 1.0.
    touch(activity.view,MotionEvent.ACTION_POINTER_DOWN|(1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT),100,100,100+4*mm,100);
    touch(activity.view,MotionEvent.ACTION_MOVE,100,100,100+20*mm,100);
    assertEquals(1.0,SchemataCADView.GetZoom(),0);
  }

  @Test public void fileDialogCancelsAndListsNothingInAnUnreadableFolder()
  {
    // Built directly with IS_ENGLISH false, so the cancel button shows the other label.
    Intent intent=new Intent().putExtra("START_PATH","/no/such/folder").putExtra("IS_ENGLISH",false)
                              .putExtra("FORMAT_FILTER",new String[]{"dxf"});
    FileDialog dialog=Robolectric.buildActivity(FileDialog.class,intent).setup().get();
    // The folder can't be listed, so only the up row remains.
    assertEquals(Arrays.asList("../"),JobsTest.rows(dialog));
    Button cancel=dialog.findViewById(R.id.fdButtonCancel);
    assertEquals("Zrušit",cancel.getText().toString());
    cancel.performClick();
    assertTrue(dialog.isFinishing());
    assertEquals(Activity.RESULT_CANCELED,shadowOf(dialog).getResultCode());
  }
}
