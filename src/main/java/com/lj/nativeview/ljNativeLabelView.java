/*
 * A text label shown as a native view. createView builds the widget through newTextView, which a
 * subclass can override to supply another TextView type. setParams reads text, fontsize, textcolor
 * and backgroundcolor from the engine's JSON and applies them. createView must run first, since
 * setParams writes straight to m_txtView.
 */
package com.lj.nativeview;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

public class ljNativeLabelView extends ljNativeView
{
	private String m_strShowText;
	private float m_fFontSize;
	private int m_clrText;
	private int m_clrBackground;

	protected TextView m_txtView;

	public ljNativeLabelView()
	{
		m_strShowText = "";
		m_fFontSize = 20;
		m_clrText = Color.WHITE;
		m_clrBackground = Color.BLACK;

		m_txtView = null;
	}


	@Override
	public boolean Init()
	{
		m_strViewID = "label_" + ljNativeViewMgr.createViewID();
		return true;
	}


	@Override
	public boolean createView()
	{
		ContentViewManager objCVM;
		objCVM = ContentViewManager.getInstance();
		if (objCVM == null) return false;

		m_txtView = newTextView(objCVM.getContex());
		m_view = m_txtView;

		return true;
	}


	// the input view's EditText is a TextView too
	protected TextView newTextView(Context context)
	{
		return new TextView(context);
	}


	@Override
	public boolean setParams(JSONObject objParam)
	{
		try
		{
			// All four keys are read and parsed before the view is touched. So a missing or
			// malformed one logs and returns false with the view unchanged, though the fields read
			// before the failure are already overwritten.
			m_strShowText = objParam.getString("text");
			m_fFontSize = (float)objParam.getDouble("fontsize");
			m_clrText = parseColor(objParam.getString("textcolor"));
			m_clrBackground = parseColor(objParam.getString("backgroundcolor"));

			m_txtView.setText(m_strShowText);
			m_txtView.setTextColor(m_clrText);
			// The size is taken in raw pixels, not scaled points.
			m_txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_fFontSize);
			m_txtView.setBackgroundColor(m_clrBackground);
			return true;
		}
		catch(Exception ex)
		{
			Log.e("error", ex.toString());
		}

		return false;
	}


	// "r,g,b" as the engine sends colours
	static int parseColor(String strParam)
	{
		// Alpha is always 255, so "255,0,0" gives opaque red. A string with fewer than three
		// parts, or a non-number, throws, and the caller's catch handles it.
		String strValues[] = strParam.split(",");
		return Color.argb(255,Integer.parseInt(strValues[0]),
				Integer.parseInt(strValues[1]),Integer.parseInt(strValues[2]));
	}
}
