/*
 * Keeps one full-screen RelativeLayout laid over an activity's content and stacks caller views
 * inside it by a numeric layer, with higher layers drawn above lower ones. init must run first,
 * because every add or delete is a no-op while the root is null. mViewList mirrors the root's
 * children in ascending layer order, so a view's position in that list is the child index used to
 * insert it. addContentView, delContentView and destroy keep the list and the root in step. A view
 * removed from the root by other means is dropped from the list the next time a view is added.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

//按Z轴层级管理加入根布局的View，层级数值越大越靠上
public class ContentViewManager {
    //webview层级
    public static final int ZORDER_WEBVIEW = 100;
    //广告层级
    public static final int ZORDER_ADVIEW = 1000;
    //广告热区层级
    public static final int ZORDER_ADHOTREGION = 2000;
    //图片编辑层级
    public static final int ZORDER_IMAGEEDIT = 3000;
    //检查通知层级
    public static final int ZORDER_CHECKNOTIFICATION = 4000;
    //视频通话层级
    public static final int ZORDER_VIDEOPHONE = 5000;
    //NativeView层级
    public static final int ZORDER_NATIVEVIEW = 6000;
    //Splash层级
    public static final int ZORDER_SPLASHVIEW = 10000;

    /**
     * Created lazily by getInstance with no locking, and getThis returns it as is, so it stays
     * null until getInstance has run once.
     */
    private static ContentViewManager mContentViewManager; //唯一实例
    private RelativeLayout mRootLayout; //根布局，用于管理所有按Z轴顺序叠在一起的View
    /**
     * Holds one entry per added view, matched by identity, and is re-sorted by mZOrder after each
     * add.
     */
    private List<ViewInfo> mViewList = new ArrayList<ViewInfo>(); //按Z轴排序的列表

    class ViewInfo {
        public View mView = null;
        public int mZOrder = 0;
    }

    private ContentViewManager() {
    }

    //获取单例
    public static ContentViewManager getInstance() {
        if( mContentViewManager == null ) {
            mContentViewManager = new ContentViewManager();
        }
        return mContentViewManager;
    }

    //获取实例，可能为空，需要调用者自行判断
    public static ContentViewManager getThis() {
        return mContentViewManager;
    }

    //初始化根布局并加入Activity
    public void init(Activity act) {
        if( act == null ) {
            return;
        }
        // The root is added after the activity's existing content and fills its parent, so views
        // placed in it are drawn over the activity's own layout.
        mRootLayout = new RelativeLayout(act);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        act.addContentView(mRootLayout, params);
        mRootLayout.setClipChildren(true);
    }

    //获取上下文
    public Context getContex() {
        if( mRootLayout == null ) {
            return null;
        } else {
            return mRootLayout.getContext();
        }
    }

    //获取根布局
    public RelativeLayout getRoot() {
        return mRootLayout;
    }

    //反初始化根布局
    public void destroy() {
        if( mRootLayout == null ) {
            return;
        }
        mRootLayout.removeAllViews();
        ViewGroup superViewGroup = (ViewGroup)mRootLayout.getParent();
        // Detaching the root also takes it out of the activity; from then on add and delete do
        // nothing until init runs again.
        superViewGroup.removeView(mRootLayout);
        mRootLayout = null;
        mViewList.clear();
    }

    //把View按Z轴层级加入根布局，添加失败时从列表中移除
    public void addContentView(View view, ViewGroup.LayoutParams params, int zOrder) {
        if( mRootLayout == null || view == null ) {
            return;
        }
        // Matching is by identity, so adding the same view again, even with another zOrder, leaves
        // its layer unchanged.
        if( _isViewExist(view) ) { //同一个View只允许添加一次
            return;
        }

        //创建并插入到列表中
        ViewInfo info = new ViewInfo();
        info.mView = view;
        info.mZOrder = zOrder;
        mViewList.add(info);

        // Collections.sort is stable, so among equal layers the newest view ends up last and is
        // drawn above older ones. Example: with entries at 100 and 1000, adding another view at
        // 100 gives [100 old, 100 new, 1000], and the insert index is 1.
        Collections.sort(mViewList, new Comparator<ViewInfo>() { //按照z坐标从小到大进行排序
            @Override
            public int compare(ViewInfo o1, ViewInfo o2) {
                return o1.mZOrder - o2.mZOrder;
            }
        });

        try {
            // addView can throw, for example when the view already has a parent; the catch drops
            // the new entry so the list never holds a view that is missing from the root.
            mRootLayout.addView(view, _calculateViewInsertIndex(view), params);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("addContentView", "Fail to add view");
            _delViewInfo(view);
        }
    }

    //把传入的View删除
    public void delContentView(View view) {
        if( mRootLayout == null || view == null ) {
            return;
        }
        _delViewInfo(view);
        mRootLayout.removeView(view);
    }

    //判断传入的View是否在当前列表中
    private boolean _isViewExist(View view) {
        for (int i = 0; i < mViewList.size(); i++) {
            ViewInfo info = mViewList.get(i);
            if (info.mView == view) {
                return true;
            }
        }
        return false;
    }

    //计算View在根布局中的插入位置
    private int _calculateViewInsertIndex(View view) {
        // The view was just appended by addContentView, so the search always finds it and index
        // ends at 0 or above.
        int index = -1;

        //计算index，从前向后找
        for (int i = 0; i < mViewList.size(); i++) {
            ViewInfo info = mViewList.get(i);
            if( info.mView == view ) {
                index = i;
                break;
            }
        }

        //如果列表中除当前View外的项多于根布局的子View数，说明有项已不在根布局中
        if( mViewList.size() > mRootLayout.getChildCount() + 1 ) {
            //校验列表按索引从前向后取，发现哪项目前尚未在mRootLayout中则将其移除列表
            Iterator<ViewInfo> iter = mViewList.iterator();
            while( iter.hasNext() ) {
                ViewInfo info = iter.next();
                if( info.mView == view ) { //是当前传入的参数则忽略
                    continue;
                }
                boolean found = false;
                for(int j=0; j < mRootLayout.getChildCount(); j++) {
                    View childView = mRootLayout.getChildAt(j);
                    if( info.mView == childView ) {
                        found = true;
                        break;
                    }
                }
                if( !found ) { //不在mRootLayout中的情况，移除
                    iter.remove();
                }
            }
            // After pruning every other entry is a child, so the view's place in the list is its
            // child index.
            index = _calculateViewInsertIndex(view);
        }
        return index;
    }


    //删除信息列表中对应的View信息
    private void _delViewInfo(View view) {
        for( int i=0; i<mViewList.size(); i++ ) {
            ViewInfo info = mViewList.get(i);
            if( info.mView == view ) {
                // Views are unique in the list, so stopping at the first match removes the only
                // entry.
                mViewList.remove(i);
                break;
            }
        }
    }
}
