/*
 * Stand-in for the Facebook SDK 3 (com.facebook.widget.WebDialog). The app only declares a
 * field of this type, so it has no members.
 */
package com.facebook.widget;

public class WebDialog {
}
