/*
 * Decides whether a connection passes a restriction, given its origin address, its protocol and
 * whether it is encrypted, and writes a restriction out as XML. A restriction holds an optional
 * protocol name, a collection of NetworkAddress entries and a flag that demands encryption. The
 * instance matches method checks the flag first and then tries each entry's match in turn. The
 * static list form picks the first restriction whose protocol equals the requested one, ignoring
 * case. Failing that, it uses one with no protocol, and it lets the connection pass when no
 * restriction applies.
 */
package arc.network;

import arc.utils.CollectionUtil;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;
import arc.xml.XmlWriter;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NetworkAccessRestriction {

    private String _protocol;
    private String _description;
    /**
     * Null or empty means no address limit, so matches accepts any origin as long as the
     * encryption rule holds.
     */
    private Collection<NetworkAddress> _networkAddresses;
    /**
     * When true, only connections reported as encrypted can match.
     */
    private boolean _ipEncrypted;

    /**
     * Protocol and description stay null, so in the list form this restriction serves as the
     * protocol-less fallback, and it accepts any origin whether or not the connection is
     * encrypted.
     */
    public NetworkAccessRestriction() {
        _networkAddresses = null;
        _ipEncrypted = false;
    }

    public NetworkAccessRestriction(String protocol, Collection<NetworkAddress> networkAddresses, boolean encrypted) {
        _protocol = protocol;
        _networkAddresses = networkAddresses;
        _ipEncrypted = encrypted;
    }

    public String protocol() {
        return _protocol;
    }

    public Collection<NetworkAddress> networkAddresses() {
        return _networkAddresses;
    }

    public boolean encryptedNetwork() {
        return _ipEncrypted;
    }

    public String description() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    /**
     * The result is true when the encryption requirement is met and either no addresses are listed
     * or some entry's match accepts origin. The loop stops at the first entry that accepts.
     */
    public boolean matches(InetAddress origin, boolean encrypted) {
        if (_ipEncrypted && !encrypted) {
            return false;
        }
        if (CollectionUtil.isEmpty(_networkAddresses)) {
            return true;
        }
        for (NetworkAddress netAddr : _networkAddresses) {
            if (netAddr.match(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the protocol, the description, the encryption flag and each address's network
     * address and netmask, pairwise in iteration order, so the same addresses in another order are
     * unequal.
     */
    public boolean equals(Object o) {
        NetworkAccessRestriction or = (NetworkAccessRestriction)o;
        if (!StringUtil.equals(protocol(), or.protocol())) {
            return false;
        }
        if (!ObjectUtil.equals(description(), or.description())) {
            return false;
        }
        if (encryptedNetwork() != or.encryptedNetwork()) {
            return false;
        }
        // Two null collections count as equal, but an empty collection and null do not.
        Collection<NetworkAddress> ma = networkAddresses();
        Collection<NetworkAddress> mb = or.networkAddresses();
        if (ma == null) {
            if (mb != null) {
                return false;
            }
        } else {
            if (mb == null) {
                return false;
            }
            if (ma.size() != mb.size()) {
                return false;
            }
            Iterator<NetworkAddress> ita = ma.iterator();
            Iterator<NetworkAddress> itb = mb.iterator();
            NetworkAddress a;
            NetworkAddress b;
            while (ita.hasNext()) {
                a = ita.next();
                b = itb.next();
                // Entries are compared by address and netmask only, so entries that differ only in
                // their description still count as equal.
                if (!a.networkAddress().equals(b.networkAddress())) {
                    return false;
                }
                if (!ObjectUtil.equals(a.netmask(), b.netmask())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null restriction imposes nothing and always passes.
     */
    public static boolean matches(NetworkAccessRestriction r, InetAddress origin, boolean encrypted) {
        if (r == null) {
            return true;
        }
        return r.matches(origin, encrypted);
    }

    /**
     * A null list passes. Example: for protocol "HTTP" and restrictions with protocols "http" and
     * null, the "http" one is chosen and only its result counts, even if the protocol-less one
     * would accept the origin.
     */
    public static boolean matches(List<NetworkAccessRestriction> rs, String protocol, InetAddress origin, boolean encrypted) {
        if (rs == null) {
            return true;
        }
        for (NetworkAccessRestriction r : rs) {
            if (StringUtil.equalsIgnoreCase(protocol, r.protocol())) {
                return matches(r, origin, encrypted);
            }
        }
        // When no restriction names the requested protocol, an empty or null request passes
        // without trying the fallback below.
        if (StringUtil.isEmptyOrNull(protocol)) {
            return true;
        }
        // Fall back to a restriction that applies to any protocol.
        for (NetworkAccessRestriction r : rs) {
            if (StringUtil.isEmptyOrNull(r.protocol())) {
                return matches(r, origin, encrypted);
            }
        }
        // With neither a named nor a protocol-less restriction, nothing applies, so access is
        // allowed.
        return true;
    }

    /**
     * Writes nothing for null. Otherwise it emits a restrict element and adds a nested network
     * element only when encryption is required or an address collection exists, even an empty one.
     * That network element lists each address and ends with the encrypted flag.
     */
    public static void describe(NetworkAccessRestriction ar, XmlWriter w) throws Throwable {
        if (ar == null) {
            return;
        }
        w.push("restrict", new String[] { "protocol", ar.protocol(), "description", ar.description() });
        if (ar.encryptedNetwork() || ar.networkAddresses() != null) {
            w.push("network");
            Collection<NetworkAddress> networkAddresses = ar.networkAddresses();
            if (networkAddresses != null) {
                Iterator<NetworkAddress> it = networkAddresses.iterator();
                NetworkAddress addr;
                while (it.hasNext()) {
                    addr = it.next();
                    switch (addr.version()) {
                    case IP_V4:
                        // IPv4 entries carry their netmask as a mask attribute, so an IPv4 entry
                        // needs a non-null netmask here.
                        w.add("address", new String[] { "description", addr.description(), "mask", addr.netmask().toString()}, addr.networkAddressAsString());
                        break;
                    case IP_V6:
                        // IPv6 entries are written without their netmask.
                        w.add("address", new String[] { "description", addr.description() }, addr.networkAddressAsString());
                        break;
                    }
                }
            }
            w.add("encrypted", ar.encryptedNetwork());
            w.pop();
        }
        w.pop();
    }

}
