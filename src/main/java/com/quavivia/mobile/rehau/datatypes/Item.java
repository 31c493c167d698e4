/*
 * Lets list rows report whether they are section headers or entries.
 */
package com.quavivia.mobile.rehau.datatypes;

public interface Item {
    public boolean isSection();
}
