/*
 * Talks to a license server over HTTP(S) to activate a license, request a trial and check a
 * license, with Gson mapping JSON onto the nested request and response classes. Each call first
 * goes to a primary URL from NativeBridge. If that throws an IOException, it tries up to two
 * fallback URLs from the same source and returns the first body received; otherwise it rethrows
 * the primary error. The URLs and the TLS socket factory are looked up lazily and cached in static
 * volatile fields shared by all threads. signTrialRequest fills the native signature fields of a
 * TrialRequest, which requestTrial then posts as they stand.
 */
package com.mivatix.edt.rsv.license;

import com.google.gson.Gson;
import com.mivatix.edt.rsv.Edition;
import com.mivatix.edt.rsv.protection.NativeBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class LicenseWebhookClient {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * POSTs get twice the GET read time. One call makes up to three attempts, each bounded by 10 s
     * to connect and by the read timeout per blocking read.
     */
    private static final int POST_READ_TIMEOUT_MS = 30000;

    /**
     * Gson instances are thread-safe, so this one serves all calls.
     */
    private static final Gson GSON = new Gson();

    /**
     * Filled on the first successful native lookup. They are volatile so other threads see the
     * written value, and a race can only make two threads both query the native side.
     */
    private static volatile String cachedWebhookUrl;
    private static volatile String cachedProxyWebhookUrl;
    private static volatile String cachedProxy2WebhookUrl;
    
    /**
     * Unlike the proxy lookups, a missing native library or an empty result is an IOException
     * here. Both fallback methods catch it like a failed primary request and move on to the
     * fallbacks.
     */
    private static String webhookUrl() throws IOException {
        String u = cachedWebhookUrl;
        if (u != null) return u;
        try {
            u = NativeBridge.nativeGetWebhookUrl();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            throw new IOException("Native library not loaded — webhook URL unavailable. Убедись, что ProtectionBootstrap.initialize() отработал.", e);
        }
        if (u == null || u.isEmpty()) {
            throw new IOException("Native returned empty webhook URL");
        }
        cachedWebhookUrl = u;
        return u;
    }

    /**
     * Returns null instead of throwing when the library is absent or the result is empty. Null is
     * not cached, so each later call asks the native side again.
     */
    private static String proxyWebhookUrl() {
        String u = cachedProxyWebhookUrl;
        if (u != null) return u;
        try {
            u = NativeBridge.nativeGetProxyWebhookUrl();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            return null;
        }
        if (u == null || u.isEmpty()) {
            return null;
        }
        cachedProxyWebhookUrl = u;
        return u;
    }

    /**
     * Same contract as proxyWebhookUrl, for the second fallback address.
     */
    private static String proxy2WebhookUrl() {
        String u = cachedProxy2WebhookUrl;
        if (u != null) return u;
        try {
            u = NativeBridge.nativeGetProxy2WebhookUrl();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            return null;
        }
        if (u == null || u.isEmpty()) {
            return null;
        }
        cachedProxy2WebhookUrl = u;
        return u;
    }

    /**
     * Holds zero, one or two URLs in order, dropping the second when it equals the first. Neither
     * is compared with the primary URL.
     */
    private static List<String> fallbackUrls() {
        List<String> list = new ArrayList<>(2);
        String p1 = proxyWebhookUrl();
        if (p1 != null) list.add(p1);
        String p2 = proxy2WebhookUrl();
        if (p2 != null && !p2.equals(p1)) list.add(p2);
        return list;
    }

    private LicenseWebhookClient() {}
    
    /**
     * A 4xx reply still reaches Gson here, because readResponse throws only for 5xx or a missing
     * body. An empty body makes Gson return null, which becomes an IOException.
     */
    public static ActivationResponse activate(ActivationRequest req) throws IOException {
        String body = postJsonWithFallback(req);
        ActivationResponse resp = GSON.fromJson(body, ActivationResponse.class);
        if (resp == null) throw new IOException("Сервер вернул пустой ответ");
        return resp;
    }

    /**
     * Expects a native reply of the form hw|weak|sig. For example, abc|1|xyz gives i1 = 3 and i2 =
     * 5, so trialHwId is abc, trialHwWeak is true and signature is xyz. Returns false and leaves
     * req untouched when the library is missing or the reply is empty, malformed, or has an empty
     * hardware id or signature.
     */
    public static boolean signTrialRequest(TrialRequest req) {
        if (req == null) return false;
        // The same timestamp is both signed and stored in signedAt, so it is read only once.
        long signedAt = System.currentTimeMillis();
        String line;
        try {
            // Подпись привязана к machineId, версии плагина и времени запроса.
            line = NativeBridge.nativeSignTrial(
                    req.machineId == null ? "" : req.machineId,
                    req.pluginVersion == null ? "" : req.pluginVersion,
                    signedAt);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            return false;
        }
        if (line == null || line.isEmpty()) return false;
        int i1 = line.indexOf('|');
        int i2 = i1 < 0 ? -1 : line.indexOf('|', i1 + 1);
        // Rejects a reply with no bar or a leading bar (i1 <= 0) and one with a single bar (i2 is
        // -1). Everything after the second bar, further bars included, becomes the signature.
        if (i1 <= 0 || i2 <= i1) return false;
        String hw = line.substring(0, i1);
        String weak = line.substring(i1 + 1, i2);
        String sig = line.substring(i2 + 1);
        if (hw.isEmpty() || sig.isEmpty()) return false;
        req.trialHwId = hw;
        // Only the exact text 1 marks the id as weak; any other middle part, even an empty one,
        // gives false.
        req.trialHwWeak = "1".equals(weak);
        req.signature = sig;
        req.signedAt = signedAt;
        return true;
    }

    /**
     * Does not sign by itself and posts whatever signature fields req holds. Reply handling
     * matches activate.
     */
    public static ActivationResponse requestTrial(TrialRequest req) throws IOException {
        String body = postJsonWithFallback(req);
        ActivationResponse resp = GSON.fromJson(body, ActivationResponse.class);
        if (resp == null) throw new IOException("Сервер вернул пустой ответ");
        return resp;
    }

    /**
     * Builds the GET query appended to each base URL. For machineId a b and licenseKey K1 the
     * query starts ?machineId=a+b&licenseKey=K1. An old id is sent only when it is non-empty and
     * differs from machineId; the second must also differ from the first. The edition is always
     * sent.
     */
    public static CheckResponse checkLicense(String machineId, String licenseKey,
                                             String oldMachineId, String oldMachineId2,
                                             String pluginVersion) throws IOException {
        StringBuilder query = new StringBuilder("?machineId=")
                .append(urlEncode(machineId))
                .append("&licenseKey=")
                .append(urlEncode(licenseKey));
        if (oldMachineId != null && !oldMachineId.isEmpty() && !oldMachineId.equals(machineId)) {
            query.append("&oldMachineId=").append(urlEncode(oldMachineId));
        }
        if (oldMachineId2 != null && !oldMachineId2.isEmpty()
                && !oldMachineId2.equals(machineId) && !oldMachineId2.equals(oldMachineId)) {
            query.append("&oldMachineId2=").append(urlEncode(oldMachineId2));
        }
        if (pluginVersion != null && !pluginVersion.isEmpty()) {
            query.append("&pluginVersion=").append(urlEncode(pluginVersion));
        }
        query.append("&edition=").append(urlEncode(Edition.id()));
        String body = getJsonWithFallback(query.toString());
        CheckResponse resp = GSON.fromJson(body, CheckResponse.class);
        if (resp == null) throw new IOException("Сервер вернул пустой ответ");
        return resp;
    }

    /**
     * Sends only machineId, licenseKey and the edition.
     */
    public static CheckResponse checkLicense(String machineId, String licenseKey) throws IOException {
        return checkLicense(machineId, licenseKey, null, null, null);
    }

    public static CheckResponse checkLicense(String machineId, String licenseKey,
                                             String oldMachineId, String oldMachineId2) throws IOException {
        return checkLicense(machineId, licenseKey, oldMachineId, oldMachineId2, null);
    }
    
    /**
     * Gson omits null fields by default, so unset optional ids are left out of the body. action
     * travels in the body because activation and trial posts go to the same URL.
     */
    public static class ActivationRequest {
        public String action = "activate";
        public String machineId;
        public String oldMachineId;
        public String oldMachineId2;
        public String activationCode;
        public String os;
        public String pluginVersion;
    }

    /**
     * The boxed fields stay null, and so are left out of the JSON, until signTrialRequest
     * succeeds.
     */
    public static class TrialRequest {
        public String action = "trial";
        public String machineId;
        public String oldMachineId;
        public String oldMachineId2;
        public String trialHwId;
        public Boolean trialHwWeak;
        public String os;
        public String pluginVersion;
        public String signature;
        public Long signedAt;
    }
    
    /**
     * Fields absent from the reply keep Java defaults, so success is false and the strings are
     * null.
     */
    public static class ActivationResponse {
        public boolean success;
        public String licenseKey;
        public String expiresAt;
        public String status;
        public String tier;
        public String message;
    }
    
    /**
     * The boxed updateSize stays null when the server sends no size, which tells absence apart
     * from zero.
     */
    public static class CheckResponse {
        public boolean valid;
        public String status;
        public String expiresAt;
        public String tier;
        public String message;
        public String licenseKey;
        public String latestVersion;
        public String updateUrl;
        public String updateUrlBackup;
        public Long updateSize;
        public String updateSha256;
        public String updateSig;
        public String notificationId;
        public String notificationText;
        public String notificationLevel;
        public String notificationUrl;
    }
    
    /**
     * Serializes once and sends the same text to every address. A runtime exception such as a Gson
     * failure is not caught, so it skips the fallbacks. When all addresses fail, the caller sees
     * the primary error, not the last fallback's.
     */
    private static String postJsonWithFallback(Object req) throws IOException {
        String json = GSON.toJson(req);
        try {
            return postJson(webhookUrl(), json);
        } catch (IOException primaryErr) {
            for (String fb : fallbackUrls()) {
                try {
                    return postJson(fb, json);
                } catch (IOException ignored) {}
            }
            throw primaryErr;
        }
    }

    /**
     * GET counterpart of postJsonWithFallback, appending the same query to every base URL.
     */
    private static String getJsonWithFallback(String pathAndQuery) throws IOException {
        try {
            return getJson(webhookUrl() + pathAndQuery);
        } catch (IOException primaryErr) {
            for (String fb : fallbackUrls()) {
                try {
                    return getJson(fb + pathAndQuery);
                } catch (IOException ignored) {}
            }
            throw primaryErr;
        }
    }

    private static String postJson(String fullUrl, String json) throws IOException {
        URL u = new URL(fullUrl);
        HttpURLConnection c = openConnection(u, "POST");
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        c.setDoOutput(true);
        // Writing the body sends the request; readResponse then reads the status and body.
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(c);
    }

    private static String getJson(String fullUrl) throws IOException {
        URL u = new URL(fullUrl);
        HttpURLConnection c = openConnection(u, "GET");
        return readResponse(c);
    }

    /**
     * For HTTPS, installs the combined factory when it could be built; otherwise the connection
     * keeps its default factory.
     */
    private static HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c instanceof HttpsURLConnection) {
            SSLSocketFactory f = getCombinedSSLFactory();
            if (f != null) {
                ((HttpsURLConnection) c).setSSLSocketFactory(f);
            }
        }
        c.setRequestMethod(method);
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout("POST".equals(method) ? POST_READ_TIMEOUT_MS : READ_TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    /**
     * Hands the same cached factory to other callers; it is null when building it failed.
     */
    public static javax.net.ssl.SSLSocketFactory sslSocketFactory() {
        return getCombinedSSLFactory();
    }

    private static volatile javax.net.ssl.SSLSocketFactory combinedSSLFactory;

    /**
     * Builds the factory once and caches it. A failure returns null without caching, so later
     * calls retry. Concurrent first calls may each build one, and the last write wins.
     */
    private static javax.net.ssl.SSLSocketFactory getCombinedSSLFactory() {
        if (combinedSSLFactory != null) {
            return combinedSSLFactory;
        }
        try {
            javax.net.ssl.TrustManagerFactory defaultTmf = 
                javax.net.ssl.TrustManagerFactory.getInstance(
                    javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            defaultTmf.init((java.security.KeyStore) null);
            javax.net.ssl.X509TrustManager defaultTm = findX509TrustManager(defaultTmf);

            javax.net.ssl.X509TrustManager windowsTm = null;
            try {
                // Windows-ROOT exists only where that platform's keystore provider is present.
                // Elsewhere getInstance throws, the error is swallowed and windowsTm stays null.
                java.security.KeyStore ks = java.security.KeyStore.getInstance("Windows-ROOT");
                ks.load(null, null);
                javax.net.ssl.TrustManagerFactory winTmf = 
                    javax.net.ssl.TrustManagerFactory.getInstance(
                        javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                winTmf.init(ks);
                windowsTm = findX509TrustManager(winTmf);
            } catch (Exception ignored) {}

            if (defaultTm == null) {
                return null;
            }

            final javax.net.ssl.X509TrustManager finalWinTm = windowsTm;
            
            javax.net.ssl.X509TrustManager combinedTm = new javax.net.ssl.X509TrustManager() {
                // Client chains are checked against the default store only.
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) 
                        throws java.security.cert.CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }

                // A chain rejected by the default manager gets a second check against the Windows
                // roots, whose exception then propagates. Without those roots the original
                // rejection is rethrown.
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) 
                        throws java.security.cert.CertificateException {
                    try {
                        defaultTm.checkServerTrusted(chain, authType);
                    } catch (java.security.cert.CertificateException e) {
                        if (finalWinTm != null) {
                            finalWinTm.checkServerTrusted(chain, authType);
                        } else {
                            throw e;
                        }
                    }
                }

                // Reports only the default store's issuers, not the Windows roots.
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };

            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[] { combinedTm }, null);
            combinedSSLFactory = ctx.getSocketFactory();
            return combinedSSLFactory;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first X509TrustManager the factory produced, or null if it has none.
     */
    private static javax.net.ssl.X509TrustManager findX509TrustManager(javax.net.ssl.TrustManagerFactory tmf) {
        for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof javax.net.ssl.X509TrustManager) {
                return (javax.net.ssl.X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * 2xx and 3xx bodies come from the input stream and all others from the error stream; a null
     * error stream becomes an IOException. A 5xx body is read and then dropped before throwing. So
     * only server errors and missing bodies trigger fallbacks, while a 4xx body is returned and
     * parsed like a success.
     */
    private static String readResponse(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        InputStream in = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + code + ": пустой ответ от сервера");
        }
        byte[] data = in.readAllBytes();
        String body = new String(data, StandardCharsets.UTF_8);
        if (code >= 500) {
            throw new IOException("HTTP " + code + " от сервера лицензий");
        }
        return body;
    }

    /**
     * Uses form encoding, so spaces become plus signs. On any exception the value is returned
     * unencoded.
     */
    private static String urlEncode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
