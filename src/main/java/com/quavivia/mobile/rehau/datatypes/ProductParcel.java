/*
 * Holds one Product from the detail package by reference behind a getter and setter, in a class
 * that implements Android's Parcelable interface.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavivia.mobile.rehau.detail.Product;

public class ProductParcel implements Parcelable {
	
	private Product product;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public Product getProduct() {
		return product;
	}
	public void setProduct(Product product) {
		this.product = product;
	}

}
