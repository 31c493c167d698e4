/*
 * Holds one menu entry as public Integer fields: id, icon file, name, value and value background.
 * It has four constructors, and each one logs a warning through sLog.w when an object is created.
 */
package com.quavivia.mobile.rehau.datatypes;

import com.quavivia.mobile.rehau.coredata.sLog;

public class MainMenuItems {
	public Integer Id;
	public Integer IconFile;
	public Integer Name;
	public Integer Value;
	public Integer ValueBackground;
	
	public MainMenuItems(Integer id, Integer iconFile, Integer name, Integer value, Integer valueBackground){
		sLog.w("MainMenuItems","creating with 4 parameters");
		Id = id;
		IconFile = iconFile;
		Name = name;
		Value = value;
		ValueBackground = valueBackground;
	}
	
	/**
	 * ValueBackground is not assigned here and stays null.
	 */
	public MainMenuItems(Integer id, Integer iconFile, Integer name, Integer value){
		sLog.w("MainMenuItems","creating with 4 parameters");
		Id = id;
		IconFile = iconFile;
		Name = name;
		Value = value;
	}
	
	/**
	 * Value is set to null explicitly; ValueBackground also stays null.
	 */
	public MainMenuItems(Integer id, Integer iconFile, Integer name){
		sLog.w("MainMenuItems","creating with 3 parameters");
		Id = id;
		IconFile = iconFile;
		Name = name;
		Value = null;
	}
	
	/**
	 * Only id and name are given; IconFile, Value and ValueBackground all end up null.
	 */
	public MainMenuItems(Integer id, Integer name){
		sLog.w("MainMenuItems","creating with 2 parameters");
		Id = id;
		IconFile = null;
		Name = name;
		Value = null;
	}
}
