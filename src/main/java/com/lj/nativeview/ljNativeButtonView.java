/*
 * A native Android button driven by the Cocos2d-x side. Init assigns a "button_N" id. createView
 * builds a RelativeLayout wrapper that holds a full-size Button and wires a click listener to it.
 * setParams applies text, colours and a background image from JSON. onClick reports the click back
 * to native code as JSON carrying the view id. createView must run before setParams, because
 * setParams styles the Button it creates.
 */
package com.lj.nativeview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class ljNativeButtonView extends ljNativeView
{
	private String m_strShowText;
	private float m_fFontSize;
	private String m_strNormalImage;
	private String m_strClickImage;
	private String m_strDisableImage;
	private int m_clrText;
	private int m_clrBackground;

	private Button m_btnView;
	
	public ljNativeButtonView()
	{
		m_strShowText = "";
		m_fFontSize = 20;
		m_strNormalImage = "";
		m_strClickImage = "";
		m_strDisableImage = "";
		m_clrText = Color.WHITE;
		m_clrBackground = Color.BLACK; 
		
		m_btnView = null;
	}
	

	@Override
	public boolean Init()
	{
		// The id comes from the shared counter, so the first button becomes "button_1" if no other
		// view took an id earlier.
		m_strViewID = "button_" + ljNativeViewMgr.createViewID();
 		return true;
	}
	

	@Override
	public boolean createView()
	{
		ContentViewManager objCVM;
		objCVM = ContentViewManager.getInstance();
        if (objCVM == null) return false;
		
        m_btnView = new Button(objCVM.getContex());
        // The wrapper, not the Button, becomes m_view, so the base class positions, hides and
        // destroys the wrapper.
        m_view = new RelativeLayout(objCVM.getContex());
		RelativeLayout.LayoutParams rlParam 
				= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		
		((RelativeLayout)m_view).addView(m_btnView, rlParam);
		// A colour of 0 makes the wrapper fully transparent, so only the Button shows.
		m_view.setBackgroundColor(0);
		
		ljNativeButtonListener listener = new ljNativeButtonListener();
		listener.attachView(this);
		m_btnView.setOnClickListener(listener);
		
		return true;
	}
	

	@Override
	public boolean setParams(JSONObject objParam)
	{
		String strParam;
		String strValues[];
		
		try
		{
			// Every key read below is required. A missing key throws, which returns false and
			// leaves the fields assigned before it changed.
			m_strShowText = objParam.getString("text");
			m_fFontSize = (float)objParam.getDouble("fontsize");
			
			strParam = objParam.getString("textcolor");
			// Colours are "r,g,b" strings: "255,128,0" becomes Color.argb(255,255,128,0). Fewer
			// than three parts or a non-number throws and returns false.
			strValues = strParam.split(",");
			m_clrText = Color.argb(255,Integer.parseInt(strValues[0]),
					Integer.parseInt(strValues[1]),Integer.parseInt(strValues[2]));

			strParam = objParam.getString("backgroundcolor");
			strValues = strParam.split(",");
			m_clrBackground = Color.argb(255,Integer.parseInt(strValues[0]),
					Integer.parseInt(strValues[1]),Integer.parseInt(strValues[2]));
			m_btnView.setBackgroundColor(m_clrBackground);

			m_strNormalImage = objParam.getString("normalimage");
			// An "assets/" prefix is cut off because AssetManager paths are relative to the assets
			// root: "assets/ui/ok.png" becomes "ui/ok.png".
			if (m_strNormalImage.indexOf("assets/") == 0)
			{
				m_strNormalImage = m_strNormalImage.substring(7);
			}
			m_strClickImage = objParam.getString("clickimage");
			if (m_strClickImage.indexOf("assets/") == 0)
			{
				m_strClickImage = m_strClickImage.substring(7);
			}
			m_strDisableImage = objParam.getString("disableimage");
			if (m_strDisableImage.indexOf("assets/") == 0)
			{
				m_strDisableImage = m_strDisableImage.substring(7);
			}
			

	        if (!m_strNormalImage.isEmpty())
	        {
				InputStream inputStream = ljshell.thisPage.getResources().getAssets().open(m_strNormalImage);

				Bitmap tBitmap  = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				BitmapDrawable tBitmapDrawable;
				tBitmapDrawable = new BitmapDrawable(ljshell.thisPage.getResources(), tBitmap);
				// The normal image replaces the background colour set above.
				m_btnView.setBackground(tBitmapDrawable);
	        }
	        
	        // An empty text leaves the Button's text, colour and size unchanged. The font size is
	        // in pixels, not sp.
	        if (!m_strShowText.isEmpty())
	        {
	        	m_btnView.setText(m_strShowText);
	        	m_btnView.setTextColor(m_clrText);
	        	m_btnView.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_fFontSize);
	        }
	        
	        RelativeLayout.LayoutParams rlParam 
			= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
	        m_btnView.setPadding(0, 0, 0, 0);
	        rlParam.setMargins(0, 0, 0, 0);
	        rlParam.setMarginStart(0);
	        rlParam.setMarginEnd(0);
	        m_btnView.setLayoutParams(rlParam);
			return true;
		}
		catch(Exception ex)
		{
			Log.e("error", ex.toString());
		}
		
		return false;
	}
	

	public void onClick()
	{
        JSONObject objSend = new JSONObject();
		try
		{
			// The native side receives {"id":"button_N"} under code 400.
			objSend.put("id", m_strViewID);
			
			byte[] arrByte = objSend.toString().getBytes("UTF8");
			
			Cocos2dxHelper.SendJavaReturnBuf(400, 0, 0,0, arrByte.length, arrByte);
			
		}
		catch (Exception e){}
	}
	
	
	/**
	 * Forwards Android clicks to the attached button. attachView must run before a click arrives.
	 */
	protected class ljNativeButtonListener implements android.view.View.OnClickListener 
	{
		private ljNativeButtonView m_nativeView;
		public ljNativeButtonListener()
		{
			m_nativeView = null;
		}
		
		public void attachView(ljNativeButtonView vNativeView)
		{
			m_nativeView = vNativeView;
		}
		
		@Override
		public void onClick(View v) 
		{
            m_nativeView.onClick();
        }
	}
}
