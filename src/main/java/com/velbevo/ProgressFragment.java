package com.velbevo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An overlay with a spinning progress bar and an optional message, laid over the configuration
 * fragment in the same container. It takes every touch while it is shown.
 */
public class ProgressFragment extends Fragment {

    private static final String MESSAGE = "message";

    public static ProgressFragment newInstance(String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        ((TextView) view.findViewById(R.id.progress_message)).setText(getArguments().getString(MESSAGE));
        return view;
    }
}
