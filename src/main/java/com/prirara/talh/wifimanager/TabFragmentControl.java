/*
 * Gives the Control tab buttons that act on Wi-Fi directly and text views that show its state.
 * onViewCreated makes this fragment the listener for each button, and onClick tells the buttons
 * apart by reference. onClick gets the WifiManager from the host, which it casts to MainActivity.
 * Scanning, connecting, forgetting and naming the state are delegated to that activity's methods,
 * while enabling, disabling and disconnecting call WifiManager directly.
 */
package com.prirara.talh.wifimanager;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TabFragmentControl extends Fragment implements View.OnClickListener{

    /**
     * View references set in onViewCreated; they are null until the view exists.
     */
    Button disableButton;
    Button enableButton;
    Button scanButton;
    Button connectButton;
    Button forgetButton;
    Button disconnectButton;
    Button stateButton;
    Button _conStateButton;
    EditText _passPhrase;
    EditText _ssid;
    TextView _stateText;
    TextView _conState;
    TextView _bssid;
    TextView _ssid2;
    TextView _freq;
    TextView _speed;
    TextView _ip;
    TextView _rssi;
    TextView _mac;

    /**
     * Takes no arguments; all of its state comes from its view and the host activity.
     */
    public static Fragment getInstance() {
        return new TabFragmentControl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_control, container, false);
        return view;
    }
    /**
     * Views are looked up here, after inflation, and every button gets this fragment as its click
     * listener.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disableButton= view.findViewById(R.id.disable);
        disableButton.setOnClickListener(this);
        enableButton= view.findViewById(R.id.enable);
        enableButton.setOnClickListener(this);
        scanButton= view.findViewById(R.id.scan);
        scanButton.setOnClickListener(this);
        connectButton= view.findViewById(R.id.connect);
        connectButton.setOnClickListener(this);
        forgetButton= view.findViewById(R.id.forget);
        forgetButton.setOnClickListener(this);
        disconnectButton= view.findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(this);
        stateButton= view.findViewById(R.id.state);
        stateButton.setOnClickListener(this);
        _conStateButton = view.findViewById(R.id.con_state);
        _conStateButton.setOnClickListener(this);
        _passPhrase = view.findViewById(R.id.passphrase);
        _ssid = view.findViewById(R.id.ssid);
        _stateText = view.findViewById(R.id.state_text);
        _conState = view.findViewById(R.id.con_state);
        _bssid = view.findViewById(R.id.bssid_val);
        _ssid2 = view.findViewById(R.id.ssid2_val);
        _freq = view.findViewById(R.id.freq_val);
        _speed = view.findViewById(R.id.speed_val);
        _ip = view.findViewById(R.id.ip_val);
        _rssi = view.findViewById(R.id.rssi_val);
        _mac = view.findViewById(R.id.mac_val);
    }
    /**
     * Fills the info fields from the current connection, taking each value from its own
     * getConnectionInfo call. Every field except BSSID gets a leading space, and the IP integer is
     * shown in dotted form.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void getConnectionData(WifiManager wfm)
    {
        String bssid = wfm.getConnectionInfo().getBSSID();
        _bssid.setText(bssid);
        int freq = wfm.getConnectionInfo().getFrequency();
        _freq.setText(" " + freq);
        int ip = wfm.getConnectionInfo().getIpAddress();
        _ip.setText(" " + Formatter.formatIpAddress(ip));
        int speed = wfm.getConnectionInfo().getLinkSpeed();
        _speed.setText(" " + speed);
        String mac = wfm.getConnectionInfo().getMacAddress();
        _mac.setText(" " + mac);
        int rssi = wfm.getConnectionInfo().getRssi();
        _rssi.setText(" " + rssi);
        String ssid = wfm.getConnectionInfo().getSSID();
        _ssid2.setText(" " + ssid);
    }
    @Override
    public void onClick(View v) {
        // The cast requires the host to be MainActivity. The returned WifiManager is null if init
        // has not run.
        MainActivity activity = (MainActivity) getActivity();
        WifiManager wfm = activity.getWifiManager();
        // Each button is matched by reference against the fields set in onViewCreated.
        if (v == enableButton)
        {
            wfm.setWifiEnabled(true);
        }
        else if(v == disableButton)
        {
            try
            {
                wfm.setWifiEnabled(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(v == scanButton)
        {
            // A scan started here ends the app once WifiScanReceiver has logged the results.
            activity.scan();
        }
        else if(v == connectButton)
        {
            // This tab always connects with DHCP. It passes empty strings for the address, gateway
            // and DNS, which connect does not parse in that mode.
            String ssidVal = _ssid.getText().toString();
            String passPhrase = _passPhrase.getText().toString();
            String ipAssign = "dhcp";
            String ipAddress = "";
            String gateway = "";
            String dns = "";
            activity.connect(wfm,ssidVal,passPhrase,ipAssign,ipAddress,gateway,dns);
        }
        else if(v == forgetButton)
        {
            activity.forgetNet(wfm);
        }
        else if(v == disconnectButton)
        {
            wfm.disconnect();
        }
        else if(v == stateButton)
        {
            // The activity turns the state number into a word, or into an empty string for values
            // it does not map.
            int state = wfm.getWifiState();
            _stateText.setText(activity.stateToString(state));
        }
        else if(v == _conStateButton)
        {
            getConnectionData(wfm);
        }
    }


}
