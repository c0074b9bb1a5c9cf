/*
 * Verifies a signed release description and then downloads the archive it describes. A caller
 * first passes the server's edition, version, size, hash and Base64 signature to verifyDescriptor,
 * which normalizes them, checks their shape and checks an RSA SHA-256 signature over a fixed
 * pipe-joined string. The Descriptor it returns is the only input download needs besides the
 * address and directory. download builds the archive address, refuses non-HTTPS sources other than
 * loopback, streams the body into a ".part" file while counting and hashing, and renames it to the
 * final name only after size and hash match. Every failure is an IntegrityException whose tampered
 * flag separates mismatches from transport or setup errors.
 */
package com.mivatix.edt.rsv.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Проверка целостности артефактов обновления.
 *
 * <p>Приложение само скачивает файл, сопоставляет его размер и SHA-256 с описанием
 * выпуска и проверяет подпись этого описания встроенным открытым ключом.</p>
 */
public final class UpdateIntegrity {

    /**
     * Name of the final file in the output directory and the last path segment of the download
     * address; the temporary file adds ".part" to it.
     */
    public static final String ARCHIVE_NAME = "repository.zip";

    /** Верхняя граница размера архива, допустимая в описании выпуска. */
    static final long MAX_ARCHIVE_BYTES = 256L * 1024 * 1024;

    /**
     * First field of the signed string, so a signature only matches text that begins with exactly
     * this value.
     */
    static final String SIGNED_PREFIX = "rsv-update-v1";
    /**
     * Exactly three dot-separated digit groups, such as 2.10.3; "2.10" and "v2.10.3" are rejected.
     */
    private static final Pattern VERSION = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");
    /**
     * Lowercase hex only, which is why the hash is lowercased before matching; 64 digits are the
     * 32 bytes of SHA-256.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * X.509 SubjectPublicKeyInfo in Base64, decoded again on every call to updateKey.
     */
    private static final String UPDATE_PUBLIC_KEY_B64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxfYZoghXlU8T5fYhyInX"
            + "ikKY3G9yZBlLfu/pEoiKd5qyGj+AWlWZ+w9slDm5VaXoLmKN/I3U+l7LOQX2JDnq"
            + "ZSeMCu9+turMjPo6B44q4n/og8UdZayH44T3RizrtM9yuQ+qFwgId76p7pprXDpG"
            + "uNQOTnOnX5mXRnQTfmsdoGaoMV4ww52Q9kUAJPwBQ9IvH3xAkz3JVzoccUvB4UZn"
            + "ynZjC3AV/+ZSfqM1IkQc8qc8R88GFKrbLc9+6/RTKtIA6/pPdXwUtvyfBq2pC8Vu"
            + "a09mUSyjQAWf5gPt9Tl48fhUuuG7uLx7w2pGKiqfR6bhAD98eMS93y1mivs+rCvV"
            + "L++8IYCOWoyhirEJ5Rq+T1hzXrOn7gy4zDXZ0WV4dOrfIeVIeRl8LR2bbII915WS"
            + "61K8nPUZ3SOgENFhEAuC1U+PEX2V+Zh0/6eTRLli7WRbf//gg0436lZXc3Iz4K3x"
            + "tdO4CTQknOnYUncl3c6oTKyXkceCZaVo8RZSf0+sIZ1pAgMBAAE=";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * The read timeout applies to each blocking read, not to the whole transfer, so a slow but
     * steady download is not cut off.
     */
    private static final int READ_TIMEOUT_MS = 60_000;

    private UpdateIntegrity() {}

    /** Строка, подпись которой проверяется. Порядок полей менять нельзя. */
    static String canonical(String edition, String version, long size, String sha256) {
        // Size is written as decimal text; for example edition "x", version "1.2.3", size 1048576
        // and hash h give "rsv-update-v1|x|1.2.3|1048576|h".
        return SIGNED_PREFIX + "|" + edition + "|" + version + "|" + size + "|" + sha256;
    }

    /** Все три поля должны быть на месте. */
    public static boolean isPresent(String sha256, Long size, String signature) {
        // Only checks presence; size range and field formats are checked in verifyDescriptor.
        return !isBlank(sha256) && size != null && !isBlank(signature);
    }

    /**
     * Holds values already normalized and signature-checked; the constructor is package-private,
     * so outside code obtains one only from verifyDescriptor.
     */
    public static final class Descriptor {
        public final String edition;
        public final String version;
        public final long size;
        public final String sha256;

        Descriptor(final String edition, final String version, final long size, final String sha256) {
            this.edition = edition;
            this.version = version;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * Ошибка проверки с признаком (tampered): он выставляется при несоответствии подписи,
     * суммы, размера или формата.
     */
    public static final class IntegrityException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * False for missing description, network errors, cancellation, a short download or an
         * unloadable key; true when content or signature disagree.
         */
        public final boolean tampered;

        IntegrityException(final String message, final boolean tampered) {
            super(message);
            this.tampered = tampered;
        }
    }

    public static Descriptor verifyDescriptor(final String edition, final String version,
            final Long size, final String sha256, final String signature) throws IntegrityException {
        // The built-in key is parsed anew on each call; if that fails the caller gets a
        // non-tampered exception.
        return verifyDescriptor(edition, version, size, sha256, signature, updateKey());
    }

    /**
     * Takes the verification key as a parameter; the public overload supplies the built-in one.
     */
    static Descriptor verifyDescriptor(final String edition, final String version, final Long size,
            final String sha256, final String signature, final PublicKey key)
            throws IntegrityException {
        // A missing description is not treated as tampering: the server simply sent none.
        if (!isPresent(sha256, size, signature)) {
            throw new IntegrityException("в ответе сервера нет подписанного описания выпуска", false);
        }
        // The signed text uses these normalized forms: edition trimmed and lowercased, version
        // only trimmed, hash lowercased, so " X " and "x" verify the same.
        final String normalizedEdition = edition == null ? "" : edition.trim().toLowerCase(Locale.ROOT);
        final String normalizedVersion = version == null ? "" : version.trim();
        final String normalizedSha = sha256.trim().toLowerCase(Locale.ROOT);
        if (normalizedEdition.isEmpty() || !VERSION.matcher(normalizedVersion).matches()) {
            throw new IntegrityException("описание выпуска неполное", true);
        }
        if (!SHA256_HEX.matcher(normalizedSha).matches()) {
            throw new IntegrityException("контрольная сумма в описании выпуска неправильного вида", true);
        }
        // Accepts 1 to 268435456 bytes inclusive; zero, negative or 268435457 is rejected before
        // the signature is checked.
        if (size <= 0 || size > MAX_ARCHIVE_BYTES) {
            throw new IntegrityException("в описании выпуска неправдоподобный размер файла", true);
        }
        final byte[] signatureBytes;
        try {
            // The basic decoder rejects line breaks and characters outside the Base64 alphabet
            // with IllegalArgumentException.
            signatureBytes = Base64.getDecoder().decode(signature.trim());
        } catch (final IllegalArgumentException ex) {
            throw new IntegrityException("подпись описания выпуска испорчена", true);
        }
        boolean verified;
        try {
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(canonical(normalizedEdition, normalizedVersion, size, normalizedSha)
                    .getBytes(StandardCharsets.UTF_8));
            verified = verifier.verify(signatureBytes);
        } catch (final Exception ex) {
            // Any provider or key error is folded into a plain mismatch, so the caller sees the
            // same tampered message.
            verified = false;
        }
        if (!verified) {
            throw new IntegrityException("подпись описания выпуска не сходится", true);
        }
        // Returning normalized values lets download compare against the lowercase hash that was
        // actually signed.
        return new Descriptor(normalizedEdition, normalizedVersion, size, normalizedSha);
    }

    /** Адрес архива рядом с манифестом, версия передаётся параметром запроса. */
    public static String archiveUrl(final String manifestUrl, final String version) {
        final String base = manifestUrl.trim();
        final String dir = base.endsWith("/") ? base : base + "/";
        return dir + ARCHIVE_NAME + "?v=" + version;
    }

    /**
     * Скачивает архив во временный файл, подсчитывая размер и SHA-256 в одном проходе. Возвращённый
     * файл уже проверен; при ошибке временный файл удаляется.
     */
    public static Path download(final String manifestUrl, final Descriptor descriptor, final Path outDir,
            final SSLSocketFactory socketFactory, final BooleanSupplier cancelled)
            throws IntegrityException {
        // When the descriptor came from verifyDescriptor, the version holds only digits and dots,
        // so the query needs no encoding.
        final String url = archiveUrl(manifestUrl, descriptor.version);
        final URI uri;
        try {
            uri = new URI(url);
        } catch (final Exception ex) {
            throw new IntegrityException("адрес источника обновлений неправильный", false);
        }
        // The scheme check runs before any file is deleted or written.
        if (!secureOrLoopback(uri)) {
            throw new IntegrityException("источник обновлений не использует защищённое соединение", false);
        }
        final Path part = outDir.resolve(ARCHIVE_NAME + ".part");
        final Path file = outDir.resolve(ARCHIVE_NAME);
        HttpURLConnection connection = null;
        try {
            // Removes a leftover .part from an earlier attempt before anything is downloaded.
            Files.deleteIfExists(part);
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // The custom socket factory applies only to HTTPS; loopback HTTP connections ignore
            // it.
            if (socketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Asks intermediate caches not to serve a stored copy of the archive.
            connection.setRequestProperty("Cache-Control", "no-cache");
            final int code = connection.getResponseCode();
            if (code == 404) {
                throw new IntegrityException("в источнике обновлений нет файла обновления", false);
            }
            if (code != 200) {
                throw new IntegrityException("источник обновлений ответил кодом " + code, false);
            }
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long total = 0;
            final byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(part)) {
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    // Checked once per chunk, so cancellation takes effect only after the current
                    // read returns.
                    if (cancelled != null && cancelled.getAsBoolean()) {
                        throw new IntegrityException("скачивание отменено", false);
                    }
                    total += read;
                    // Stops as soon as the count passes the signed size, before the chunk is
                    // written, so the file never grows beyond descriptor.size.
                    if (total > descriptor.size) {
                        throw new IntegrityException(
                                "файл в источнике обновлений больше опубликованного", true);
                    }
                    sha.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // A shorter body counts as an incomplete transfer rather than tampering.
            if (total != descriptor.size) {
                throw new IntegrityException("файл обновления скачан не полностью ("
                        + total + " из " + descriptor.size + " байт)", false);
            }
            // toHex produces lowercase, matching the normalized hash in the descriptor.
            if (!toHex(sha.digest()).equals(descriptor.sha256)) {
                throw new IntegrityException("файл в источнике обновлений не совпал с опубликованным",
                        true);
            }
            // The final name only ever receives a file that passed both the size and hash checks;
            // an older one is replaced.
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (final IntegrityException ex) {
            // Rethrown unchanged to keep its tampered flag.
            deleteQuietly(part);
            throw ex;
        } catch (final IOException ex) {
            deleteQuietly(part);
            throw new IntegrityException(
                    "не удалось скачать файл обновления: " + ex.getMessage(), false);
        } catch (final Exception ex) {
            // Catches anything else, such as an unavailable SHA-256 algorithm, as a non-tampered
            // failure after cleanup.
            deleteQuietly(part);
            throw new IntegrityException("не удалось проверить файл обновления: " + ex, false);
        } finally {
            // Runs on success too, releasing the connection in every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** HTTPS допускается всегда, HTTP без защищённого соединения — только для loopback-адреса. */
    static boolean secureOrLoopback(final URI uri) {
        // A missing scheme becomes empty, so relative addresses are rejected below.
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
            // Any HTTPS address is accepted as long as it has a host.
            return uri.getHost() != null;
        }
        if (!"http".equals(scheme) || uri.getHost() == null) {
            return false;
        }
        final String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The literal name localhost is accepted without any lookup.
        if ("localhost".equals(host)) {
            return true;
        }
        try {
            if (!host.matches("^[0-9.]+$") && !host.startsWith("[")) {
                return false;
            }
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (final Exception ex) {
            // An address that cannot be parsed is rejected.
            return false;
        }
    }

    private static PublicKey updateKey() throws IntegrityException {
        try {
            final byte[] encoded = Base64.getDecoder().decode(UPDATE_PUBLIC_KEY_B64);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (final Exception ex) {
            throw new IntegrityException("ключ проверки подписи недоступен", false);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0x0A gives "0a", and -1 gives "ff"
     * because the mask drops sign extension.
     */
    private static String toHex(final byte[] digest) {
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        for (final byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
              .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Errors are ignored so cleanup never hides the exception that triggered it.
     */
    private static void deleteQuietly(final Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (final Exception ex) {
        }
    }

    private static boolean isBlank(final String value) {
        // Whitespace-only text counts as blank.
        return value == null || value.trim().isEmpty();
    }
}
