/*
 * Maps Android network capabilities to a list of transport labels, for a given network or the
 * active one. A network without capabilities, or without the internet capability, yields only
 * none. Otherwise each matching transport is added in a fixed order, so one network can give
 * several labels, e.g. wifi then vpn.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkTransports {

    public final ConnectivityManager connectivityManager;

    public NetworkTransports(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public List<String> transportsFor(Network network) {
        // ConnectivityManager returns null capabilities for a null or unknown network, e.g. when
        // getActiveNetwork finds no default network.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return transportsOf(capabilities);
    }

    public List<String> transportsOf(NetworkCapabilities capabilities) {
        List<String> transports = new ArrayList<>();
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            transports.add("none");
            return transports;
        }
        // Wi-Fi Aware is reported under the same wifi label.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            transports.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("ethernet");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("vpn");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("mobile");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.add("bluetooth");
        // TRANSPORT_SATELLITE is queried only on API 35 and above.
        if (Build.VERSION.SDK_INT >= 35 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
            transports.add("satellite");
        }
        // An internet-capable network with none of the listed transports, e.g. USB only, is
        // labelled other.
        if (transports.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            transports.add("other");
        }
        if (transports.isEmpty()) {
            transports.add("none");
        }
        return transports;
    }

    public List<String> currentTransports() {
        return transportsFor(connectivityManager.getActiveNetwork());
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }
}
