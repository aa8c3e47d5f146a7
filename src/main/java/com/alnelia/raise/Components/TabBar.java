/*
 * Keeps one selected child in a row of tab views. After inflation it attaches one shared click
 * listener to every child, clears their selected state and selects the first enabled child. A
 * click on a different child moves the selection and reports it through TabChangeListener. A click
 * on the child already selected reports through TabTappedListener instead. selectedIndex is the
 * state that both the click path and selectItem read and update.
 */
package com.alnelia.raise.Components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TabBar extends LinearLayoutCompat {

    /**
     * -1 means nothing is selected yet; init only picks a default while it is still -1.
     */
    private int selectedIndex = -1;
    private TabChangeListener tabChangedListener;
    private TabTappedListener tabTappedListener;

    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // Runs once the XML children exist, so only children present at inflation get the click
        // listener; views added later are not wired.
        init();
    }

    void init(){

        //put on click listeners

        final TabBar TabBarReference = this;

        View.OnClickListener vTouchListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int selectedIndex;
                ViewGroup lGroup = (ViewGroup)v.getParent();
                // The tapped view's position among its siblings is the tab index, so reordering
                // children changes the indices reported.
                selectedIndex = lGroup.indexOfChild(v);
                // selectItem returns false for a repeat tap on the selected tab. For example, with
                // tab 1 selected, tapping 1 gives false and then onTabTapped(1), while tapping 2
                // gives onTabChanged(2) only.
                if(!TabBarReference.selectItem(selectedIndex)){
                    View lView = null;
                    int lChildCount = getChildCount();
                    if(selectedIndex >= 0 && selectedIndex < lChildCount){
                        lView = getChildAt(selectedIndex);
                    }
                    if(lView != null && tabTappedListener != null){
                        tabTappedListener.onTabTapped(selectedIndex);
                    }
                }
            }
        };

        int lCount = getChildCount();
        for (int i = 0; i < lCount; i++) {
            View lView = getChildAt(i);
            lView.setOnClickListener(vTouchListener);
            lView.setSelected(false);
            if(selectedIndex == -1 && lView.isEnabled()){
                selectedIndex = i;
            }
        }

        // If no child is enabled the index stays -1, and this call selects nothing and returns
        // false.
        selectItem(selectedIndex);
    }

    public boolean selectItem(int vIndex){
        return selectItem(vIndex, true);
    }

    public boolean selectItem(int vIndex, boolean vAlsoNotify){
        int lCount = getChildCount();
        View lView = null;
        if(vIndex >= 0 && vIndex < lCount){
            lView = getChildAt(vIndex);
        }
        //no check for enabled
        if(lView != null && !(selectedIndex == vIndex && lView.isSelected())) {
            // Guards against a stored index that now lies past the end after children were
            // removed.
            if(selectedIndex > -1 && selectedIndex < lCount) {
                getChildAt(selectedIndex).setSelected(false);
            }
            lView.setSelected(true);
            selectedIndex = vIndex;

            // With vAlsoNotify false the views are updated but the change listener is not called.
            if(tabChangedListener != null && vAlsoNotify){
                tabChangedListener.onTabChanged(selectedIndex);
            }

            return true;//did select
        }
        return false;//did not select
    }

    public void setTabChangedListener(TabChangeListener vTabChangeListener){
        tabChangedListener = vTabChangeListener;
    }

    public void setTabTappedListener(TabTappedListener vTabTappedListener){
        tabTappedListener = vTabTappedListener;
    }

    public interface TabChangeListener {
        void onTabChanged(int vTabIndex);
    }
    
    public interface TabTappedListener {
        void onTabTapped(int vTabIndex);
    }
}
