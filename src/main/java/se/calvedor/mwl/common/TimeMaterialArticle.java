package se.calvedor.mwl.common;

/**
 * An article that time/material items are registered on; it belongs to a time/material category.
 */
public class TimeMaterialArticle {

	private int _id;
	private int _categoryId;

	public int getId() {
		return _id;
	}

	/**
	 * The id of the article's time/material category.
	 */
	public int getCategory() {
		return _categoryId;
	}
}
