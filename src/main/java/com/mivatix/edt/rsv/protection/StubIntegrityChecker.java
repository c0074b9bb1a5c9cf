/*
 * Decides whether the packaged protected classes match the expected hashes. It reads the expected
 * hash resource as opaque bytes and computes a SHA-256 digest of each listed .class resource. It
 * then builds a JSON object mapping each internal name to its hex digest and hands both byte
 * arrays to NativeBridge.nativeVerifyStubs, which makes the decision. When the hash resource is
 * absent, it passes only if a Core class can be loaded. Every error along the way, including a
 * missing class resource, yields false rather than an exception.
 */
package com.mivatix.edt.rsv.protection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Stub integrity check.
 *
 * <p>Computes SHA-256 of the .class resources of the protected classes and
 * lets the native library compare them with the expected hashes from
 * the stub-hashes.dat resource.</p>
 */
public final class StubIntegrityChecker {

    /**
     * The leading slash makes getResourceAsStream resolve the path from the class path root, not
     * relative to this package.
     */
    private static final String HASHES_RESOURCE = "/resources/stub-hashes.dat";

    /**
     * Classes covered by the integrity check, in internal JVM name format.
     */
    static final String[] PROTECTED_CLASSES = {
            "com/mivatix/edt/rsv/tools/code/AiContextTool",
            "com/mivatix/edt/rsv/tools/code/CodeSearchTool",
            "com/mivatix/edt/rsv/tools/code/CodeStructureTool",
            "com/mivatix/edt/rsv/tools/code/ListModulesTool",
            "com/mivatix/edt/rsv/tools/git/GitTool",
            "com/mivatix/edt/rsv/tools/code/ValidateQueryTool",
            "com/mivatix/edt/rsv/tools/code/WriteModuleSourceTool",
            "com/mivatix/edt/rsv/tools/diagnostics/DiagnosticsTool",
            "com/mivatix/edt/rsv/tools/metadata/CleanProjectTool",
            "com/mivatix/edt/rsv/tools/metadata/EditMetadataTool",
            "com/mivatix/edt/rsv/tools/metadata/ExportObjectTool",
            "com/mivatix/edt/rsv/tools/metadata/GetConfigPropertiesTool",
            "com/mivatix/edt/rsv/tools/metadata/GetEdtVersionTool",
            "com/mivatix/edt/rsv/tools/metadata/GetFormImageTool",
            "com/mivatix/edt/rsv/tools/metadata/GetObjectDetailsTool",
            "com/mivatix/edt/rsv/tools/metadata/GetObjectHelpTool",
            "com/mivatix/edt/rsv/tools/metadata/GetPlatformDocsTool",
            "com/mivatix/edt/rsv/tools/metadata/GetValidationErrorsTool",
            "com/mivatix/edt/rsv/tools/metadata/LaunchDebuggerTool",
            "com/mivatix/edt/rsv/tools/metadata/ListApplicationsTool",
            "com/mivatix/edt/rsv/tools/metadata/ListMetadataObjectsTool",
            "com/mivatix/edt/rsv/tools/metadata/ListWorkspaceProjectsTool",
            "com/mivatix/edt/rsv/tools/metadata/UpdateDatabaseTool",
            "com/mivatix/edt/rsv/tools/metadata/YaxunitTestsTool",
            "com/mivatix/edt/rsv/tools/code/CodeReviewTool",
            "com/mivatix/edt/rsv/tools/vanessa/VanessaTool",
            "com/mivatix/edt/rsv/tools/metadata/ManageInfobaseTool",
            "com/mivatix/edt/rsv/tools/update/UpdateConfigurationTool",
            "com/mivatix/edt/rsv/tools/AbstractMcpTool",
            // protection and license infrastructure
            "com/mivatix/edt/rsv/protection/ProtectedClassLoader",
            "com/mivatix/edt/rsv/protection/ProtectionBootstrap",
            "com/mivatix/edt/rsv/protection/NativeBridge",
            "com/mivatix/edt/rsv/protection/NativeLoader",
            "com/mivatix/edt/rsv/protection/StubIntegrityChecker",
            "com/mivatix/edt/rsv/license/LicenseWebhookClient",
            "com/mivatix/edt/rsv/license/LicenseCache",
            "com/mivatix/edt/rsv/license/MachineIdGenerator",
            "com/mivatix/edt/rsv/license/LicenseManager",
            "com/mivatix/edt/rsv/license/LicenseTier",
            "com/mivatix/edt/rsv/license/ProFeature",
    };

    private StubIntegrityChecker() {
    }

    /**
     * Compare the expected hashes from stub-hashes.dat with the ones computed
     * from the current class resources. Without stub-hashes.dat the result is
     * true only for a development build.
     */
    public static boolean verify() {
        try {
            // A read error also returns null here, so it is handled the same way as a missing
            // resource.
            byte[] expected = readResource(HASHES_RESOURCE);
            if (expected == null) {
                // No hashes resource: pass only if the plain Core classes are present.
                return isDevBuild();
            }

            byte[] actual = buildActualPayload();
            // A null payload means at least one listed class resource is missing, which counts as
            // failure.
            if (actual == null) return false;

            // The format of expected is interpreted only on the native side; this code only passes
            // it along.
            return NativeBridge.nativeVerifyStubs(expected, actual);
        } catch (Throwable t) {
            // Any Throwable becomes false, such as a native call that cannot be linked or an
            // unavailable digest algorithm.
            return false;
        }
    }

    /**
     * True if at least one of the Core classes is loadable, i.e. this is a
     * development build.
     */
    private static boolean isDevBuild() {
        // Same candidate list as ProtectionBootstrap.areCoreClassesAvailableAsPlainClasses. The
        // two lists must stay identical so that DEV_MODE and the no-hashes pass agree on what a
        // development build is.
        String[] candidates = {
                "com.mivatix.edt.rsv.tools.metadata.EditMetadataCore",
                "com.mivatix.edt.rsv.tools.metadata.LaunchDebuggerCore",
                "com.mivatix.edt.rsv.tools.metadata.GetValidationErrorsCore",
                "com.mivatix.edt.rsv.tools.code.WriteModuleSourceCore"
        };
        ClassLoader cl = StubIntegrityChecker.class.getClassLoader();
        for (String name : candidates) {
            try {
                // Catching Throwable means linkage errors also count as not found and move on to
                // the next candidate.
                Class.forName(name, false, cl);
                return true;
            } catch (Throwable ignored) {
                // не найден — пробуем следующий кандидат
            }
        }
        return false;
    }

    /**
     * Collect a JSON payload with SHA-256 of .class resources for all protected classes.
     */
    private static byte[] buildActualPayload() throws Exception {
        // Entries follow PROTECTED_CLASSES order and are not escaped; that works because the names
        // contain only letters and slashes. For example, two classes give {"a/B":"<64
        // hex>","c/D":"<64 hex>"}.
        StringBuilder json = new StringBuilder();
        json.append('{');
        boolean first = true;
        for (String internalName : PROTECTED_CLASSES) {
            // Each lookup uses the internal name plus .class from the class path root, so the hash
            // covers the bytes as packaged rather than a loaded class.
            String hex = sha256HexOfResource("/" + internalName + ".class");
            if (hex == null) {
                // Protected class missing from the bundle
                return null;
            }
            // A comma goes before every entry except the first, so the object never has a trailing
            // comma.
            if (!first) json.append(',');
            first = false;
            json.append('"').append(internalName).append('"').append(':')
                    .append('"').append(hex).append('"');
        }
        json.append('}');
        // The encoding is fixed to UTF-8 so the payload bytes do not depend on the platform
        // default charset.
        return json.toString().getBytes("UTF-8");
    }

    private static byte[] readResource(String path) {
        // The whole resource is read into memory in 4 KB chunks. A missing resource or any
        // exception returns null.
        try (InputStream is = StubIntegrityChecker.class.getResourceAsStream(path)) {
            if (is == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256HexOfResource(String path) throws Exception {
        try (InputStream is = StubIntegrityChecker.class.getResourceAsStream(path)) {
            // Null here means the class is not in the bundle. Other I/O or digest errors propagate
            // to verify's catch.
            if (is == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder(64);
            // Each byte is written as two lowercase hex digits, so the 32-byte digest gives
            // exactly 64 characters, matching the builder's capacity.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        }
    }
}
