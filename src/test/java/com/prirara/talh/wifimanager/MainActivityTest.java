/*
 * Checks MainActivity's behaviour under Robolectric: the commands given as "wifi" intent extras,
 * the control-tab buttons, the toolbar menu and the permission chain. Each test first arranges
 * shadow state, such as scan results or a saved and connected network, because the command in the
 * extras runs while start sets up the activity. It then asserts on the shadow WifiManager, on log
 * lines by tag and on view texts. expectExit turns System.exit into an exception so that scan
 * commands, which end the process, can be tested. answer delegates to Start.answer.
 */
package com.prirara.talh.wifimanager;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    WifiManager wifi;
    MainActivity activity;

    @Before
    public void setUp() {
        // The same application's WifiManager is the one the activity sees, so shadow state set on
        // it here reaches the code under test.
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    // am start with these extras (KEY, VALUE, ...), every permission already granted
    void start(String... extras) {
        // With every permission granted in advance, the activity makes no permission requests and
        // goes straight to its command.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Extras come in KEY, VALUE pairs; an odd count makes extras[i + 1] go out of bounds.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // activity is assigned before setup because setup can end in the exit exception, and tests
        // still inspect the activity afterwards.
        activity = controller.get();
        controller.setup();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        // Collects the messages for the tag in the order they were logged.
        ShadowLog.getLogsForTag(tag).forEach(item -> lines.add(item.msg));
        return lines;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    void menu(int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    // the saved network 0 "Home", the one the device is connected to
    void connectToSaved() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        // Marks this configuration so a test can tell whether a new network was built from a copy
        // of it.
        saved.hiddenSSID = true;
        // The id returned here links the saved entry to the connection info, which is what
        // ConnManager matches on.
        int netId = wifi.addNetwork(saved);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(netId);
        // Set without quotes; the expected texts in the connection tests show it read back in
        // quotes.
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    WifiConfiguration saved(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Saved SSIDs are stored in quotes, so the plain name is wrapped before comparing.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    List<ScanResult> air(int count) {
        // The list repeats a single ScanResult object; only the count matters to these tests.
        return new ArrayList<>(Collections.nCopies(count, new ScanResult()));
    }

    // runs the job, which must end the process with System.exit(0)
    void expectExit(Runnable job) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission is left empty so every other permission check, including restoring the
        // old manager, passes. checkExit turns the exit status into a SecurityException whose
        // message carries it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            job.run();
            // Some exits happen in posted work, so the looper is drained before concluding there
            // was none.
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws AssertionError, which the catch below does not take, so a missing exit
            // fails the test.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // After the exit, no receiver for scan-result broadcasts may still be registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    // answers the pending permission request, and returns the one permission it asked for
    String answer(boolean allow) {
        // Each request in the chain must ask for exactly one permission.
        String[] names = Start.answer(activity, allow);
        assertEquals(1, names.length);
        return names[0];
    }

    @Test
    public void launchShowsToolbarTabsAndNoOperation() {
        start();
        assertEquals("WiFi Manager", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("ADB", tabs.getTabAt(0).getText());
        assertEquals("CONTROL", tabs.getTabAt(1).getText());
        assertEquals("no operation", text(R.id.command));
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndInitRunsOnlyWhenAllAreGranted() {
        // Built without start, so no permission is granted and the activity must ask.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ACCESS_WIFI_STATE, answer(true));
        assertEquals(CHANGE_WIFI_STATE, answer(true));
        // Two of the three grants are not enough: the WifiManager stays unset until the last one
        // arrives.
        assertNull(activity.getWifiManager());
        assertEquals(ACCESS_FINE_LOCATION, answer(true));
        assertEquals("no operation", text(R.id.command));
    }

    @Test
    public void aDenialStopsTheChain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ACCESS_WIFI_STATE, answer(false));
        // After a denial, no further request is queued.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(activity.getWifiManager());
    }

    @Test
    public void adbScanLogsResultsPadsTo20LinesAndExits() {
        shadowOf(wifi).setScanResults(air(2));
        expectExit(() -> start("wifi", "scan"));
        List<String> lines = log("Wifi_ScanResults");
        // Index 0 holds "scan", as the failed-scan test shows.
        assertEquals("scan success!", lines.get(1));
        assertEquals("size = 2", lines.get(2));
        // lines.size() - 1 counts every line after the first; with two results that is 22.
        assertEquals(2 + 20, lines.size() - 1);
        assertEquals("empty", lines.get(lines.size() - 1));
        // The command text is set before the process exits.
        assertEquals("Scan", activity._adapter._tabADB._command);
    }

    @Test
    public void scanWithMoreThan20ResultsIsNotPadded() {
        shadowOf(wifi).setScanResults(air(21));
        expectExit(() -> start("wifi", "scan"));
        // With more than 20 results, no "empty" padding line is logged.
        assertEquals(false, log("Wifi_ScanResults").contains("empty"));
    }

    @Test
    public void scanThatFailsToStartLogsFailed() {
        // When startScan reports failure there is no exit, so start is called outside expectExit.
        shadowOf(wifi).setStartScanSucceeds(false);
        start("wifi", "scan");
        assertEquals(List.of("scan", "scan failed!"), log("Wifi_ScanResults"));
    }

    @Test
    public void adbFalseAndTrueSwitchWifi() {
        start("wifi", "false");
        assertEquals(false, wifi.isWifiEnabled());
        assertEquals("Disable", text(R.id.command));
        // Each start builds a new activity, so the command text checked belongs to that run.
        start("wifi", "true");
        assertEquals(true, wifi.isWifiEnabled());
        assertEquals("Enable", text(R.id.command));
        activity._adapter.setADBTabText("Disable");
        assertEquals("Disable", text(R.id.command));
    }

    void assertSaved(String ssid, String psk, IpConfiguration.IpAssignment assignment) {
        WifiConfiguration config = saved(ssid);
        // The passphrase is stored wrapped in quotes.
        assertEquals("\"" + psk + "\"", config.preSharedKey);
        assertEquals(assignment, config.getIpConfiguration().getIpAssignment());
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }

    @Test
    public void adbConnectWithStaticIp() throws Exception {
        start("wifi", "connect", "ssid", "Cafe", "pass", "secret", "ipType", "static",
                "ip", "10.0.0.5", "gateway", "10.0.0.1", "dns", "10.0.0.2");
        assertSaved("Cafe", "secret", IpConfiguration.IpAssignment.STATIC);
        android.net.StaticIpConfiguration ip = saved("Cafe").getIpConfiguration().getStaticIpConfiguration();
        // No prefix length is passed in the extras, and the address comes back with /24.
        assertEquals("10.0.0.5/24", ip.getIpAddress().toString());
        assertEquals(InetAddress.getByName("10.0.0.1"), ip.getGateway());
        assertEquals(List.of(InetAddress.getByName("10.0.0.2")), ip.getDnsServers());
        assertEquals("Connectssid: Cafe", text(R.id.command));
    }

    @Test
    public void adbConnectTakesDhcpAlsoForAMissingOrUnknownIpType() {
        // Three separate activities each add one network; the unknown "dhcpx" and the missing
        // ipType both end up as DHCP.
        start("wifi", "connect", "ssid", "A", "pass", "a", "ipType", "dhcpx");
        start("wifi", "connect", "ssid", "B", "pass", "b");
        start("wifi", "connect", "ssid", "C", "pass", "c", "ipType", "dhcp");
        for (String ssid : new String[] {"A", "B", "C"}) {
            // Each passphrase is the lower-case form of its SSID.
            assertSaved(ssid, ssid.toLowerCase(), IpConfiguration.IpAssignment.DHCP);
        }
    }

    @Test
    public void connectStartsFromTheConnectedNetworksConfiguration() {
        connectToSaved();
        start("wifi", "connect", "ssid", "Cafe", "pass", "secret");
        // Cafe inherits hiddenSSID from the copy of the connected Home configuration, while Home
        // itself keeps its own flag.
        assertTrue(saved("Cafe").hiddenSSID);
        assertTrue(saved("Home").hiddenSSID);
    }

    @Test
    public void controlConnectUsesTheTypedSsidAndPassphrase() {
        start();
        ((TextView) activity.findViewById(R.id.ssid)).setText("Cafe");
        ((TextView) activity.findViewById(R.id.passphrase)).setText("secret");
        tap(R.id.connect);
        assertSaved("Cafe", "secret", IpConfiguration.IpAssignment.DHCP);
    }

    @Test
    public void adbStateLogsTheState() {
        start("wifi", "state");
        // Entry 3 under this tag carries the numeric state, and the tag also holds 50 "empty"
        // padding lines.
        assertEquals("state_is_" + WifiManager.WIFI_STATE_ENABLED, log("WifiManager").get(3));
        assertEquals(50, Collections.frequency(log("WifiManager"), "empty"));
        assertEquals("State", text(R.id.command));
    }

    @Test
    public void adbConStateLogsTheConnection() {
        connectToSaved();
        start("wifi", "con_state");
        List<String> lines = log("WifiMngrConInfo");
        assertEquals(List.of("connection state=COMPLETED", "connection bssid=00:11:22:33:44:55",
                "connection freq=2437", "connection ip=127.0.0.1", "connection speed=72",
                "connection rssi=-50", "connection ssid=\"Home\""), lines.subList(0, 7));
        // Seven connection lines followed by 50 padding lines.
        assertEquals(7 + 50, lines.size());
        assertEquals("Connection state", text(R.id.command));
    }

    @Test
    public void forgetFromAdbAndFromTheControlTabRemovesTheConnectedNetwork() {
        connectToSaved();
        start("wifi", "forget");
        assertNull(saved("Home"));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        assertEquals("Forget", text(R.id.command));
        // Home is added and connected again on the same activity so that the control tab's forget
        // button has a network to remove.
        connectToSaved();
        tap(R.id.forget);
        assertNull(saved("Home"));
    }

    @Test
    public void controlDisableAndEnable() {
        start();
        tap(R.id.disable);
        assertEquals(false, wifi.isWifiEnabled());
        tap(R.id.enable);
        assertEquals(true, wifi.isWifiEnabled());
    }

    @Test
    public void controlStateShowsTheStateByName() {
        start();
        tap(R.id.state);
        assertEquals("Enabled", text(R.id.state_text));
        // Changes the reported state without switching Wi-Fi, to check the name mapping for
        // another value.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLING);
        tap(R.id.state);
        assertEquals("Disabling", text(R.id.state_text));
    }

    @Test
    public void controlConnectionStateFillsTheFields() {
        connectToSaved();
        start();
        tap(R.id.con_state);
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.bssid_val, R.id.ssid2_val, R.id.freq_val, R.id.speed_val, R.id.ip_val, R.id.rssi_val, R.id.mac_val}) {
            shown.add(text(id));
        }
        // Every field except the BSSID is shown with a leading space.
        assertEquals(List.of("00:11:22:33:44:55", " \"Home\"", " 2437", " 72", " 127.0.0.1", " -50", " 02:00:00:00:00:01"), shown);
    }

    @Test
    public void controlScanLogsAndExits() {
        shadowOf(wifi).setScanResults(air(1));
        start();
        // The scan is started by a tap rather than an extra; expectExit drains the looper to reach
        // the exit.
        expectExit(() -> tap(R.id.scan));
        assertTrue(log("Wifi_ScanResults").contains("size = 1"));
    }

    @Test
    public void menuCommandsShowsTheAdbCommands() {
        start();
        menu(R.id.commands);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read through the support library's alertTitle ID, which is where the
        // AlertDialog's title view lives.
        assertEquals("ADB Commands", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("-e wifi scan"));
    }

    @Test
    public void menuShareOffersTheStoreLink() {
        start();
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share link:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("WiFi Manager", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Install Application:  https://play.google.com/store/apps/details?id=com.prirara.talh.wifimanager",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
