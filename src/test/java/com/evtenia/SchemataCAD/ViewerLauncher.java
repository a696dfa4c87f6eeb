package com.evtenia.SchemataCAD;

import static com.evtenia.SchemataCAD.Viewer.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the viewer under Robolectric as Android does, on the path or URL given as -Ddrawing (or
 * on nothing), prints what it shows and writes a screenshot of its window (-Dscreenshot). Run by
 * name, as the README says; a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerLauncher
{
  @Test public void launch() throws Exception
  {
    String drawing=System.getProperty("drawing","");
    Intent intent=new Intent(Intent.ACTION_MAIN);
    if(drawing.length()>0)
      intent=new Intent(Intent.ACTION_VIEW,Uri.parse(drawing.contains("://")?drawing:new File(drawing).getAbsolutePath()));
    SchemataCAD activity=start(intent);
    if(drawing.length()>0)
      waitUntil(activity,() -> activity.getTitle().toString().endsWith(APP) || dialog()!=null);
    Bitmap window=frame(activity);
    System.out.println("title: "+activity.getTitle());
    System.out.println("menu: "+String.join(", ",menu(activity)));
    for(Dialog dialog:ShadowDialog.getShownDialogs())
      if(dialog.isShowing() && dialog instanceof AlertDialog)
      {
        ShadowAlertDialog shown=shadowOf((AlertDialog)dialog);
        System.out.println("dialog: "+shown.getTitle()+"\n"+shown.getMessage());
      }
    File png=new File(System.getProperty("screenshot","target/screenshot.png")).getAbsoluteFile();
    try(OutputStream out=new FileOutputStream(png))
    {
      window.compress(Bitmap.CompressFormat.PNG,100,out);
    }
    System.out.println("screenshot: "+png);
  }
}
