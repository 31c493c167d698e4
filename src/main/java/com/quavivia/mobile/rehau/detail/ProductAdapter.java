/*
 * Declares ProductAdapter as an empty class with no fields or methods.
 */
package com.quavivia.mobile.rehau.detail;

public class ProductAdapter {

}
