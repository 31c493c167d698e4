package com.quavivia.mobile.rehau.datatypes;

/**
 * Type carried by AchievementParcel. Nothing in the app reads or writes any achievement data.
 */
public class Achievement {

}
