/*
 * Represents one network entry, an IPv4 or IPv6 address with an optional netmask, stored as
 * HierarchicalId values with one component per field. IPv4 uses four octets and IPv6 uses eight
 * 16-bit groups. Static helpers parse address text into those fields, expanding IPv6 zero
 * suppression and stripping zone ids, and check whether text or a netmask is valid. The match
 * method takes an incoming InetAddress's text form, parses it with the same splitters and compares
 * it field by field with the stored address under the netmask. Text output and InetAddress
 * conversion rebuild dotted or colon-separated strings from the stored fields.
 */
package arc.network;

import arc.dtype.HierarchicalId;
import arc.utils.BitUtil;
import arc.utils.StringUtil;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class NetworkAddress {

    public enum Version {
        IP_V4,
        IP_V6;

        /**
         * Maps the numbers 4 and 6 to versions; any other number gives null.
         */
        public static Version version(int version) {
            switch (version) {
            case 4: return IP_V4;
            case 6: return IP_V6;
            default: return null;
            }
        }

        /**
         * The inverse of version(int).
         */
        public int number() {
            switch(this) {
            case IP_V4: return 4;
            case IP_V6: return 6;
            default: return 0;
            }
        }
    }

    private String _description;
    /**
     * Holds four components for IPv4 and eight for IPv6, in the layout parseToId produces.
     */
    private HierarchicalId _networkAddress;
    /**
     * For IPv6 this may be null, in which case match requires the exact address.
     */
    private HierarchicalId _netmask;
    private Version _version;

    public NetworkAddress(HierarchicalId networkAddress, HierarchicalId netmask, Version version) {
        _networkAddress = networkAddress;
        _netmask = netmask;
        _version = version;
    }

    public Version version() {
        return _version;
    }

    public String description() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    /**
     * The copy holds the same HierarchicalId objects as this entry.
     */
    public NetworkAddress duplicate() {
        NetworkAddress cp = new NetworkAddress(_networkAddress, _netmask, _version);
        cp.setDescription(_description);
        return cp;
    }

    public static boolean isValidNetmask(InetAddress netmask) {
        String[] buffer = netmask.getHostAddress().split("\\.");
        short[] octet = new short[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            octet[i] = Short.parseShort(buffer[i]);
        }
        boolean foundZero = false;
        for (int i = 0; i < octet.length; i++) {
            if (octet[i] == 0) {
                foundZero = true;
            } else {
                if (foundZero) {
                    return false;
                } else {
                    if (octet[i] != 255) {
                        foundZero = true;
                    }
                    switch (octet[i]) {
                    case 255:
                    case 254:
                    case 252:
                    case 248:
                    case 240:
                    case 224:
                    case 192:
                    case 128: break;
                    default: return false;
                    }
                }
            }
        }
        return true;
    }

    public HierarchicalId networkAddress() {
        return _networkAddress;
    }

    /**
     * Returns null when the version is neither IPv4 nor IPv6.
     */
    public String networkAddressAsString() {
        if (_version == Version.IP_V4) {
            return convertToIpv4String(_networkAddress);
        } else if (_version == Version.IP_V6) {
            return convertToIpv6String(_networkAddress);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the address text from the stored fields and parses it with InetAddress.getByName.
     */
    public InetAddress inetAddress() throws Throwable {
        return convertToAddress(_networkAddress);
    }

    public HierarchicalId netmask() {
        return _netmask;
    }

    public String netmaskAsString() {
    	if (_netmask == null) {
    		return null;
    	}
        return _netmask.toString();
    }

    private static String convertToIpv4String(HierarchicalId hid) {
        return hid.toString();
    }

    /**
     * Joins the groups as lowercase hex with no leading zeros and no zero suppression. For
     * example, the fields 0xfe80, six zeros and 1 give fe80:0:0:0:0:0:0:1. A depth of zero gives
     * null.
     */
    private static String convertToIpv6String(HierarchicalId hid) {
        String s = null;
        for (int i = 0; i < hid.depth(); i++) {
            if (s == null) {
                s = Long.toHexString(hid.get(i));
            } else {
                s = s + ":" + Long.toHexString(hid.get(i));
            }
        }
        return s;
    }

    private String convertToString() {
        if (_version.equals(Version.IP_V4)) {
            return convertToIpv4String(_networkAddress);
        } else if (_version.equals(Version.IP_V6)) {
            return convertToIpv6String(_networkAddress);
        } else {
            return null;
        }
    }

    /**
     * Builds the text from this entry's stored address via convertToString.
     */
    public InetAddress convertToAddress(HierarchicalId hid) throws Throwable {
        return InetAddress.getByName(convertToString());
    }

    public static Version version(String ip) {
        if ((ip.indexOf('.') != -1)) {
            return Version.IP_V4;
        } else if ((ip.indexOf(':') != -1)) {
            return Version.IP_V6;
        } else {
            return null;
        }
    }

    /**
     * Reads four dot-separated decimal fields. Fewer tokens throw NoSuchElementException,
     * non-numeric fields throw NumberFormatException, and values outside 0 to 255 throw
     * AssertionError.
     */
    private static int[] splitIPv4(String ip) {
        if (ip.indexOf('.') == -1) {
            return null;
        }
        int result[] = new int[4];
        StringTokenizer st = new StringTokenizer(ip, ".");
        for (int i = 0; i < 4; i++) {
            result[i] = Integer.parseInt(st.nextToken());
            if (result[i] < 0) {
                throw new AssertionError("IPv4 address field must be >= 0. Found: " + result[i]);
            }
            if (result[i] > 255) {
                throw new AssertionError("IPv4 address field must be <= 255. Found: " + result[i]);
            }
        }
        return result;
    }

    /**
     * Returns the eight 16-bit groups of colon-form text after trimming whitespace, and refuses
     * text with more than seven colons.
     */
    private static int[] splitIPv6(String ip) {
        if (ip.indexOf(':') == -1) {
            return null;
        }
        ip = ip.trim();
        int nbc = StringUtil.count(ip, ':');
        if (nbc > 7) {
            throw new AssertionError("Malformed IPv6 address: " + ip);
        }
        // Expand the "::" zero suppression into explicit zero fields.
        int idx = ip.indexOf("::");
        // Example: fe80::1 has two colons, so nbc becomes 0. Because idx is above 0, the prefix
        // "fe80:" is followed by 6 zeros and then "1", giving eight fields. For ::1, idx is 0, so
        // 7 zeros come before "1".
        if (idx != -1) {
            nbc -= 2;
            String ipp = null;
            int nbz;
            if (idx > 0) {
                ipp = ip.substring(0, idx) + ':';
                nbz = 6 - nbc;
            } else {
                nbz = 7 - nbc;
            }
            // A trailing pair ("fe80::", "::") has no field after it, so it stands for one more zero.
            if (idx + 2 == ip.length() || ip.charAt(idx + 2) == '%') {
                nbz++;
            }
            for (int i = 0; i < nbz; i++) {
                if (ipp == null) {
                    ipp = "0:";
                } else {
                    ipp = ipp + "0:";
                }
            }
            ipp = ipp + ip.substring(idx + 2);
            // A pair still present after expansion means the text held two of them.
            if (ipp.contains("::")) {
                throw new AssertionError("IPv6 addresses can only contain one instance of zero suppression colon pair. Found: " + ip);
            }
            ip = ipp;
        }
        // Strip any zone/scope id.
        idx = ip.indexOf('%');
        if (idx != -1) {
            ip = ip.substring(0, idx);
        }
        int result[] = new int[8];
        StringTokenizer st = new StringTokenizer(ip, ":");
        String tok;
        // The tokenizer skips empty tokens, so fewer than eight groups throw
        // NoSuchElementException. Because groups are read as hex, a group above ffff trips the
        // range check.
        for (int i = 0; i < 8; i++) {
            tok = st.nextToken();
            result[i] = Integer.parseInt(tok, 16);
            if (result[i] < 0) {
                throw new AssertionError("IPv6 address field must be >= 0. Found: " + tok);
            }
            if (result[i] > 65535) {
                throw new AssertionError("IPv6 address field must be <= 65535. Found: " + tok);
            }
        }
        return result;
    }

    /**
     * Text with neither a dot nor a colon gives false. Otherwise the splitters parse the text, and
     * any exception they throw reaches the caller.
     */
    public static boolean isValid(String ip) {
        Version v = version(ip);
        if (v == null) {
            return false;
        }
        int[] ids;
        switch (v) {
        case IP_V4:
            ids = NetworkAddress.splitIPv4(ip);
            if (ids == null) {
                return false;
            }
            if (ids.length != 4) {
                return false;
            }
            break;
        case IP_V6:
            ids = NetworkAddress.splitIPv6(ip);
            if (ids == null) {
                return false;
            }
            if (ids.length != 8) {
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }

    public static HierarchicalId parseToId(String ip) {
        Version v = version(ip);
        return parseToId(ip, v);
    }

    /**
     * Each parsed field becomes one long component. Null is returned only when the chosen splitter
     * finds no separator of its kind.
     */
    public static HierarchicalId parseToId(String ip, Version v) {
        int[] ids = null;
        switch (v) {
        case IP_V4:
            ids = splitIPv4(ip);
            break;
        case IP_V6:
            ids = splitIPv6(ip);
            break;
        default:
            break;
        }
        if (ids == null) {
            return null;
        }
        long[] hid = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            hid[i] = ids[i];
        }
        return new HierarchicalId(hid);
    }

    /**
     * Narrows each component to int; fields built by parseToId are at most 65535, so they fit.
     */
    private static int[] convertHierarchicalIdToIntArr(HierarchicalId id) {
        if (id == null) {
            return null;
        }
        long[] idArr = id.toArray();
        int[] arr = new int[idArr.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (int)idArr[i];
        }
        return arr;
    }

    /**
     * Parses the host's text address with the same splitters and compares it with the stored
     * fields; an address of the other version never matches.
     */
    public boolean match(InetAddress hostAddress) {
        String ha = hostAddress.getHostAddress();
        Version v = version(ha);
        if (!v.equals(_version)) {
            return false;
        }
        int[] netAddr = convertHierarchicalIdToIntArr(_networkAddress);
        boolean isSet;
        int[] netmask, hostIP;
        int nm, ba, b, bit;
        switch (v) {
        case IP_V4:
            netmask = convertHierarchicalIdToIntArr(_netmask);
            hostIP = splitIPv4(ha);
            for(int i = 0; i < 4; i++) {
                nm = netmask[i];
                // A zero mask octet ends the check with success, because in a netmask accepted by
                // isValidNetmask every later octet is also zero. A 255 octet requires exact
                // equality.
                if (nm == 0) {
                    return true;
                }
                if (nm == 0xFF) {
                    if ((hostIP[i] & nm) != netAddr[i]) {
                        return false;
                    }
                } else {
                    // The network and broadcast addresses of the subnet are not accepted (this
                    // test holds only when the partially masked octet is the last one).
                    if (i == 3 && hostIP[i] == netAddr[i]) {
                        return false;
                    }
                    // ba is the last value of the block in this octet. For network octet 128 and
                    // mask 192, ba = 128 + 63 = 191, so as a last octet .128 and .191 are refused
                    // while .129 to .190 go on to the bit test.
                    ba = netAddr[i];
                    ba += 0xFF - nm;
                    if (i == 3 && hostIP[i] == ba) {
                        return false;
                    } else {
                        // Compare the bits covered by the mask, from the most significant one.
                        b = 0;
                        bit = 0b10000000;
                        // Walks bit positions from 0x80 downward while the mask bit is set, and
                        // the first position where host and network differ rejects the host.
                        while ((b < 8) && !BitUtil.isNotSet(nm, bit)) {
                            isSet = BitUtil.isSet(hostIP[i], bit);
                            if (BitUtil.isSet(netAddr[i], bit) != isSet) {
                                return false;
                            }
                            b += 1;
                            bit = bit >> 1;
                        }
                    }
                }
            }
            break;
        // IPv6 entries compare the fields under the netmask; without one only the exact address
        // matches.
        case IP_V6:
            hostIP = splitIPv6(ha);
            netmask = convertHierarchicalIdToIntArr(_netmask);
            for(int i = 0; i < 8; i++) {
                nm = (netmask == null) ? 0xFFFF : netmask[i];
                // Both sides are masked, so bits of the stored address outside the mask do not
                // matter, and a mask group of 0 ignores that group entirely.
                if ((hostIP[i] & nm) != (netAddr[i] & nm)) {
                    return false;
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * IPv4 shows the address followed by its netmask in parentheses, while IPv6 shows only the
     * address with its dots turned into colons.
     */
    public String toString() {
        if (_version.equals(Version.IP_V4)) {
            return String.format("%s (%s)", _networkAddress, _netmask);
        } else {
            return String.format("%s", _networkAddress).replace('.', ':');
        }
    }

}
