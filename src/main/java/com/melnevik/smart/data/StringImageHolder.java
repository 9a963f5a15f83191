/*
 * A public-field holder. ListViewStringImageAdapter treats resId 0 as "no picture".
 */
package com.melnevik.smart.data;

/**
 * One row of a text + picture list: the text and the drawable id shown beside it.
 */
public class StringImageHolder {
	public String name;
	public int resId;
}
