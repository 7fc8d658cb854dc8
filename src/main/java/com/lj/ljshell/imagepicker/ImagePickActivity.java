package com.lj.ljshell.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AndroidImagePicker's page: starts the platform's picker for images (several where the limit
 * allows), turns its answer into ImageItems for the picker's listener and closes.
 */
public class ImagePickActivity extends Activity
{
	static final String EXTRA_LIMIT = "limit";
	private static final String TAG = "ImagePickActivity";
	private static final int REQUEST_PICK = 1;

	private int m_nLimit = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_nLimit = getIntent().getIntExtra(EXTRA_LIMIT, 1);
		// A page recreated from saved state has already started the platform picker. Starting it
		// again would open a second one; the first one's answer still arrives in onActivityResult.
		if (savedInstanceState != null)
			return;
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		// Only a limit above 1 asks for several. The platform may still hand back more than the
		// limit, so the limit is applied again below.
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, m_nLimit > 1);
		startActivityForResult(pick, REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null)
		{
			List<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data.getClipData();
			// Several picks come as ClipData; a single pick may come only through getData.
			if (clip != null)
			{
				for (int i = 0; i < clip.getItemCount(); i++)
					uris.add(clip.getItemAt(i).getUri());
			}
			else if (data.getData() != null)
			{
				uris.add(data.getData());
			}
			List<ImageItem> images = new ArrayList<ImageItem>();
			// Stops at m_nLimit usable images. Images that cannot be read do not count towards it.
			for (int i = 0; i < uris.size() && images.size() < m_nLimit; i++)
			{
				String path = toPath(uris.get(i), i);
				if (path != null)
					images.add(new ImageItem(path));
			}
			AndroidImagePicker.getInstance().pickComplete(images);
		}
		// Closes on every answer, including a cancel or an empty one.
		finish();
	}

	/**
	 * A file answer gives its file's decoded path. A content answer gives the picture's own file where its
	 * provider tells it, else a copy of the picture in the app's cache.
	 */
	private String toPath(Uri uri, int n)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		try (Cursor c = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null))
		{
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				return c.getString(0);
		}
		catch (Exception e)
		{
			// the provider keeps no file path for it
		}
		// n keeps the copies of one pick apart. The next pick reuses pick0, pick1, ... and
		// overwrites them.
		File copy = new File(getCacheDir(), "pick" + n);
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy))
		{
			byte[] buf = new byte[8192];
			for (int len; (len = in.read(buf)) > 0; )
				out.write(buf, 0, len);
			return copy.getPath();
		}
		catch (Exception e)
		{
			Log.e(TAG, "cannot read " + uri, e);
			return null;
		}
	}
}
