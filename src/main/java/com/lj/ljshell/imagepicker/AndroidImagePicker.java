package com.lj.ljshell.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.util.List;

/**
 * Lets the user pick one image, or up to a limit, from the device's pictures and hands their paths
 * to a listener. The picking is the platform's own picker, started from ImagePickActivity.
 */
public class AndroidImagePicker
{
	public interface OnImagePickCompleteListener
	{
		/** from is the value the caller gave to pickSingle or pickMulti. */
		void onImagePickComplete(List<ImageItem> images, int from);
	}

	/**
	 * One picker at a time: pickComplete uses the listener and from of the latest pick.
	 */
	private static AndroidImagePicker s_instance = null;

	private OnImagePickCompleteListener m_listener = null;
	private int m_nFrom = 0;

	public static AndroidImagePicker getInstance()
	{
		if (s_instance == null)
			s_instance = new AndroidImagePicker();
		return s_instance;
	}

	/** Drops the picker and its listener, so the next pick starts clean. */
	public static void delInstance()
	{
		s_instance = null;
	}

	/**
	 * showCamera asks for a camera entry beside the pictures; the platform picker offers the
	 * pictures only, which is what the caller (false) wants.
	 */
	public void pickSingle(Activity act, boolean showCamera, OnImagePickCompleteListener listener, int from)
	{
		pickMulti(act, showCamera, 1, listener, from);
	}

	/** Up to limit images; more picked than that are dropped from the end. */
	public void pickMulti(Activity act, boolean showCamera, int limit, OnImagePickCompleteListener listener, int from)
	{
		// Kept here rather than in the Intent, because ImagePickActivity reaches them through
		// getInstance. A second pick before the first answers replaces them. After delInstance,
		// the answer reaches a fresh picker with no listener and is dropped.
		m_listener = listener;
		m_nFrom = from;
		Intent intent = new Intent(act, ImagePickActivity.class);
		intent.putExtra(ImagePickActivity.EXTRA_LIMIT, limit);
		// A plain start: the answer comes back through pickComplete, not as an activity result.
		act.startActivity(intent);
	}

	/** ImagePickActivity hands over what the user picked; a cancelled pick calls nothing. */
	void pickComplete(List<ImageItem> images)
	{
		if (m_listener != null)
			m_listener.onImagePickComplete(images, m_nFrom);
	}
}
