/*
 * Shows one picture from the app's assets as a native view. Init gives it an "image_" ID, and
 * createView makes an ImageView that stretches the picture to fill its bounds. setParams then
 * loads the named asset into that ImageView, so createView must run before setParams.
 */
package com.lj.nativeview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import java.io.InputStream;

import org.json.JSONObject;

public class ljNativeImageView extends ljNativeView
{
	private String m_strImage;

	private ImageView m_imgView;

	public ljNativeImageView()
	{
		m_strImage = "";

		m_imgView = null;
	}


	@Override
	public boolean Init()
	{
		m_strViewID = "image_" + ljNativeViewMgr.createViewID();
		return true;
	}


	@Override
	public boolean createView()
	{
		ContentViewManager objCVM;
		objCVM = ContentViewManager.getInstance();
		if (objCVM == null) return false;

		m_imgView = new ImageView(objCVM.getContex());
		m_imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		m_view = m_imgView;

		return true;
	}


	@Override
	public boolean setParams(JSONObject objParam)
	{
		try
		{
			m_strImage = objParam.getString("image");
			// The asset manager takes paths relative to the assets root, so a leading "assets/" (7
			// characters) is cut off: "assets/a.png" opens "a.png".
			if (m_strImage.indexOf("assets/") == 0)
			{
				m_strImage = m_strImage.substring(7);
			}

			// An empty name leaves the current picture as it is and still returns true. A missing
			// "image" key or an unreadable asset is logged and returns false.
			if (!m_strImage.isEmpty())
			{
				InputStream inputStream = ljshell.thisPage.getResources().getAssets().open(m_strImage);

				Bitmap tBitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				m_imgView.setImageBitmap(tBitmap);
			}
			return true;
		}
		catch(Exception ex)
		{
			Log.e("error", ex.toString());
		}

		return false;
	}
}
