package com.lj.ljshell.imagepicker.bean;

/** One picked image. */
public class ImageItem
{
	/** A file path, or a file:// URI where the picker answered with one. */
	public String path;

	/**
	 * Stores the path as given; ImagePickActivity never passes null.
	 */
	public ImageItem(String path)
	{
		this.path = path;
	}
}
