/*
 * Stand-in for the Facebook SDK 3 (com.facebook.UiLifecycleHelper). The app only declares a
 * field of this type, so it has no members.
 */
package com.facebook;

public class UiLifecycleHelper {
}
