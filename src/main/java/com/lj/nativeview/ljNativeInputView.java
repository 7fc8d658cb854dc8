package com.lj.nativeview;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import com.lj.ljshell.Common.ContentViewManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class ljNativeInputView extends ljNativeView
{
	private String m_strShowText;
	private float m_fFontSize;
	private int m_clrText;
	private int m_clrBackground;
	private boolean m_bEngineText;

	private EditText m_edtView;

	public ljNativeInputView()
	{
		m_strShowText = "";
		m_fFontSize = 20;
		m_clrText = Color.WHITE;
		m_clrBackground = Color.BLACK;
		m_bEngineText = false;

		m_edtView = null;
	}


	@Override
	public boolean Init()
	{
		m_strViewID = "input_" + ljNativeViewMgr.createViewID();
		return true;
	}


	@Override
	public boolean createView()
	{
		ContentViewManager objCVM;
		objCVM = ContentViewManager.getInstance();
		if (objCVM == null) return false;

		m_edtView = new EditText(objCVM.getContex());
		m_view = m_edtView;

		ljNativeInputWatcher watcher = new ljNativeInputWatcher();
		watcher.attachView(this);
		m_edtView.addTextChangedListener(watcher);

		return true;
	}


	@Override
	public boolean setParams(JSONObject objParam)
	{
		try
		{
			m_strShowText = objParam.getString("text");
			m_fFontSize = (float)objParam.getDouble("fontsize");
			m_clrText = ljNativeLabelView.parseColor(objParam.getString("textcolor"));
			m_clrBackground = ljNativeLabelView.parseColor(objParam.getString("backgroundcolor"));

			// text set by the engine is not handed back to it
			m_bEngineText = true;
			m_edtView.setText(m_strShowText);
			m_bEngineText = false;
			m_edtView.setTextColor(m_clrText);
			m_edtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_fFontSize);
			m_edtView.setBackgroundColor(m_clrBackground);
			return true;
		}
		catch(Exception ex)
		{
			Log.e("error", ex.toString());
		}

		return false;
	}


	public void onTextChanged(String strText)
	{
		if (m_bEngineText) return;

		JSONObject objSend = new JSONObject();
		try
		{
			objSend.put("id", m_strViewID);
			objSend.put("text", strText);

			byte[] arrByte = objSend.toString().getBytes("UTF8");

			Cocos2dxHelper.SendJavaReturnBuf(400, 0, 0,0, arrByte.length, arrByte);
		}
		catch (Exception e){}
	}


	protected class ljNativeInputWatcher implements TextWatcher
	{
		private ljNativeInputView m_edtView;
		public ljNativeInputWatcher()
		{
			m_edtView = null;
		}

		public void attachView(ljNativeInputView vEdtView)
		{
			m_edtView = vEdtView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			m_edtView.onTextChanged(s.toString());
		}
	}
}
