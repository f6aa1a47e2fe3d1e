/*
 * Resolves host names for OkHttp through the platform resolver, placing IPv4 addresses ahead of
 * IPv6 ones. A null-pointer failure from the system lookup is turned into the UnknownHostException
 * that OkHttp handles.
 */
package com.jalvifen.zenvafen3.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * \brief There we use getAllByName for get ip.
 */

public class SystemDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null host is rejected the same way as a host that cannot be resolved.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            try {
                List<InetAddress> addresses = new ArrayList<InetAddress>();
                InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
                int count = allAddresses.length;

                for (int i = 0; i < count; ++i) {
                    InetAddress address = allAddresses[i];
                    if (address instanceof Inet4Address) {
                        // Inserting each IPv4 address at the head also reverses the IPv4 addresses
                        // among themselves: [v4a, v6a, v4b] becomes [v4b, v4a, v6a], while IPv6
                        // addresses keep their order.
                        addresses.add(0, address);
                    } else {
                        addresses.add(address);
                    }
                }

                return addresses;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }
}
