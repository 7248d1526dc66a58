/*
 * Runs MainActivity under Robolectric as a scripted session and prints what a user would see. main
 * passes the arguments through the "start.steps" system property into the single test, run. That
 * test seeds the shadow WifiManager from a device file, launches the activity, then applies the
 * steps in order. After each step it drains the main looper and prints any new dialog, every
 * started intent and the ADB tab text. At the end it prints the Wi-Fi state, the saved networks
 * and the connection. MainActivityTest reuses answer to reply to permission requests.
 */
package com.prirara.talh.wifimanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app on Robolectric, a step an argument, as a user with adb and the screen would.
 * Steps: "-e KEY VALUE ..." (am start with these extras), "tap ID", "type ID TEXT", "menu ID",
 * "tab ADB|CONTROL", "png FILE". "--device FILE" first replaces stubs/wifi.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore.runClasses takes only classes, so the step list travels to the test in a
        // system property, one step per line.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // The process exit code is 1 if the test failed at any point, including an exception
        // thrown by a step.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Stays null until the first step; the first step always launches, so later steps can rely on
     * it.
     */
    MainActivity activity;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // With no arguments, join gives "" and split gives one empty step, so the run only
        // launches the activity with no extras and prints the summary.
        List<String> steps = new ArrayList<>(List.of(System.getProperty("start.steps").split("\n")));
        String device = "stubs/wifi.txt";
        // "--device PATH" is recognised only as the first two arguments, and both are removed
        // before stepping.
        if (steps.get(0).equals("--device")) {
            steps.remove(0);
            device = steps.remove(0);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        loadDevice(wifi, device);
        Dialog shown = null;
        for (String step : steps) {
            System.out.println("> " + step);
            // The limit of 3 keeps the rest of a "type ID TEXT" step, spaces included, in
            // words[2].
            String[] words = step.trim().split("\\s+", 3);
            // Every "-e" step builds a fresh activity and replaces the previous one in this field.
            if (words[0].equals("-e") || activity == null) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                String[] extras = step.trim().split("\\s+");
                // Pairs are read at indexes 1,2 then 4,5, skipping each "-e" between them: "-e
                // wifi connect -e ssid Cafe" gives wifi=connect and ssid=Cafe.
                for (int i = 1; extras[0].equals("-e") && i + 1 < extras.length; i += 3) {
                    intent.putExtra(extras[i], extras[i + 1]);
                }
                activity = launch(intent);
            }
            // IDs are looked up by resource name in the app package; getIdentifier returns 0 for
            // an unknown name.
            int id = words[0].matches("tap|type|menu") ? activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()) : 0;
            if (words[0].equals("tap")) {
                activity.findViewById(id).performClick();
            } else if (words[0].equals("type")) {
                ((TextView) activity.findViewById(id)).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("menu")) {
                activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
            } else if (words[0].equals("tab")) {
                ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(words[1].equals("CONTROL") ? 1 : 0);
            } else if (words[0].equals("png")) {
                View root = activity.getWindow().getDecorView();
                // The bitmap takes the laid-out size of the decor view; the NATIVE graphics mode
                // on the class is what makes draw produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(words[1]));
            }
            // Running posted tasks first makes dialogs and started activities caused by the step
            // visible to the checks below.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // shown remembers the last printed dialog, so a dialog that stays the latest across
            // steps is printed only once.
            if (dialog != null && dialog != shown) {
                shown = dialog;
                System.out.println("dialog: " + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText()
                        + "\n" + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            // Drains every intent the step started. describe prints nested intents, such as a
            // chooser's target, indented under their parent.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started:" + describe(started, " "));
            }
            TextView command = activity.findViewById(R.id.command);
            // Prints an empty value when no view with the command ID is found.
            System.out.println("ADB tab: " + (command == null ? "" : command.getText()));
        }
        System.out.println("WiFi " + (wifi.isWifiEnabled() ? "on" : "off"));
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            System.out.println("saved " + config.networkId + " " + config.SSID + " " + config.getIpConfiguration().toString().replace("\n", " "));
        }
        System.out.println("connected " + wifi.getConnectionInfo());
    }

    // starts MainActivity as am start does, and answers each permission request as a user tapping Allow
    static MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume, so any permission requests it
        // makes are already queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult request;
        // peek leaves the request queued for answer to take. The loop ends when the next
        // started-for-result intent is not a permission request.
        while ((request = shadowOf(activity).peekNextStartedActivityForResult()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            answer(activity, true);
        }
        return activity;
    }

    // answers the pending permission request as a user tapping Allow or Deny would, and returns what it asked for
    static String[] answer(MainActivity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Also takes the request off the plain started-activity queue, so the started-intent
        // printout after a step does not list it.
        shadowOf(activity).getNextStartedActivity();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println((allow ? "allowed: " : "denied: ") + String.join(" ", names));
        if (allow) {
            // The grant is recorded before the result is delivered, so permission checks made in
            // the callback already see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The results array holds one entry for the request, matching the one-name requests the
        // tests assert.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        return names;
    }

    /**
     * Produces " action=A" followed by one line per extra. An Intent-valued extra is described
     * recursively with two more spaces of indent.
     */
    static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(" action=" + intent.getAction());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text.append("\n").append(indent).append(key).append(" = ")
                    .append(value instanceof Intent ? describe((Intent) value, indent + "  ") : value);
        }
        return text.toString();
    }

    /**
     * Reads lines of the form "wifi on|off", "air SSID BSSID CAPS LEVEL FREQ", "saved SSID" and
     * "connected SSID BSSID IP SPEED RSSI FREQ MAC", and ignores any other first word. A
     * "connected" line takes its network id only from "saved" lines that come before it. Scan
     * results are set once, after the whole file is read.
     */
    static void loadDevice(WifiManager wifi, String path) throws Exception {
        List<ScanResult> air = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("wifi")) {
                wifi.setWifiEnabled(w[1].equals("on"));
            } else if (w[0].equals("air")) {
                ScanResult result = new ScanResult();
                result.setWifiSsid(WifiSsid.fromUtf8Text(w[1]));
                result.BSSID = w[2];
                result.capabilities = w[3];
                result.level = Integer.parseInt(w[4]);
                result.frequency = Integer.parseInt(w[5]);
                air.add(result);
            } else if (w[0].equals("saved")) {
                WifiConfiguration config = new WifiConfiguration();
                // Saved SSIDs are kept in quotes, and the lookup below compares against the same
                // quoted form.
                config.SSID = "\"" + w[1] + "\"";
                wifi.addNetwork(config);
            } else if (w[0].equals("connected")) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                ShadowWifiInfo shadow = shadowOf(info);
                shadow.setSSID(w[1]);
                shadow.setBSSID(w[2]);
                shadow.setInetAddress(InetAddress.getByName(w[3]));
                shadow.setLinkSpeed(Integer.parseInt(w[4]));
                shadow.setRssi(Integer.parseInt(w[5]));
                shadow.setFrequency(Integer.parseInt(w[6]));
                shadow.setMacAddress(w[7]);
                shadow.setSupplicantState(SupplicantState.COMPLETED);
                // With several saved entries of the same SSID, the last one's id wins.
                for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                    if (config.SSID.equals("\"" + w[1] + "\"")) {
                        shadow.setNetworkId(config.networkId);
                    }
                }
                shadowOf(wifi).setConnectionInfo(info);
            }
        }
        shadowOf(wifi).setScanResults(air);
    }
}
