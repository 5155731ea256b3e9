/*
 * Holds the app's JPush message permission name as a single constant.
 */
package com.pritarel.ebalance;

public final class Permissions {
  public static final class JPush {
    public static final String messagePermission = "com.pritarel.ebalance.permission.JPUSH_MESSAGE";
  }
}
