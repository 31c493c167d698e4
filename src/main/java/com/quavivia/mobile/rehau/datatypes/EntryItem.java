/*
 * Describes one non-section list entry: title, subtitle, image resource id, a flag marking the
 * profile-picture edit field, an optional image path and a badge count.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * isSection always returns false, marking every instance as an ordinary entry rather than a
 * header.
 */
public class EntryItem implements Item{
    public final String title;
    public final String subtitle;
    public final int image_resource;
    public final boolean isEditProfilePicField;
    public final String imagePath;
    /**
     * This is the only non-final field, so the badge count can change after construction.
     */
    public int badgeCount;
    
    public EntryItem(String title, String subtitle, int image_resource, boolean isEditProfilePicField, int badgeCount) {
        this.title = title;
        this.subtitle = subtitle;
        this.image_resource = image_resource;
        this.isEditProfilePicField = isEditProfilePicField;
        this.imagePath = null;
        this.badgeCount = badgeCount;
    }
    public EntryItem(String title, String subtitle, int image_resource, boolean isEditProfilePicField) {
        this.title = title;
        this.subtitle = subtitle;
        this.image_resource = image_resource;
        this.isEditProfilePicField = isEditProfilePicField;
        this.imagePath = null;
        this.badgeCount = 0;
    }
    /**
     * This is the only constructor that sets imagePath; the other two set it to null. badgeCount
     * keeps Java's default of 0 here.
     */
    public EntryItem(String title, String subtitle, int image_resource, boolean isEditProfilePicField, String path) {
        this.title = title;
        this.subtitle = subtitle;
        this.image_resource = image_resource;
        this.isEditProfilePicField = isEditProfilePicField;
        this.imagePath = path;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
