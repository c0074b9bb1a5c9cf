/*
 * Derives a 32-character hexadecimal machine identifier for license binding, preferring an ID from
 * the native bridge and otherwise probing OS-specific hardware identifiers. Each platform probe
 * returns the literal "unknown" on any failure, and the generators combine whatever probes
 * succeeded into SHA-256 input joined with "|". When no hardware ID is found, a MAC-plus-hostname
 * hash (legacy v2) is used. getLicensingId layers the normalized user name on top, so two accounts
 * on one machine get different licensing IDs. All paths end in hash or fallbackId, so every
 * returned value is 32 characters long.
 */
package com.mivatix.edt.rsv.license;

import com.mivatix.edt.rsv.protection.NativeBridge;
import com.mivatix.edt.rsv.protection.NativeLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Machine identifier generator for license binding.
 */
public final class MachineIdGenerator {

    private MachineIdGenerator() {}

    /**
     * Hardware-bound machine ID: the native ID when available and well-formed,
     * otherwise {@link #generate()}.
     */
    public static String getStableMachineId() {
        // The native ID is tried only when the library is loaded, and any Throwable, including
        // linkage errors, falls through to the pure-Java generation.
        if (NativeLoader.isLoaded()) {
            try {
                String nativeId = NativeBridge.nativeGetMachineId();
                // Requiring exactly 32 characters matches the length hash and fallbackId produce,
                // so native and Java IDs share one format.
                if (nativeId != null && nativeId.length() == 32) {
                    return nativeId;
                }
            } catch (Throwable ignored) {
            }
        }
        return generate();
    }

    /**
     * Licensing ID: stable machine ID combined with the normalized user name.
     * Falls back to the plain machine ID when no user name is present.
     */
    public static String getLicensingId() {
        String baseId = getStableMachineId();
        String u = normalizedUsername();
        if (u.isEmpty()) {
            return baseId;
        }
        // The base ID is hashed again with the user name, e.g. "<id>|alice", so the result is
        // still 32 hex characters.
        return hash(baseId + "|" + u);
    }

    /**
     * Lowercases, trims and keeps only the part after the last backslash, so " CORP\Alice "
     * becomes "alice".
     */
    private static String normalizedUsername() {
        String u = System.getProperty("user.name", "");
        if (u == null) {
            return "";
        }
        u = u.trim().toLowerCase();
        // Strip a DOMAIN\ prefix
        int slash = u.lastIndexOf('\\');
        if (slash >= 0) {
            u = u.substring(slash + 1);
        }
        return u;
    }

    /**
     * Picks a platform generator by substring of os.name; anything not matched as Windows or Mac
     * is treated as Linux.
     */
    public static String generate() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return generateWindows();
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return generateMac();
        }
        return generateLinux();
    }

    private static String generateWindows() {
        String guid = getWindowsMachineGuid();
        String bios = getWindowsBiosUuid();
        // Precedence is both IDs, then MachineGuid alone, then BIOS UUID alone, then the legacy
        // MAC-and-hostname hash.
        if (!"unknown".equals(guid) && !"unknown".equals(bios)) {
            return hash(guid + "|" + bios);
        }
        if (!"unknown".equals(guid)) {
            return hash(guid);
        }
        if (!"unknown".equals(bios)) {
            return hash(bios);
        }
        return generateLegacyV2();
    }

    private static String generateLinux() {
        String machineId = getLinuxMachineId();
        String biosUuid = getLinuxBiosUuid();
        // Same precedence as on Windows: machine-id with BIOS UUID, then each alone, then legacy
        // v2.
        if (!"unknown".equals(machineId) && !"unknown".equals(biosUuid)) {
            return hash(machineId + "|" + biosUuid);
        }
        if (!"unknown".equals(machineId)) {
            return hash(machineId);
        }
        if (!"unknown".equals(biosUuid)) {
            return hash(biosUuid);
        }
        return generateLegacyV2();
    }

    private static String generateMac() {
        String platformUuid = getMacPlatformUuid();
        if (!"unknown".equals(platformUuid)) {
            return hash(platformUuid);
        }
        return generateLegacyV2();
    }

    /** MAC + hostname only (no username). */
    public static String generateLegacyV2() {
        // If interface enumeration throws, only the hostname is hashed.
        try {
            String mac = getFirstPhysicalMac();
            String hostname = getHostname();
            return hash(mac + "|" + hostname);
        } catch (Exception e) {
            try {
                return hash(getHostname());
            } catch (Exception e2) {
                return fallbackId("legacy-v2");
            }
        }
    }

    /** MAC + hostname + username (v1 layout). */
    public static String generateLegacyV1() {
        // Unlike getLicensingId, this uses the raw user.name without trimming, lowercasing or
        // stripping a domain prefix, so its result differs for names such as "CORP\Alice".
        try {
            String mac = getFirstPhysicalMac();
            String hostname = getHostname();
            String username = System.getProperty("user.name", "unknown");
            return hash(mac + "|" + hostname + "|" + username);
        } catch (Exception e) {
            try {
                String hostname = getHostname();
                String username = System.getProperty("user.name", "unknown");
                return hash(hostname + "|" + username);
            } catch (Exception e2) {
                return fallbackId("legacy-v1");
            }
        }
    }

    private static String getWindowsMachineGuid() {
        try {
            // The reg output line looks like "MachineGuid REG_SZ <value>"; the value is taken as
            // the last whitespace-separated token and must be at least 32 characters.
            String[] cmd = {
                "reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v", "MachineGuid"
            };
            Process proc = Runtime.getRuntime().exec(cmd);
            String output = readProcessOutput(proc);
            for (String line : output.split("\n")) {
                line = line.trim();
                if (line.contains("MachineGuid") && line.contains("REG_SZ")) {
                    String[] parts = line.split("\\s+");
                    String guid = parts[parts.length - 1].trim();
                    if (guid.length() >= 32) {
                        return guid;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    private static String getWindowsBiosUuid() {
        try {
            // The first output line is the "UUID" header and is skipped; the first remaining line
            // of at least 32 characters containing a dash is returned.
            String[] cmd = {"wmic", "csproduct", "get", "uuid"};
            Process proc = Runtime.getRuntime().exec(cmd);
            String output = readProcessOutput(proc);
            for (String line : output.split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.equalsIgnoreCase("uuid")) {
                    continue;
                }
                if (line.length() >= 32 && line.contains("-")) {
                    return line;
                }
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    private static String getLinuxMachineId() {
        try {
            Path p = Paths.get("/etc/machine-id");
            String id = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
            // Only exactly 32 lowercase hexadecimal characters are accepted; anything else yields
            // "unknown".
            if (id.length() == 32 && id.matches("[0-9a-f]+")) {
                return id;
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    private static String getLinuxBiosUuid() {
        try {
            Path p = Paths.get("/sys/class/dmi/id/product_uuid");
            String uuid = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
            // If the sysfs file cannot be read or is too short, the dmidecode command is tried
            // next.
            if (uuid.length() >= 32) {
                return uuid;
            }
        } catch (Exception ignored) {
        }
        try {
            Process proc = Runtime.getRuntime().exec(new String[]{
                "dmidecode", "-s", "system-uuid"});
            String uuid = readProcessOutput(proc).trim();
            if (uuid.length() >= 32 && uuid.contains("-")) {
                return uuid;
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    private static String getMacPlatformUuid() {
        try {
            String[] cmd = {"/bin/sh", "-c",
                "ioreg -rd1 -c IOPlatformExpertDevice | grep IOPlatformUUID"};
            Process proc = Runtime.getRuntime().exec(cmd);
            String output = readProcessOutput(proc);
            // Adding 14, the length of "IOPlatformUUID", starts the search for the opening quote
            // after the key name; the value lies between that quote and the next one.
            int q1 = output.indexOf('"', output.indexOf("IOPlatformUUID") + 14);
            if (q1 < 0) {
                return "unknown";
            }
            int q2 = output.indexOf('"', q1 + 1);
            if (q2 <= q1) {
                return "unknown";
            }
            String uuid = output.substring(q1 + 1, q2).trim();
            if (uuid.length() >= 32) {
                return uuid;
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    /**
     * Reads standard output line by line, re-joining lines with "\n"; standard error is not read.
     */
    private static String readProcessOutput(Process proc) throws Exception {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        // waitFor is called only after the output has been drained, so the method returns once the
        // process has finished.
        proc.waitFor();
        return output.toString();
    }

    private static String hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            // SHA-256 gives 32 bytes, or 64 hex characters; only the first 32 characters (16
            // bytes) are kept.
            return sb.toString().substring(0, 32);
        } catch (Exception e) {
            return fallbackId(input);
        }
    }

    private static String fallbackId(String input) {
        // Formats the unsigned 32-bit hashCode as 24 zero-padded hex digits after an 8-letter
        // prefix, giving 32 characters; a hashCode of -1 yields "fallback" plus 16 zeros plus
        // "ffffffff".
        return String.format("fallback%024x", (long) input.hashCode() & 0xFFFFFFFFL);
    }

    private static String getFirstPhysicalMac() throws Exception {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return "no-mac";
        }
        List<NetworkInterface> candidates = new ArrayList<NetworkInterface>();
        // Loopback, virtual, down and name-matched VPN or hypervisor interfaces are skipped, and
        // so are interfaces without a hardware address; a per-interface exception only skips that
        // interface.
        for (NetworkInterface ni : Collections.list(interfaces)) {
            try {
                if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) {
                    continue;
                }
                if (isLikelyVirtualOrVpn(ni)) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    candidates.add(ni);
                }
            } catch (Exception ignored) {
            }
        }
        if (candidates.isEmpty()) {
            return "no-mac";
        }
        // Stable pick: sort by interface name
        candidates.sort((a, b) -> a.getName().compareTo(b.getName()));
        // With the candidates sorted by name, "eth0" is picked before "wlan0" regardless of
        // enumeration order.
        byte[] mac = candidates.get(0).getHardwareAddress();
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            // Uppercase hex without separators, so a 6-byte address becomes 12 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static boolean isLikelyVirtualOrVpn(NetworkInterface ni) {
        String name = ni.getName().toLowerCase();
        String display = ni.getDisplayName() != null
            ? ni.getDisplayName().toLowerCase() : "";
        // Markers are matched as substrings of the lowercased name or display name, so "utun3" or
        // a display name containing "VMware" is excluded.
        String[] skipMarkers = {
            "tap", "tun", "vpn", "virtual", "vmware", "vbox", "vboxnet",
            "hyper-v", "hyperv", "docker", "veth", "ppp", "utun", "wintun",
            "wireguard", "cisco", "anyconnect", "pulse", "fortinet",
            "checkpoint", "openvpn", "nordvpn", "expressvpn", "softether"
        };
        for (String m : skipMarkers) {
            if (name.contains(m) || display.contains(m)) {
                return true;
            }
        }
        return false;
    }

    private static String getHostname() {
        try {
            // Resolution errors are caught here, so callers always get a string, "unknown-host" on
            // failure.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown-host";
        }
    }
}
