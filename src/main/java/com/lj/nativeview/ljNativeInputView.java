/*
 * Makes the label view editable. newTextView swaps in an EditText whose watcher sends every change
 * to the engine as a JSON object with "id" and "text", through SendJavaReturnBuf with code 400.
 * Text that setParams writes is flagged, so it is not sent back.
 */
package com.lj.nativeview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

// A label the user can type into; what is typed goes to the engine.
public class ljNativeInputView extends ljNativeLabelView
{
	/**
	 * True only while setParams runs; onTextChanged sends nothing during that window.
	 */
	private boolean m_bEngineText;

	public ljNativeInputView()
	{
		m_bEngineText = false;
	}


	@Override
	public boolean Init()
	{
		m_strViewID = "input_" + ljNativeViewMgr.createViewID();
		return true;
	}


	@Override
	protected TextView newTextView(Context context)
	{
		EditText edtView = new EditText(context);

		ljNativeInputWatcher watcher = new ljNativeInputWatcher();
		watcher.attachView(this);
		edtView.addTextChangedListener(watcher);

		return edtView;
	}


	@Override
	public boolean setParams(JSONObject objParam)
	{
		// text set by the engine is not handed back to it
		m_bEngineText = true;
		try
		{
			return super.setParams(objParam);
		}
		finally
		{
			// The finally clears the flag even when super.setParams throws, so later typing is
			// still reported.
			m_bEngineText = false;
		}
	}


	public void onTextChanged(String strText)
	{
		if (m_bEngineText) return;

		JSONObject objSend = new JSONObject();
		try
		{
			// The id lets the engine tell which input view the text came from; the byte length
			// goes along with the UTF-8 payload.
			objSend.put("id", m_strViewID);
			objSend.put("text", strText);

			byte[] arrByte = objSend.toString().getBytes("UTF8");

			// If encoding or the JSON build fails, the exception is swallowed and that change is
			// not reported.
			Cocos2dxHelper.SendJavaReturnBuf(400, 0, 0,0, arrByte.length, arrByte);
		}
		catch (Exception e){}
	}


	protected class ljNativeInputWatcher implements TextWatcher
	{
		private ljNativeInputView m_nativeView;
		public ljNativeInputWatcher()
		{
			m_nativeView = null;
		}

		public void attachView(ljNativeInputView vNativeView)
		{
			m_nativeView = vNativeView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Sends the whole current text after each edit, not just the changed range.
			m_nativeView.onTextChanged(s.toString());
		}
	}
}
