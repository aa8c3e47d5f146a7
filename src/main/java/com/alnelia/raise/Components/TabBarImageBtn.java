/*
 * Image button used as a tab that shows its state by image alpha: fully opaque (255) while enabled
 * and selected or pressed, dimmed to 130 otherwise. Its touch listener consumes every event and
 * tracks the press. It calls performClick only when the finger lifts inside the button, which
 * fires the click listener TabBar installs on its children.
 */
package com.alnelia.raise.Components;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TabBarImageBtn extends AppCompatImageButton {

    private boolean isTouchDown = false;

    public TabBarImageBtn(Context context) {
        super(context);
        init();
    }

    public TabBarImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:enabled from the XML attributes, defaulting to true, and sets the starting
        // alpha before the touch listener is attached.
        this.setEnabled( attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android","enabled", true) );
        updateImageDrawable();
        init();
    }

    public TabBarImageBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init(){

        final TabBarImageBtn TabReference = this;

        //put on touch listener
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //disabled
                if(!TabReference.isEnabled()){
                    // Returning true consumes the event, so a disabled button never clicks or
                    // changes alpha.
                    return true;
                }

                int lAction = event.getAction();
                if (lAction == MotionEvent.ACTION_DOWN) {//begin touch
                    isTouchDown = true;
                    updateImageDrawable();
                }
                else if (lAction == MotionEvent.ACTION_UP){//end touch
                    isTouchDown = false;
                    updateImageDrawable();
                    // Raw coordinates are screen-based, matching the screen-offset rectangle from
                    // isViewInBounds; lifting outside the button drops the click.
                    if(isViewInBounds(v, (int)event.getRawX(), (int)event.getRawY())) {
                        v.performClick();
                    }
                }

                return true;
            }
        });
    }

    private void updateImageDrawable( ){
        if(this.isEnabled() && (this.isSelected() || this.isTouchDown)){
            this.setImageAlpha(255);
        }
        else{
            this.setImageAlpha(130);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Alpha here follows only the selected flag, not the enabled or pressed state that
        // updateImageDrawable checks.
        this.setImageAlpha(selected ? 255 : 130);
    }

    private boolean isViewInBounds(View view, int x, int y){
        Rect outRect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        // Example: a view at screen position (100,200) sized 80x60 gives the rectangle
        // (100,200)-(180,260); a release at (150,230) is inside, one at (190,230) is not.
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }
}
