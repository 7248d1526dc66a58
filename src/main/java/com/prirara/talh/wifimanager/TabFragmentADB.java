/*
 * Shows a single command label on the ADB tab. The label is kept both in the fragment's arguments
 * and in the _command field, so a fragment the system recreates reads it back in onCreate.
 * setCommandText changes both copies and the visible text.
 */
package com.prirara.talh.wifimanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TabFragmentADB extends Fragment {

    private TextView _textView;
    String _command;
    /**
     * Stores cmd under "cmd" in the arguments bundle, which onCreate reads back.
     */
    public static Fragment getInstance(String cmd) {

        Bundle bundle = new Bundle();
        bundle.putString("cmd",cmd);
        TabFragmentADB tabFragment = new TabFragmentADB();
        tabFragment.setArguments(bundle);
        tabFragment._command = cmd;
        return tabFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _command = getArguments().getString("cmd");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_adb, container, false);
        _textView= view.findViewById(R.id.command);
        _textView.setText(_command);
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Before onCreateView runs, _textView is null, so only the stored text changes, and
     * onCreateView shows it later.
     */
    public void setCommandText(String commandText)
    {
        _command = commandText;
        getArguments().putString("cmd", commandText);
        if (_textView != null) _textView.setText(commandText);
    }
}
