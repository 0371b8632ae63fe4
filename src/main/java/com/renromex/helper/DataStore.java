/*
 * Holds mutable public state: a selected category, an integer ID and text.
 */
package com.renromex.helper;

import com.melvalin.types.Category;

public class DataStore {
	public Category selectedCategory = null;
	public int selectedCategoryID = 0;
	public String shareText = "";
}
