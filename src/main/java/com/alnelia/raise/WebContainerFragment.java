/*
 * Shows one web page as a fragment. The title, URL, close-button flag and background color are
 * stored by setters, which can run before any view exists. onCreateView then builds a new
 * WebContainer, applies the color if one was set, and loads the stored URL. When the WebContainer
 * reports a link to another page, the URI goes to the hosting context, but only if that context
 * implements OnFragmentInteractionListener. The listener is captured in onAttach and cleared in
 * onDetach.
 */
package com.alnelia.raise;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WebContainerFragment extends PageFragment {

    private WebContainer webView;
    /**
     * Pushed to the view only when bgColorSet is true, so the default white is never applied by
     * itself.
     */
    private int backgroundColor = Color.WHITE;
    private boolean bgColorSet = false;
    private boolean showCloseBtn = false;
    private String title, url;
    private OnFragmentInteractionListener mListener;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void showCloseBtn(boolean show) {
        this.showCloseBtn = show;
    }

    @Override
    public boolean showCloseBtn() {
        return showCloseBtn;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The flag makes onCreateView apply the color if the view is built later; a view that
        // already exists is recolored at once.
        bgColorSet = true;
        backgroundColor = color;
        if(webView != null){
            webView.setBackgroundColor(color);
        }
    }

    /**
     * Null until onCreateView has run.
     */
    public WebContainer getWebView() {
        return webView;
    }

    public WebContainerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves mListener null, and link taps are
        // then dropped.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebContainer(getContext());
        webView.setGoToAnotherPageListener(new WebContainer.GoToAnotherPageListener() {
            @Override
            public void onGoToAnotherPage(Uri uri) {
                // Checked at tap time because onDetach clears the listener while the view may
                // still receive taps.
                if(mListener != null){
                    mListener.onFragmentInteraction(uri);
                }
            }
        });

        if(bgColorSet){
            webView.setBackgroundColor(backgroundColor);
        }

        // Only the URL set before the view was built is loaded; a later setUrl does not reload the
        // page.
        webView.loadUrl(url);
        return webView;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
