/*
 * Thin static wrappers that forward runtime-permission checks, permission requests and rationale
 * queries to the given SchemataCAD activity's own permission methods.
 */
package com.evtenia.SchemataCAD;

final class PermissionHelper
{
  static int checkPermission(SchemataCAD activity,String permission)
  {
    return activity.checkSelfPermission(permission);
  }
  static void requestPermissions(SchemataCAD activity,String[]Permissions,int Permission)
  {
    activity.requestPermissions(Permissions,Permission);
  }
  static boolean shouldShowRationale(SchemataCAD activity,String permission)
  {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
