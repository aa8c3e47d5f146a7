/*
 * Page contract the activity uses to hand title, URL, close-button flag and background color to
 * any hosted fragment, and read them back.
 */
package com.alnelia.raise;

import android.support.v4.app.Fragment;

public abstract class PageFragment extends Fragment{
    public abstract String getTitle();
    public abstract String getUrl();
    public abstract void showCloseBtn(boolean show);
    public abstract boolean showCloseBtn();
    public abstract void setBackgroundColor(int color);
    public abstract void setTitle(String title);
    public abstract void setUrl(String url);
}
