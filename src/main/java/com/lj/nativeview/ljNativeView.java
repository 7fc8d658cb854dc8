/*
 * Base class for native views. It owns the Android view, its parent link, its id and its alpha.
 * createNativeViewFromType builds a subclass by type and keeps it only if Init succeeds.
 * Subclasses override Init, createView and setParams, whose defaults all return false. addView and
 * removeView keep the parent link in step with the Android hierarchy, and destroy uses that link
 * to detach the view.
 */
package com.lj.nativeview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

public class ljNativeView
{
	protected ljNativeView m_pobjParent;
	protected String m_strViewID;
	protected int m_nTranslateAlpha;
	
	protected View m_view;
	
	
	public ljNativeView()
	{
		m_pobjParent = null;
		m_strViewID = "";
		m_nTranslateAlpha = 255;
		
		m_view = null;
	}
	
	
	/**
	 * An unknown type, or a subclass whose Init returns false, yields null.
	 */
	public static ljNativeView createNativeViewFromType(int nNativeViewType)
	{
		ljNativeView objNVRet = null;
		
		switch(nNativeViewType)
		{
		case ljNativeViewMgr.NATIVEVIEW_TYPE_TEXT:
			objNVRet = new ljNativeLabelView();
		    break;

		case ljNativeViewMgr.NATIVEVIEW_TYPE_INPUT:
			objNVRet = new ljNativeInputView();
	        break;
	        
		case ljNativeViewMgr.NATIVEVIEW_TYPE_BUTTON:
			objNVRet = new ljNativeButtonView();
	        break;

		case ljNativeViewMgr.NATIVEVIEW_TYPE_IMAGE:
			objNVRet = new ljNativeImageView();
	        break;
	
		case ljNativeViewMgr.NATIVEVIEW_TYPE_LAYOUT:
			objNVRet = new ljNativeViewGroup();
            break;

		default:
			break;
		}
		
		if ((objNVRet != null) && (!objNVRet.Init()))
		{
			objNVRet = null;
		}
		
		return objNVRet;
	}
	
	
	public boolean Init()
	{
		return false;
	}
	
	
	/**
	 * Empties the view if it is a ViewGroup, then detaches it from its parent view or from the
	 * content manager, and drops it. A second call finds m_view null and does nothing.
	 */
	public boolean destroy()
	{
		if (m_view != null)
		{
		    if (m_view instanceof ViewGroup)
		    {
		    	((ViewGroup)m_view).removeAllViews();
		    }
			
			if ((m_pobjParent) != null)
			{
				// a parent freed first has already let go of this view along with its own
				if (m_pobjParent.getView() != null)
				{
					((ViewGroup)(m_pobjParent.getView())).removeView(m_view);
				}
			}
			else
			{
				ContentViewManager objCVM;
				objCVM = ContentViewManager.getInstance();
			    if (objCVM != null)
			    {
			       objCVM.delContentView(m_view);
			    }
			}
			
			m_view = null;
		}
		
		return true;
	}
	
	
	public int getTransparentAlpha()
	{
	   return m_nTranslateAlpha ;
	}
	


	/**
	 * The value is stored even when m_view is null, but it is only applied to an existing view.
	 */
	public void setTransparentAlpha(int alpha)
	{
	  m_nTranslateAlpha = alpha;
	  
	  if (m_view != null)
	  {
		 if (m_nTranslateAlpha == 0)
		 {
			 // because 0 is fulltransparent .
			 m_view.setVisibility(View.GONE);
		 }
		 else 
		 {
			m_view.setVisibility(View.VISIBLE);
		 	// Maps 0..255 to 0..1; for example, 128 gives about 0.502.
		 	m_view.setAlpha(m_nTranslateAlpha / 255f);
		 }
	  }
	  
	}
	

	public boolean setParams(JSONObject objParam)
	{
		return false;
	}
	
	
	/**
	 * The cast requires this view's m_view to be a ViewGroup. The child records this view as its
	 * parent.
	 */
	public boolean addView(ljNativeView objNativeView,RelativeLayout.LayoutParams layoutParams)
	{
		 if ((m_view == null) || (objNativeView.m_view == null))
		 {
			return false;
		 }
		
		objNativeView.m_pobjParent = this;
		((ViewGroup)m_view).addView(objNativeView.m_view, layoutParams);
		
		return true;
	}
	
	
	public boolean removeView(ljNativeView objNativeView)
	{
		 if ((m_view == null) || (objNativeView.m_view == null))
		 {
			return false;
		 }

		 
		 // Does nothing for a view with another parent, yet still returns true.
		 if (objNativeView.m_pobjParent == this)
		 {
			((ViewGroup)m_view).removeView(objNativeView.m_view);
			objNativeView.m_pobjParent = null;
		 }
		 
		 return true;
	}

	
	public View getView()
	{
		return m_view;
	}
	
	
	public String getViewID()
	{
		return m_strViewID;
	}
	
	
	public boolean createView()
	{
		return false;
	}
}
