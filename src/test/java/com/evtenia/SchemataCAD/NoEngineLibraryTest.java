/*
 * Starts the viewer in a JVM where the engine library can't load and checks that the error
 * dialog's negative button ends the process. A SecurityManager turns System.exit into a thrown
 * ExitCalled, so the test catches the exit instead of the JVM stopping. Every other permission
 * check is allowed.
 */
package com.evtenia.SchemataCAD;

import static com.evtenia.SchemataCAD.Viewer.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

/** The start without the engine library, run by the pom in a JVM with none on its path. */
@RunWith(RobolectricTestRunner.class)
public class NoEngineLibraryTest
{
  static class ExitCalled extends SecurityException {}

  @Test public void unsupportedProcessorDialogEndsTheProgram()
  {
    SchemataCAD activity=start((Uri)null);
    assertFalse(SchemataCAD.NativeIsLoaded);
    AlertDialog error=dialog();
    assertTrue(message(error).startsWith("Error - Unsupported Processor Type"));
    System.setSecurityManager(new SecurityManager()
    {
      @Override public void checkPermission(Permission permission) {}
      // Throwing keeps the JVM alive; the exception leaves performClick and reaches the catch.
      @Override public void checkExit(int status) { throw new ExitCalled(); }
    });
    try
    {
      press(error,AlertDialog.BUTTON_NEGATIVE);
      fail("the program goes on");
    }
    catch(ExitCalled expected)
    {
    }
    finally
    {
      // Cleared in finally so later code in the JVM can exit normally.
      System.setSecurityManager(null);
    }
  }
}
