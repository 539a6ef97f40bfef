/*
 * A fragment that does nothing but inflate the fragment_vertical_seperator layout. It passes false
 * for attaching, because the fragment manager adds the returned view itself.
 */
package com.im.discovertv.helpers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.im.discovertv.core.R;

/**
 * Thin vertical line shown before the details panel on tablets.
 */
public class VerticalSeperatorFragment extends Fragment
{
    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public VerticalSeperatorFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_vertical_seperator, container, false);
    }
}
