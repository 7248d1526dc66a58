/*
 * Supplies the pager's two fixed tabs, ADB first and Control second. Both fragments are built once
 * in the constructor and returned on every request, so setADBTabText can change the ADB label
 * later.
 */
package com.prirara.talh.wifimanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class ViewPagerAdapter extends FragmentPagerAdapter {

    private String[] title = {"ADB", "CONTROL"};
    public TabFragmentADB _tabADB;
    public TabFragmentControl _tabControl;
    private String _command;
    public ViewPagerAdapter(FragmentManager fm,String cmd) {
        super(fm);
        _command = cmd;
        _tabControl = (TabFragmentControl) TabFragmentControl.getInstance();
        _tabADB = (TabFragmentADB) TabFragmentADB.getInstance(cmd);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0){
            return _tabADB;
        }
        else
        {
            return _tabControl;
        }

    }
    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }
    public void setADBTabText(String commandText)
    {
        _tabADB.setCommandText(commandText);
    }
}
