/*
 * Marks a header row in a list of Item values; it carries only a title, fixed once in the
 * constructor.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * A section header in a sectioned list; isSection always returns true.
 */
public class SectionItem implements Item{
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
