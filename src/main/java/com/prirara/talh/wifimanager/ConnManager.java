/*
 * Two independent helpers for a Wi-Fi configuration. The first finds the saved configuration whose
 * network id matches the current connection and returns a parcel-made duplicate of it. The second
 * writes a DHCP or static IP assignment into a configuration by reflection, building a static
 * address, gateway and DNS list only for the exact type "static".
 */
package com.prirara.talh.wifimanager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class ConnManager {

    // the saved configuration of the network the device is connected to, or null
    public static WifiConfiguration getCurrentWiFiConfiguration(WifiManager wfm, Context context)
    {
        // When there is no connection this id will normally match no saved entry, so the method
        // falls through to null.
        int netId = wfm.getConnectionInfo().getNetworkId();
        List<WifiConfiguration> configs = wfm.getConfiguredNetworks();
        // A null list is treated like an empty one: the method returns null.
        if (configs != null)
        {
            for (WifiConfiguration config : configs)
            {
                if (config.networkId == netId)
                {
                    // a copy, as the system hands it, so that the saved network stays as it is
                    Parcel parcel = Parcel.obtain();
                    config.writeToParcel(parcel, 0);
                    // The parcel must be rewound before reading, or createFromParcel would start
                    // after the written data.
                    parcel.setDataPosition(0);
                    WifiConfiguration copy = WifiConfiguration.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    return copy;
                }
            }
        }
        return null;
    }

    // ipType "static" or "dhcp"; IpConfiguration is hidden from the SDK, so it is reached by reflection
    public static void setIpConfiguration(WifiManager wfm, WifiConfiguration config, String ipType,
                                          InetAddress address, int prefixLength, InetAddress gateway,
                                          InetAddress[] dnsServers) throws Exception
    {
        // An ipType with no matching enum constant (for example "dhcpx" becomes "DHCPX") makes
        // getField throw NoSuchFieldException, which the caller receives.
        Object ipConfig = config.getClass().getMethod("getIpConfiguration").invoke(config);
        Class<?> assignment = Class.forName("android.net.IpConfiguration$IpAssignment");
        ipConfig.getClass().getMethod("setIpAssignment", assignment)
                .invoke(ipConfig, assignment.getField(ipType.toUpperCase()).get(null));
        Class<?> staticClass = Class.forName("android.net.StaticIpConfiguration");
        Object staticConfig = null;
        if (ipType.equals("static"))
        {
            staticConfig = staticClass.newInstance();
            staticClass.getField("ipAddress").set(staticConfig, Class.forName("android.net.LinkAddress")
                    .getConstructor(InetAddress.class, int.class).newInstance(address, prefixLength));
            staticClass.getField("gateway").set(staticConfig, gateway);
            ((List<InetAddress>) staticClass.getField("dnsServers").get(staticConfig)).addAll(Arrays.asList(dnsServers));
        }
        // For any type other than "static" this passes null, which replaces any static settings
        // the configuration already had.
        ipConfig.getClass().getMethod("setStaticIpConfiguration", staticClass).invoke(ipConfig, staticConfig);
        config.getClass().getMethod("setIpConfiguration", ipConfig.getClass()).invoke(config, ipConfig);
    }
}
