/*
 * Cleans a Gson response tree in place before it leaves the server: sweep walks every object and
 * array recursively, drops the diagnostic control keys unless admin is set, and passes every
 * string value through stripServiceNames. Whether a string sits under a prose-like key decides
 * whether bare I...Service names are also cut, and arrays inherit that decision from the key
 * holding them. stripServiceNames runs a cheap marker precheck, then the regex removals in a fixed
 * order. Only when something was removed does tidy repair the spacing and punctuation left at
 * each cut, possibly replacing the whole string with NOTHING_LEFT.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Safety net for JSON tool responses: {@link #sweep(JsonObject)} cleans a response
 * in place so it carries no bridge-only diagnostics and no hidden bridge service names.
 *
 * The sweep has two duties:
 * <ul>
 *   <li><b>Control fields</b> — the fields carrying raw exception detail
 *       ({@code stackTrace}, {@code errorClass}, {@code errorType}) are removed
 *       unless the admin mode is on (the server is launched with
 *       {@code -Dedt.rsv.admin=true}).</li>
 *   <li><b>Text mentions</b> — string values are scanned for qualified Java names
 *       and identity dumps, which are always removed. Outside the admin mode exception
 *       class names are removed as well, and in prose fields ({@code error}/
 *       {@code warning}/{@code conclusion}/...) the names of service-like interfaces
 *       too (reading "execution failed: a system exception occurred in
 *       {@code IWritePropertyValuesService}" becomes "execution failed: a system
 *       exception occurred"). The text left behind is tidied.</li>
 * </ul>
 */
public final class ResponseSanitizer {

    /** Diagnostic control fields -- raw exception detail, admin-only. */
    private static final Set<String> DIAGNOSTIC_KEYS =
            Set.of("stackTrace", "errorClass", "errorType");

    /** Package roots that make a qualified name a Java reference worth cleaning. */
    private static final String[] PACKAGE_ROOTS = {
            "com.", "org.", "java.", "javax.", "jakarta.", "sun.",
            "jdk.", "kotlin.", "scala.", "net.", "io.",
    };

    /** A qualified name like {@code com.e1c.v8codestyle.bsl.IProject}, with or
     *  without the {@code @hashCode} serialization suffix. */
    private static final Pattern QUALIFIED_NAME = Pattern.compile(
            "\\b(?:com|org|java|javax|jakarta|sun|jdk|kotlin|scala|net|io)"
            + "\\.[A-Za-z0-9_$]+(?:\\.[A-Za-z0-9_$]+)+(?:@[0-9a-fA-F]+)?");

    /** An identity dump -- a class name with the hex hash code of an instance printed,
     *  {@code ParseException@e8abc3a7}. */
    private static final Pattern IDENTITY_DUMP = Pattern.compile(
            "\\b[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z0-9_$]+)*@(?=[0-9a-f]{4,16}(?![0-9A-Za-z_.]))"
            + "(?=[0-9a-f]*[0-9])[0-9a-f]+");

    /** An exception class name ({@code IllegalStateException}) not behind a package. */
    private static final Pattern EXCEPTION_NAME =
            Pattern.compile("\\b[A-Z][A-Za-z0-9_]{2,}Exception\\b");

    /**
     * A service interface named in prose -- {@code I} plus one to six capitalised words
     * plus a service-like suffix ({@code Service}, {@code Manager}, {@code Provider}, ...),
     * as in {@code IWritePropertyValuesService}.
     */
    private static final Pattern SERVICE_NAME = Pattern.compile(
            "\\bI(?:[A-Z][a-z0-9]+){1,6}(?:Service|Manager|Adopter|Provider|Support"
            + "|Repository|Access|Factory|Transaction)\\b");

    /** Stands where a name was cut until tidy has mended the text around it, so tidy
     *  touches only the cuts and leaves the rest of the text as it was; a noncharacter,
     *  never part of the text itself. */
    private static final String CUT = "\uFFFF";

    /** The spaces and tabs on both sides of a cut, several cuts in a row counting as one. */
    private static final Pattern SPACED_CUT = Pattern.compile("[ \\t]*\uFFFF[ \\t\uFFFF]*[ \\t]");

    /** A severed list left after a name is dropped: a dangling colon or dash next to the
     *  cut at end of line ({@code Call it. :}). Removed, not tidied into punctuation it
     *  never was. */
    private static final Pattern DANGLING_PUNCTUATION = Pattern.compile(
            "[ \\t]*(?:\uFFFF[ \\t]*)+[:;,\\-]+[ \\t]*(?=\\r?\\n|$)"
            + "|[ \\t]*[:;,\\-]+[ \\t]*(?:\uFFFF[ \\t]*)+(?=\\r?\\n|$)");

    /** Two separators adjacent across a dropped name ({@code form: ;});
     *  the first of them goes. */
    private static final Pattern DOUBLED_SEPARATOR =
            Pattern.compile("[:;,][ \\t]*(?:\uFFFF[ \\t]*)+(?=[:;,][ \\t])");

    /** An envelope that held nothing but the cut names: "(...)", "[...]". */
    private static final Pattern EMPTIED_ENVELOPE = Pattern.compile(
            "\\([\\s\uFFFF]*\uFFFF[\\s\uFFFF]*\\)|\\[[\\s\uFFFF]*\uFFFF[\\s\uFFFF]*\\]");

    /** Placeholder returned when too little text is left once the mentions are removed. */
    public static final String NOTHING_LEFT = "служебные сведения среды скрыты";

    /** Key fragments naming a free-form prose field, to which the bare-name sweep is
     *  confined ({@link #isProseKey}). A tool output may legitimately carry
     *  {@code IThing...}-shaped tokens in code -- metadata-type subtypes such as
     *  {@code IHTTPService}/{@code IBasicFunction}/{@code IApplicationModule} that
     *  {@link #SERVICE_NAME} can not tell apart from bridge DTOs -- and those must
     *  survive. */
    private static final String[] PROSE_KEY_PARTS = {
            "error", "message", "hint", "warning", "note", "reason", "cause",
            "detail", "conclusion", "recommendation", "problem", "fix",
            "описание"
    };

    /**
     * Static helpers only; never instantiated.
     */
    private ResponseSanitizer() {
    }

    /** True when the server was launched in admin mode. */
    private static boolean adminMode() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case, so an absent or misspelled value means non-admin mode.
        return Boolean.getBoolean("edt.rsv.admin");
    }

    /** Sweeps {@code object} in place with the admin mode read from the system property
     *  and returns it. */
    public static JsonObject sweep(JsonObject object) {
        // The property is read on every call, so changing it at runtime affects later sweeps.
        return sweep(object, adminMode());
    }

    /**
     * Sweeps {@code object} in place: control fields removed outside the admin mode and
     * every text mention cleaned. Returns the same object, or null for null.
     */
    public static JsonObject sweep(JsonObject object, boolean admin) {
        if (object == null) {
            return null;
        }
        sweepObject(object, admin);
        return object;
    }

    /**
     * Recurses through nested objects and arrays with the same admin flag; each nested object
     * judges its own keys for the prose decision.
     */
    private static void sweepObject(JsonObject object, boolean admin) {
        // Removals and rewrites are collected here and applied after the loop so the map is never
        // modified while its entrySet is being iterated; the lists stay null when nothing changes,
        // so an untouched object allocates nothing.
        List<String> droppedKeys = null;
        List<String> retextKeys = null;
        List<String> cleaned = null;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // A diagnostic key is dropped whatever its value is, even a nested object, and its
            // contents are never recursed into.
            if (!admin && DIAGNOSTIC_KEYS.contains(key)) {
                if (droppedKeys == null) {
                    droppedKeys = new ArrayList<>(3);
                }
                droppedKeys.add(key);
                continue;
            }
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonObject()) {
                sweepObject(value.getAsJsonObject(), admin);
            } else if (value.isJsonArray()) {
                // The array's key decides prose for every element, nested arrays included: under
                // "warnings" (contains "warning") each string element also loses bare service
                // names.
                sweepArray(value.getAsJsonArray(), admin, isProseKey(key));
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String text = value.getAsString();
                String tidied = stripServiceNames(text, admin, isProseKey(key));
                // stripServiceNames returns its input when nothing was removed, so equality here
                // means there is nothing to write back.
                if (!text.equals(tidied)) {
                    if (retextKeys == null) {
                        retextKeys = new ArrayList<>(4);
                        cleaned = new ArrayList<>(4);
                    }
                    retextKeys.add(key);
                    cleaned.add(tidied);
                }
            }
        }
        if (droppedKeys != null) {
            for (String key : droppedKeys) {
                object.remove(key);
            }
        }
        if (retextKeys != null) {
            for (int i = 0; i < retextKeys.size(); i++) {
                // addProperty on an existing key replaces that key's value with the cleaned
                // string.
                object.addProperty(retextKeys.get(i), cleaned.get(i));
            }
        }
    }

    /**
     * Works like sweepObject, except that the prose flag comes from the enclosing key, since
     * elements have no key of their own.
     */
    private static void sweepArray(JsonArray array, boolean admin, boolean prose) {
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element == null || element.isJsonNull()) {
                continue;
            }
            if (element.isJsonObject()) {
                sweepObject(element.getAsJsonObject(), admin);
            } else if (element.isJsonArray()) {
                sweepArray(element.getAsJsonArray(), admin, prose);
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String text = element.getAsString();
                String tidied = stripServiceNames(text, admin, prose);
                if (!text.equals(tidied)) {
                    // Replacing by index keeps the array length, so the index loop stays valid
                    // while it edits.
                    array.set(i, new JsonPrimitive(tidied));
                }
            }
        }
    }

    /** True when a field carries free-form prose the reader must understand, so it may
     *  safely lose a bare service name; everything else is left untouched by the bare
     *  sweep. Matching is case-insensitive on the key. */
    private static boolean isProseKey(String key) {
        if (key == null) {
            return false;
        }
        // Locale.ROOT keeps the lowering independent of the default locale; "LastErrorText"
        // becomes "lasterrortext" and matches "error".
        String k = key.toLowerCase(java.util.Locale.ROOT);
        for (String part : PROSE_KEY_PARTS) {
            // Substring match, so plurals and compounds count as well: "hints" and "errorDetails"
            // are both prose keys.
            if (k.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as {@link #stripServiceNames(String, boolean, boolean)} with the bare-name
     * sweep enabled.
     */
    public static String stripServiceNames(String s, boolean admin) {
        // Callers without a key context get the strictest sweep, with bare service names cut too.
        return stripServiceNames(s, admin, true);
    }

    /**
     * Removes Java and service mentions from {@code s}; the bare-name sweep is confined
     * to free-form {@code prose} fields, so a code value entering a tool result
     * ({@link #isProseKey(String)}) keeps its {@code I...Service}-shaped tokens. Qualified
     * Java names and identity dumps are removed everywhere, exception class names
     * everywhere outside the admin mode.
     */
    public static String stripServiceNames(String s, boolean admin, boolean prose) {
        // Null and empty strings are returned unchanged.
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Fast path: skip the regex passes when no marker is present.
        if (!mayContainServiceName(s, admin, prose)) {
            return s;
        }
        String current = s;
        boolean changed = false;

        // Qualified names go first, so a qualified identity dump is removed in one piece.
        Matcher qualified = QUALIFIED_NAME.matcher(current);
        if (qualified.find()) {
            // Qualified names need a root and at least two more segments: "java.util.List" is
            // removed, "java.util" is not. find only tests for a hit; replaceAll then rescans from
            // the start.
            current = qualified.reset().replaceAll(CUT);
            changed = true;
        }
        Matcher identity = IDENTITY_DUMP.matcher(current);
        if (identity.find()) {
            current = identity.reset().replaceAll(CUT);
            changed = true;
        }
        // In admin mode exception and service names are kept, so the diagnostics stay readable.
        if (!admin) {
            Matcher exception = EXCEPTION_NAME.matcher(current);
            if (exception.find()) {
                // Only a capitalised word with at least three characters before "Exception"
                // matches: "IllegalStateException" is removed, a bare "Exception" is kept.
                current = exception.reset().replaceAll(CUT);
                changed = true;
            }
            // Bare service names only where the context vouches, never inside code.
            if (prose) {
                Matcher service = SERVICE_NAME.matcher(current);
                if (service.find()) {
                    current = service.reset().replaceAll(CUT);
                    changed = true;
                }
            }
        }
        if (!changed) {
            // Returning the original when nothing matched means untouched text never goes through
            // tidy and keeps its spacing.
            return s;
        }
        return tidy(current);
    }

    /**
     * Cheap precheck: true when {@code s} may hold something the sweeps remove. With the
     * markers absent the sweeps find nothing, so the regex passes are skipped.
     */
    private static boolean mayContainServiceName(String s, boolean admin, boolean prose) {
        // An identity dump always carries @.
        if (s.indexOf('@') >= 0) {
            // Every identity dump contains '@', so this marker alone sends the string on to the
            // regex passes.
            return true;
        }
        if (!admin) {
            // Every EXCEPTION_NAME match contains this substring.
            if (s.indexOf("Exception") >= 0) {
                return true;
            }
            if (prose && hasServiceNameStart(s)) {
                return true;
            }
        }
        // Every qualified name contains a dot; without one there is nothing left to find.
        if (s.indexOf('.') < 0) {
            return false;
        }
        for (String root : PACKAGE_ROOTS) {
            // A plain substring test with no word boundary, so "bio.x" passes here; the regex then
            // decides.
            if (s.contains(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cheap precondition of {@code SERVICE_NAME}: an uppercase {@code I} followed by
     * another uppercase letter, standing at a word start. Without it there is nothing
     * the precise regex can match.
     */
    private static boolean hasServiceNameStart(String s) {
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) != 'I' || !Character.isUpperCase(s.charAt(i + 1))) {
                continue;
            }
            if (i > 0) {
                char before = s.charAt(i - 1);
                if (Character.isLetterOrDigit(before) || before == '_' || before == '$') {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /** Collapses the whitespace and the severed punctuation a dropped name leaves. */
    private static String tidy(String s) {
        // Collapses the spaces and tabs around a cut into one, before the punctuation passes
        // look at its neighbours.
        String cleaned = SPACED_CUT.matcher(s).replaceAll(" " + CUT);
        // Strips a colon, semicolon, comma or dash run next to a cut before a line end or the
        // string end: "Call it. :" becomes "Call it.".
        cleaned = DANGLING_PUNCTUATION.matcher(cleaned).replaceAll("");
        // Drops the first of two adjacent separators: "form: ; next" becomes "form; next".
        cleaned = DOUBLED_SEPARATOR.matcher(cleaned).replaceAll("");
        // An empty envelope left behind by an emptied package list: "(...)", "[...]".
        cleaned = EMPTIED_ENVELOPE.matcher(cleaned).replaceAll(CUT).trim();
        // Separators that ended up leading the message once the name in front of them was
        // dropped -- ": in ..." -> "in ...".
        boolean cutFirst = cleaned.startsWith(CUT);
        while (cutFirst && !cleaned.isEmpty() && (CUT + ":.,;-").indexOf(cleaned.charAt(0)) >= 0) {
            // Repeats while the text still starts with a separator, so ": - in X" becomes "in X".
            cleaned = cleaned.substring(1).trim();
        }
        // Runs a second collapse because an emptied "( )" between words leaves a cut with a space
        // on each side: "see ( ) now" becomes "see now". The cuts themselves go last.
        cleaned = SPACED_CUT.matcher(cleaned).replaceAll(" " + CUT).replace(CUT, "").trim();
        // Nothing left but a one-word tail of the severed phrase -- return a neutral
        // placeholder instead of a useless fragment or an empty string.
        if (cleaned.isEmpty() || cleaned.indexOf(' ') < 0) {
            // Worked case, non-admin: "Error: IllegalStateException" becomes "Error: ", loses the
            // dangling colon and becomes "Error", a single word, so the placeholder is returned.
            return NOTHING_LEFT;
        }
        return cleaned;
    }
}
