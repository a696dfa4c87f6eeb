package com.evtenia.SchemataCAD;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.RandomAccessFile;

/**
 * Bridge to the engine library sch_viewer that SchemataCAD loads. The engine reads its input
 * through file_read and shows how far it is through update_progress_my; Java calls both too.
 */
class SchemataCADView
{
  static SchemataCAD_View RealView;   // the view whose progress dialog shows a load
  static RandomAccessFile isf;        // input set up by SchemataCAD_View.Load_init: a file,
  static byte[] iss;                  // or a buffered stream read from iss_pos on
  static int iss_pos;
  static String CurrentFileName;

  /**
   * Reads the next len bytes of the current input into buf and returns how many it read, 0 at
   * the end.
   */
  static int file_read(byte[] buf,int len)
  {
    if(isf!=null)
    {
      try
      {
        return Math.max(0,isf.read(buf,0,len));
      }
      catch(Exception e)
      {
        return 0;
      }
    }
    if(iss==null)
      return 0;
    int count=Math.min(len,iss.length-iss_pos);
    System.arraycopy(iss,iss_pos,buf,0,count);
    iss_pos+=count;
    return count;
  }
  static void update_progress_my(int pos,int max)
  {
    SchemataCAD_View view=RealView;
    ProgressDialog dialog=view!=null?view.ProgressDlg:null;
    if(dialog!=null)
    {
      dialog.setMax(max);
      dialog.setProgress(pos);
    }
  }

  // 0 ok, above 0 an error code for SchemataCAD_View.ShowErrorMessage, below 0 restart
  static native int SchOpenFile(String name,int length);
  static native void SchClose();
  static native void SchDraw(Bitmap bitmap,int black,int lineWidth,int english,int saturatedOnly,int showHidden);
  static native String GetDocTitle();
  static native int IsDrawing();
  static native void SchPagePrev();
  static native void SchPageNext();
  static native int EnablePrevPage();
  static native int EnableNextPage();
  static native void SchZoomIn(int x,int y);
  static native void SchZoomOut(int x,int y);
  static native void SchZoomAll();
  static native void SetZoom(double zoom,int x,int y);
  static native double GetZoom();
  static native void SetScreenSize(int w,int h,int scroller,int margin);
  // both give {drawing width, drawing height, screen width, screen height, scroll x, scroll y}
  static native int[] SchScrollTo(int x,int y);
  static native int[] ReCreateScroller(int a,int b);
  static native String GetLayerName(int index);
  static native int GetLayerFlags(int index);
  static native void SetLayerFlags(int index,int value,int mask);
  static native String GetUsedFonts(int index);
  static native String GetMissingFonts(int index);
  static native int GetArchitecture();
}
