/*
 * Runs a Wi-Fi control screen that is driven both by an intent extra named "wifi" and by the
 * buttons of a two-tab pager. onCreate asks for three Wi-Fi and location permissions one at a
 * time, and onRequestPermissionsResult carries that chain on, so init runs only once all three are
 * granted. init fetches the WifiManager into the wifi field, performs the one action the extra
 * names, and builds the ViewPagerAdapter, whose ADB tab shows a label for that action. The Control
 * tab gets the same wifi field through getWifiManager and reuses scan, connect, forgetNet and
 * stateToString from here.
 */
package com.prirara.talh.wifimanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.net.InetAddress;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    ViewPagerAdapter _adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    WifiManager wifi;
    /**
     * Receiver registered by scan. It is kept in a field so it can unregister itself, and so
     * onDestroy can unregister it.
     */
    WifiScanReceiver wifiReceiver;
    /**
     * Text of the scan result the receiver logged most recently; each result overwrites the one
     * before it.
     */
    String scanResults;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; each
     * code marks which step of the permission chain answered.
     */
    public static final int MY_PERMISSIONS_ACCESS_WIFI_STATE = 1;
    public static final int MY_PERMISSIONS_CHANGE_WIFI_STATE = 2;
    public static final int MY_PERMISSIONS_FINE_LOCATION = 3;
    /**
     * Network id that addNetwork returned during the last connect; it is only written here.
     */
    int _ConnectNetId;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Log.d("WifiManager","onCreate");
        // Only the first missing permission is requested here; the rest of the chain, and the call
        // to init, continue in onRequestPermissionsResult. When all three are already granted,
        // init runs straight away.
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                    MY_PERMISSIONS_ACCESS_WIFI_STATE);
        }else if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                    MY_PERMISSIONS_CHANGE_WIFI_STATE);
        }else if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_FINE_LOCATION);
        } else {
            init();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    /**
     * Replaces the pager's adapter with a new one, so the ADB tab is recreated showing cmd. It
     * needs viewPager, which only init assigns.
     */
    public void initAdapter(String cmd)
    {
        _adapter = new ViewPagerAdapter(getSupportFragmentManager(),cmd);
        viewPager.setAdapter(_adapter);
    }

    /**
     * Dispatches on the "wifi" extra of the launching intent. A missing or unrecognised value only
     * shows "no operation". The tabs are bound to the pager before any adapter exists, and each
     * branch then installs its adapter with its own label.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void init(){
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.d("WifiManager","init");
        String action = getIntent().getStringExtra("wifi");
        Log.d("WifiManager","action=" + action);
        if (action != null && action.equals("scan"))
        {
            String op = "Scan";
            initAdapter(op);
            scan();
        }
        else if (action != null && action.equals("false"))
        {
            Log.d("WifiManager","false");
            try
            {
                // If switching Wi-Fi throws, the exception is printed, and this branch never
                // builds the adapter.
                wifi.setWifiEnabled(false);
                String op = "Disable";
                initAdapter(op);
                // Sets, through the ADB tab fragment, the same label the adapter was just built
                // with.
                _adapter.setADBTabText(op);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (action != null && action.equals("true"))
        {
            Log.d("WifiManager","true");
            try
            {
                wifi.setWifiEnabled(true);
                String op = "Enable";
                initAdapter(op);
                _adapter.setADBTabText(op);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (action != null && action.equals("connect"))
        {
            String ssid = getIntent().getStringExtra("ssid");
            String passPhrase = getIntent().getStringExtra("pass");
            String ipType = getIntent().getStringExtra("ipType");
            String ipAddress = getIntent().getStringExtra("ip");
            String gateway = getIntent().getStringExtra("gateway");
            String dns = getIntent().getStringExtra("dns");
            Log.d("WifiManager","ssid = " + ssid);
            Log.d("WifiManager","passPhrase set = " + (passPhrase != null));
            String op = "Connect";
            // The label is joined without a space; for example, ssid "Home" gives "Connectssid:
            // Home".
            initAdapter(op + "ssid: " + ssid);
            // Any ipType other than "dhcp" or "static", including null, falls back to "dhcp", so
            // connect always receives one of the two.
            if (ipType == null)
            {
                Log.e("WifiMngr","Didn't get ip assignment! default is dhcp");
                ipType = "dhcp";
            }
            else if(!ipType.equals("dhcp") && !ipType.equals("static"))
            {
                Log.e("WifiMngr","Didn't get ip assignment! default is dhcp");
                ipType = "dhcp";
            }
            Log.d("WifiManager","ip assignment = " + ipType);
            try
            {
                connect(wifi, ssid, passPhrase, ipType, ipAddress, gateway, dns);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else if (action != null && action.equals("state"))
        {

            int state = wifi.getWifiState();
            String op = "State";
            initAdapter(op);
            Log.d("WifiManager","state_is_" + state);
            // Logs the raw WifiManager state number, not the stateToString word, and then fifty
            // filler lines.
            for (int i = 0;i < 50; i++)
            {
                Log.d("WifiManager", "empty");
            }
        }
        else if(action != null && action.equals("con_state"))
        {

            // Each value comes from its own getConnectionInfo call. The IP integer is turned into
            // dotted form by Formatter.formatIpAddress before the values are logged, and fifty
            // filler lines follow them.
            SupplicantState state = wifi.getConnectionInfo().getSupplicantState();
            String bssid = wifi.getConnectionInfo().getBSSID();
            int freq = wifi.getConnectionInfo().getFrequency();
            int ip = wifi.getConnectionInfo().getIpAddress();
            String ipAddress = Formatter.formatIpAddress(ip);
            int speed = wifi.getConnectionInfo().getLinkSpeed();
            int rssi = wifi.getConnectionInfo().getRssi();
            String ssid = wifi.getConnectionInfo().getSSID();
            String op = "Connection state";
            initAdapter(op);
            Log.d("WifiMngrConInfo","connection state=" + state);
            Log.d("WifiMngrConInfo","connection bssid=" + bssid);
            Log.d("WifiMngrConInfo","connection freq=" + freq);
            Log.d("WifiMngrConInfo","connection ip=" + ipAddress);
            Log.d("WifiMngrConInfo","connection speed=" + speed);
            Log.d("WifiMngrConInfo","connection rssi=" + rssi);
            Log.d("WifiMngrConInfo","connection ssid=" + ssid);
            for (int i = 0;i < 50; i++)
            {
                Log.d("WifiMngrConInfo", "empty");
            }
        }
        else if (action != null && action.equals("forget"))
        {
            Log.d("WifiMngr","forget");
            // The network the device is connected to is removed before the Forget label is shown.
            forgetNet(wifi);
            String op = "Forget";
            initAdapter(op);
        }
        else
        {
            String op = "no operation";
            initAdapter(op);
        }
    }
    /**
     * Removes whichever network the device is currently connected to, using the id from the
     * connection info. It then saves the configuration list through the wifi field, not through
     * wfm.
     */
    public void forgetNet(WifiManager wfm)
    {
        int id = wfm.getConnectionInfo().getNetworkId();
        Log.d("WifiMngr","Forget NetId=" + id);
        wfm.removeNetwork(id);
        wifi.saveConfiguration();
    }
    /**
     * Maps WifiManager state constants to words; for example, WIFI_STATE_ENABLED gives "Enabled".
     * Any other number gives an empty string.
     */
    String stateToString(int state)
    {
        String ret = "";
        switch (state)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                ret = "Disabling";
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                ret = "Disabled";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                ret = "Enabling";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                ret = "Enabled";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                ret = "Unknown";
                break;
            default:
                break;
        }
        return ret;
    }
    /**
     * The receiver is registered before startScan, so the results broadcast cannot arrive with no
     * listener. The calling thread then sleeps one second, and the log only reports whether
     * startScan accepted the request; WifiScanReceiver handles the results.
     */
    public void scan()
    {
        wifiReceiver = new WifiScanReceiver();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Log.d("Wifi_ScanResults","scan");
        boolean ret = wifi.startScan();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (ret) {
            Log.d("Wifi_ScanResults", "scan success!");
        } else {
            Log.d("Wifi_ScanResults", "scan failed!");
        }
    }
    /**
     * Handles one scan-results broadcast and then ends the process. A scan started from either the
     * intent or the Control tab therefore closes the app once its results are logged.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        public WifiScanReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
                // Each result is logged on its own line, and scanResults keeps only the text of
                // the last one.
                List<ScanResult> wifiScanList = wifi.getScanResults();
                scanResults = "";
                Log.d("Wifi_ScanResults","size = " + wifiScanList.size());
                for( int i = 0;i < wifiScanList.size();i++)
                {
                    scanResults = wifiScanList.get(i).toString();
                    Log.d("Wifi_ScanResults",scanResults);
                }
                // pad the log output to a fixed number of lines
                if (wifiScanList.size() <= 20)
                {
                    // For example, 7 results give 13 "empty" lines, making 20 in all. With more
                    // than 20 results, no filler lines are added.
                    int restOfLines = 20 - wifiScanList.size();
                    for (int i = 0;i < restOfLines; i++)
                    {
                        Log.d("Wifi_ScanResults", "empty");
                    }
                }
            // The receiver unregisters itself before System.exit(0) ends the whole process.
            unregisterReceiver(wifiReceiver);
            System.exit(0);
        }

    }
    /**
     * Resumes the permission chain at the step that answered. Each granted step re-checks only the
     * permissions after it and requests the next missing one, and init runs once none are missing.
     * A denial, or a cancelled request that leaves grantResults empty, stops the chain, so init
     * does not run.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_ACCESS_WIFI_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CHANGE_WIFI_STATE}, MY_PERMISSIONS_CHANGE_WIFI_STATE);
                    }else if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_FINE_LOCATION);
                    } else {
                        init();
                    }
                }
                break;
            }
            case MY_PERMISSIONS_CHANGE_WIFI_STATE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_FINE_LOCATION);
                    } else {
                        init();
                    }
                }
                break;
            }
            case MY_PERMISSIONS_FINE_LOCATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }
                break;
            }
            default:
                break;
        }

    }
    @Override
    public void onClick(View v) {

    }
    /**
     * Uses the current configuration from ConnManager when it returns one, otherwise a new
     * WifiConfiguration. It then sets the SSID, the key and the IP mode before adding the network.
     */
    public void connect(WifiManager wfm,String ssid, String passPhrase, String ipType, String ipAddress,String gateway,String dns) {

        WifiConfiguration wifiConfig = ConnManager.getCurrentWiFiConfiguration(wfm,this);
        if (wifiConfig == null) {
            wifiConfig = new WifiConfiguration();
        }
        // provide quotes around SSID and PSK
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", passPhrase);
        Log.d("WifiMngr", "setting ip : " + ipType + ipAddress);

        try
        {
            // Static mode parses the address, the gateway and a single DNS server with
            // InetAddress.getByName, and always uses a 24-bit prefix; dhcp mode passes nulls. If
            // this step fails, the exception is printed and the network is still added with
            // whatever was already set.
            if (ipType.equals("static")) {
                ConnManager.setIpConfiguration(wfm, wifiConfig, ipType,
                        InetAddress.getByName(ipAddress),
                        24, InetAddress.getByName(gateway),
                        new InetAddress[] {InetAddress.getByName(dns)});
            } else if (ipType.equals("dhcp")) {
                ConnManager.setIpConfiguration(wfm, wifiConfig, ipType, null /*staticIpAddress*/,
                        24 /*prefixLength*/, null /*gateway*/, null /*dnsServers*/);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // addNetwork returns the new id. The device disconnects, and enableNetwork with true makes
        // this the network to join. The configuration is then saved and the device reconnects.
        int netId = wfm.addNetwork(wifiConfig);
        wfm.disconnect();
        wfm.enableNetwork(netId, true);
        _ConnectNetId = netId;
        wfm.saveConfiguration();
        wfm.reconnect();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // wifiReceiver stays null until scan runs, so the unregister call is only attempted once a
        // scan has started.
        if (wifiReceiver != null) unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }
    /**
     * Gives the Control tab the WifiManager that init fetched; it is null until init has run.
     */
    public WifiManager getWifiManager()
    {
        return wifi;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Share and command items are handled here, and every item is still passed on to the
        // superclass.
        switch (id)
        {
            case R.id.share:
                taskShare();
                break;
            case R.id.commands:
                showCommands();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Lists the intent extras that init understands. On Lollipop and later the dialog uses the
     * Material alert theme.
     */
    private void showCommands()
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("ADB Commands")
                .setMessage("-e wifi false\n" +
                        "-e wifi true\n" +
                        "-e wifi con_state\n" +
                        "-e wifi state\n" +
                        "-e wifi connect -e ssid [ssid] -e pass [password] -e ipType [ip type] -e ip [ip] -e gateway [gw] -e dns [dns]\n" +
                        "-e wifi scan\n")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Sends a plain-text share through a chooser, with the app label as the subject and a store
     * address built from the package name.
     */
    public void taskShare()
    {
        int applicationNameId = getApplicationInfo().labelRes;
        final String appPackageName = getPackageName();

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        i.putExtra(Intent.EXTRA_SUBJECT, getString(applicationNameId));

        String text = "Install Application: ";
        final String link = "https://play.google.com/store/apps/details?id=" + appPackageName;
        i.putExtra(Intent.EXTRA_TEXT, text + " " + link);

        startActivity(Intent.createChooser(i, "Share link:"));
    }
}
