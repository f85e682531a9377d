package com.taldeno.gameday.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress

// The phone's LAN address, read fresh on each call
object LanAddress {
    /**
     * The phone's LAN IPv4 on a Wi-Fi or Ethernet network outside a VPN, or null when none is up right now
     * @param [context] the Android context
     * @return Inet4Address or null
     */
    fun find(context: Context): Inet4Address? = runCatching {
        // The return leaves find itself with null when the service is missing; any exception
        // thrown inside is also turned into null by runCatching.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        (listOfNotNull(cm.activeNetwork) + cm.allNetworks)
            .distinct()
            .firstNotNullOfOrNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
                // A VPN network is skipped even if it also reports Wi-Fi or Ethernet transport.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    (
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        )
                ) {
                    return@firstNotNullOfOrNull null
                }
                // The active network is tried first; distinct drops its repeat in allNetworks, and
                // the first network yielding a site-local IPv4 wins.
                pick(cm.getLinkProperties(network)?.linkAddresses.orEmpty().map { it.address })
            }
    }.getOrNull()

    /**
     * Of a link's local addresses, the first site-local IPv4; link-local and IPv6 addresses are skipped
     * @param [addresses] the addresses on the chosen link
     * @return Inet4Address or null
     */
    fun pick(addresses: List<InetAddress>): Inet4Address? =
        addresses.filterIsInstance<Inet4Address>().firstOrNull { it.isSiteLocalAddress }
}
