/*
 * A static registry that lets the Cocos2d-x side create, move, style, show and free native views
 * by string id. Each public call looks up or registers the ljNativeView on the calling thread and
 * returns at once. The Android work is queued with runOnUiThread. Calls queued from one background
 * thread run in order on the UI thread, so a move or a style change queued after a create finds
 * the view already built. Freeing removes the id from the map before the view is destroyed.
 */
package com.lj.nativeview;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import org.json.JSONObject;

public class ljNativeViewMgr
{
	public static final int NATIVEVIEW_TYPE_TEXT = 1;
	public static final int NATIVEVIEW_TYPE_INPUT = 10;
	public static final int NATIVEVIEW_TYPE_BUTTON = 4;
	public static final int NATIVEVIEW_TYPE_IMAGE = 20;
	public static final int NATIVEVIEW_TYPE_LAYOUT = 200;
	
	/**
	 * Starts at 1 and is incremented after each read, so ids are 1, 2, 3 and so on.
	 */
	private static int m_nViewOffset = 1;
	private static SimpleArrayMap<String, ljNativeView> m_mapViewInfo = new SimpleArrayMap<String,ljNativeView>();
	
	
	/**
	 * Only calls getInstance and discards the result, returning true in every case.
	 */
	protected static boolean initNativeViewFrameContainer()
	{
		ContentViewManager.getInstance();
        
		return true;
	}
	
	
	public static int createViewID()
	{
		return m_nViewOffset++;
	}

	
	/**
	 * Returns the new id, or "" when no manager exists or the type is rejected. The id is
	 * registered before the Android view exists.
	 */
	public static String createNativeViewFromType(String strParentViewID,int nType,int nLeft,int nTop,int nWidth,int nHeight)
	{
		String strRet = "";
		Log.d("nativeview", "createNativeViewFromType ...................." + strParentViewID + " nType=" + nType + " pos=" + nLeft + "," + nTop + "," + nWidth + "," + nHeight );

		ContentViewManager viewManager = ContentViewManager.getInstance();
		if (viewManager != null)
		{
			final ljNativeView resView = ljNativeView.createNativeViewFromType(nType);
			final int nWidthT = nWidth;
			final int nHeightT = nHeight;
			final int nLeftT = nLeft;
			final int nTopT = nTop;

			if (resView != null)
			{
				strRet = resView.getViewID();
				synchronized (m_mapViewInfo) { m_mapViewInfo.put(strRet, resView); }
				
				ljshell.thisPage.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						ljNativeView nvParentView;
						nvParentView = null;
						
						// The parent is looked up on the UI thread. An unknown parent id puts the
						// view at top level in the content manager instead.
						if (!strParentViewID.isEmpty())
						{
						   nvParentView = getNativeViewFromID(strParentViewID);
						}
						
						resView.createView();
				    	// New views start hidden, because alpha 0 sets them to GONE.
				    	resView.setTransparentAlpha(0); // 默认为隐藏状态
				    	RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(nWidthT, nHeightT);
				    	layoutParam.alignWithParent = true;
				    	layoutParam.leftMargin = nLeftT;
				    	// Margins from the top-left corner place the view at nLeft,nTop with the
				    	// given size.
				    	layoutParam.topMargin = nTopT;
				    	layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				    	layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				    	layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    	layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
				    	
						if (nvParentView != null)
					    {
					    	nvParentView.addView(resView, layoutParam);
					    }
					    else
					    {
					    	viewManager.addContentView(resView.getView(),layoutParam,ContentViewManager.ZORDER_NATIVEVIEW);
					    }				
				    }
				});

			}
		}
		
		return strRet;
	}
	
	
	
	public static ljNativeView getNativeViewFromID(String strViewID)
	{
		ljNativeView objNVRet = null;
		
		synchronized (m_mapViewInfo) { objNVRet = m_mapViewInfo.get(strViewID); }
		return objNVRet;
	}
	
	
	/**
	 * Assumes the view already has RelativeLayout params, as every view created above does.
	 */
	public static boolean moveViewPosition(View baseView,int nLeft,int nTop,int nWidth,int nHeight)
	{
		RelativeLayout.LayoutParams objParam;
		objParam = (RelativeLayout.LayoutParams)baseView.getLayoutParams();
		objParam.leftMargin = nLeft;
		objParam.topMargin = nTop;
		objParam.width = nWidth;
		objParam.height = nHeight;
		baseView.setLayoutParams(objParam);

		return true;
	}
	
	
	public static boolean moveNativeView(String strViewID,int x, int y,int w,int h)
	{
		boolean boolRet = false;
		Log.d("nativeview", "moveNativeView ...................." + strViewID + " pos=" + x + "," + y + "," + w + "," + h );
		ljNativeView objNV = getNativeViewFromID(strViewID);
		
		
		if (objNV != null)
		{
		  final ljNativeView view = objNV;
		  final int nLeft = x;
		  final int nTop = y;
		  final int nWidthT = w;
		  final int nHeightT = h;
		  
		  ljshell.thisPage.runOnUiThread(new Runnable()
		  {
			  @Override
			  public void run() 
			  {
				  moveViewPosition(view.getView(),nLeft,nTop,nWidthT,nHeightT);
			  }
		  });
			
		  // True means only that the move was queued, not that it was applied.
		  boolRet = true;
		}
		
		return boolRet;
	}

	
	public static boolean setNativeViewInfo(String strViewID,String strParams)
	{
		boolean boolRet = false;
		
		Log.d("nativeview", "setNativeViewInfo ...................." + strViewID + " param=" + strParams );
		ljNativeView objNV = getNativeViewFromID(strViewID);
		
		if (objNV != null)
		{
		  final ljNativeView view = objNV;
		  final String strParam = strParams;
		  ljshell.thisPage.runOnUiThread(new Runnable()
		  {
			  @Override
			  public void run() 
			  {
				  JSONObject objJSon;
				  try
				  {
				      objJSon = new JSONObject(strParam);
				      // The return value of setParams is ignored, so a failed update is not
				      // reported.
				      view.setParams(objJSon);
				  }
				  catch(Exception ex)
				  {
					  Log.e("error", "setNativeViewInfo Param error!!");
				  }
			  }
		  });
			
		  boolRet = true;
		}
		
		
		return boolRet;
	}

	
	public static boolean freeNativeView(String strViewID)
	{
		boolean boolRet = false;
		Log.d("nativeview", "freeNativeView ...................." + strViewID );
		ljNativeView objNV = getNativeViewFromID(strViewID);

		if (objNV != null)
		{
		  final ljNativeView view = objNV;
		  // Removed from the map at once, so later lookups of this id fail even before destroy
		  // runs on the UI thread.
		  synchronized (m_mapViewInfo) { m_mapViewInfo.remove(strViewID); }
		  ljshell.thisPage.runOnUiThread(new Runnable()
		  {
			  @Override
			  public void run() 
			  {
				 view.destroy();
			  }
		  });
			
		  boolRet = true;
		}

		return boolRet;
	}

	
	public static boolean seNativeViewVisible(String strViewID,int nAlpha)
	{
		boolean boolRet = false;
		ljNativeView objNV = getNativeViewFromID(strViewID);
		Log.d("nativeview", "seNativeViewVisible ...................." + strViewID + "  alpha=" + nAlpha);

		if (objNV != null)
		{
		  final ljNativeView view = objNV;
		  final int alpha = nAlpha;

		  ljshell.thisPage.runOnUiThread(new Runnable()
		  {
			  @Override
			  public void run() 
			  {
				  // Alpha 0 hides the view; any other value shows it with that opacity.
				  view.setTransparentAlpha(alpha);
			  }
		  });

		  boolRet = true;
		}

		return boolRet;
	}

	
}
