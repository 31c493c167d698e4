/*
 * Declares an empty Model class with no fields or methods.
 */
package com.quavivia.mobile.rehau.datatypes;

public class Model {
}
