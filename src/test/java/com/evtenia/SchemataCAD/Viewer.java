/*
 * Helpers shared by the test classes: they start the viewer with a view or main intent and reset
 * the statics it keeps between activities. They also run the main looper, draw frames and wait out
 * the background load. Other helpers make temp files and throttled streams and read what the
 * viewer shows through its menu, its alert dialogs and the shared drawing bitmap. Touch events are
 * built with explicit pointer lists, so tests can pan, long-press and pinch.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the viewer as Android does and lets the tests look at what it shows. */
final class Viewer
{
  /**
   * Made absolute so that file uris built from it carry a full path.
   */
  static final File DRAWING=new File("src/test/resources/drawing.dxf").getAbsoluteFile();
  static final String APP=" - SchemataCAD viewer";
  /**
   * Opaque ARGB colours, compared exactly against bitmap pixels.
   */
  static final int RED=0xFFFF0000, GREY=0xFF808080, BLUE=0xFF0000FF, WHITE=0xFFFFFFFF;

  /** The viewer's statics outlive an activity, as in one process; each test starts a new one. */
  static void reset()
  {
    SchemataCAD.WasFirstCreate=false;
    SchemataCAD.CurrentOpenedFile="";
    SchemataCAD.CurrentOpenedUri="";
    SchemataCAD.MustExitNewActivity=false;
    SchemataCAD.IsOpening=false;
    SchemataCAD_View.MustShowErrorMessage=0;
    SchemataCAD_View.LastDocumentMode=2;
    // Closes any drawing that an earlier test left open in the engine.
    SchemataCADView.SchClose();
  }

  static SchemataCAD start(Uri data)
  {
    // null gives a plain start, and any other uri is opened with ACTION_VIEW.
    Intent intent=data==null?new Intent(Intent.ACTION_MAIN):new Intent(Intent.ACTION_VIEW,data);
    return start(intent);
  }
  static SchemataCAD start(Intent intent)
  {
    // setup takes the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(SchemataCAD.class,intent).setup().get();
  }

  /** Runs the main looper and draws one frame of the window, which it returns. */
  static Bitmap frame(Activity activity)
  {
    // Idles before drawing so posted work is applied, and again afterwards for any work the draw
    // posted.
    shadowOf(Looper.getMainLooper()).idle();
    View decor=activity.getWindow().getDecorView();
    Bitmap window=Bitmap.createBitmap(decor.getWidth(),decor.getHeight(),Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(window));
    shadowOf(Looper.getMainLooper()).idle();
    return window;
  }
  /** Draws frames until done holds in a frame drawn after any load's worker thread has ended. */
  static void waitUntil(Activity activity,BooleanSupplier done) throws InterruptedException
  {
    // Up to 500 tries 10 ms apart, about five seconds plus drawing time.
    for(int i=0;i<500;i++)
    {
      // Sampled before the frame, so done is judged on a frame drawn after the load ended.
      boolean loaded=!loading();
      frame(activity);
      if(loaded && done.getAsBoolean())
        return;
      Thread.sleep(10);
    }
    fail("timed out; title "+activity.getTitle());
  }
  static boolean loading()
  {
    // A load counts as running while any thread's stack contains MyCallOpenFile.
    for(StackTraceElement[] stack:Thread.getAllStackTraces().values())
      for(StackTraceElement call:stack)
        if(call.getMethodName().equals("MyCallOpenFile"))
          return true;
    return false;
  }
  static SchemataCAD open(Uri data) throws InterruptedException
  {
    SchemataCAD activity=start(data);
    // Every loaded title ends with APP, so this waits for any successful load.
    waitUntil(activity,() -> activity.getTitle().toString().endsWith(APP));
    return activity;
  }
  static File file(String name,byte[] data) throws java.io.IOException
  {
    // Each file gets its own temp folder, so names can repeat across calls.
    File file=new File(java.nio.file.Files.createTempDirectory("viewer").toFile(),name);
    java.nio.file.Files.write(file.toPath(),data);
    return file;
  }

  /** A stream that tells only part of itself available and reads at most 100 bytes at once. */
  static InputStream partly(byte[] data,int available)
  {
    // available is capped at the given number and each read at 100 bytes; 250 bytes, for example,
    // take reads of 100, 100 and 50.
    return new FilterInputStream(new ByteArrayInputStream(data))
    {
      @Override public int available() throws IOException
      {
        return Math.min(available,super.available());
      }
      @Override public int read(byte[] buffer,int offset,int length) throws IOException
      {
        return super.read(buffer,offset,Math.min(length,100));
      }
    };
  }

  static List<String> menu(SchemataCAD activity)
  {
    Menu menu=activity.PublicMenu;
    // Prepares the menu first so the enabled states match the current drawing.
    activity.onPrepareOptionsMenu(menu);
    List<String> items=new ArrayList<String>();
    for(int i=0;i<menu.size();i++)
      items.add(menu.getItem(i).getTitle()+(menu.getItem(i).isEnabled()?"":" (off)"));
    return items;
  }
  static AlertDialog dialog()
  {
    return ShadowAlertDialog.getLatestAlertDialog();
  }
  static void press(AlertDialog dialog,int button)
  {
    dialog.getButton(button).performClick();
    // Idles so the click's posted work runs before the test checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }
  static String message(AlertDialog dialog)
  {
    // String.valueOf turns a null message into "null".
    return String.valueOf(shadowOf(dialog).getMessage());
  }

  static int count(int colour)
  {
    Bitmap bitmap=SchemataCAD_View.mBitmap;
    int found=0;
    for(int y=0;y<bitmap.getHeight();y++)
      for(int x=0;x<bitmap.getWidth();x++)
        if(bitmap.getPixel(x,y)==colour)
          found++;
    return found;
  }
  /** The first pixel of the colour, row by row, as {x,y}. */
  static int[] first(int colour)
  {
    Bitmap bitmap=SchemataCAD_View.mBitmap;
    for(int y=0;y<bitmap.getHeight();y++)
      for(int x=0;x<bitmap.getWidth();x++)
        if(bitmap.getPixel(x,y)==colour)
          return new int[]{x,y};
    // null when no pixel has the colour.
    return null;
  }

  /** Sends a touch event with one pointer for each x,y pair. */
  static void touch(View view,int action,float... xy)
  {
    // Pointer ids run 0, 1, ... in pair order; a trailing odd value is ignored.
    int n=xy.length/2;
    MotionEvent.PointerProperties[] ids=new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] points=new MotionEvent.PointerCoords[n];
    for(int i=0;i<n;i++)
    {
      ids[i]=new MotionEvent.PointerProperties();
      ids[i].id=i;
      points[i]=new MotionEvent.PointerCoords();
      points[i].x=xy[2*i];
      points[i].y=xy[2*i+1];
    }
    // POINTER_DOWN callers must put the pointer index into action themselves, as the tests do with
    // ACTION_POINTER_INDEX_SHIFT.
    MotionEvent event=MotionEvent.obtain(0,0,action,n,ids,points,0,0,1,1,0,0,0,0);
    view.dispatchTouchEvent(event);
    // Returned to the pool once it has been dispatched.
    event.recycle();
  }
}
