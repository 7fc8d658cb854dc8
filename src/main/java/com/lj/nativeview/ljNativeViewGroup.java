/*
 * A RelativeLayout native view whose only setting is its background colour. setParams parses that
 * colour from an "r,g,b" string and needs createView to have run first.
 */
package com.lj.nativeview;

import android.util.Log;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

// the layout view: other native views that name it as their parent are added to it
public class ljNativeViewGroup extends ljNativeView
{
	private int m_clrBackground;

	public ljNativeViewGroup()
	{
		// Colour 0 is fully transparent, so a new layout shows whatever lies beneath it until
		// setParams gives it a colour.
		m_clrBackground = 0;
	}


	@Override
	public boolean Init()
	{
		m_strViewID = "layout_" + ljNativeViewMgr.createViewID();
		return true;
	}


	@Override
	public boolean createView()
	{
		ContentViewManager objCVM;
		objCVM = ContentViewManager.getInstance();
		if (objCVM == null) return false;

		m_view = new RelativeLayout(objCVM.getContex());
		m_view.setBackgroundColor(m_clrBackground);

		return true;
	}


	@Override
	public boolean setParams(JSONObject objParam)
	{
		try
		{
			m_clrBackground = ljNativeLabelView.parseColor(objParam.getString("backgroundcolor"));
			m_view.setBackgroundColor(m_clrBackground);
			return true;
		}
		catch(Exception ex)
		{
			Log.e("error", ex.toString());
		}

		return false;
	}
}
