/*
 * Reads the version of the separately installed code-review OSGi bundle and turns it into status
 * lines, warnings and error texts for the user. installedVersion asks the Eclipse platform for the
 * bundle. parse reduces any version string to three integers, which shortVersion formats and
 * isOutdated compares with MIN_VERSION. statusLine chains these steps, and outdatedNotice and
 * notInstalledError append the install steps from Edition.codeReviewGetIt. Nothing is cached, so
 * each call reflects the bundle that is resolved at that moment.
 */
package com.mivatix.edt.rsv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Версия установленного бесплатного компонента <b>код-ревью «MCP:RSV Code Review»</b>.
 *
 * <p>Нужна для <b>обязательного</b> предупреждения пользователя в рантайме о
 * конкретной ошибке старого компонента: ложная ошибка «временный файл не удаляется»
 * при асинхронном удалении. Исправлена в версии компонента ≥ {@value #MIN_VERSION}.
 */
public final class CodeReviewComponent {

    /** Symbolic name бесплатного компонента код-ревью. */
    public static final String BUNDLE = "com.mivatix.edt.rsv.codereview";

    /** Минимальная версия компонента, в которой исправлена ошибка {@link #MIN_VERSION_FIXES}. */
    public static final String MIN_VERSION = "1.4.1";

    /** Краткое описание исправленной ошибки (для сообщений пользователю). */
    public static final String MIN_VERSION_FIXES =
            "ложная ошибка «временный файл не удаляется» при асинхронном удалении"
                    + " (Ждать УдалитьФайлыАсинх)";

    private CodeReviewComponent() {
        // утилита
    }

    /**
     * Matches only a leading numeric prefix, anchored with ^ and used with find, so a trailing
     * qualifier such as ".qualifier" or "-SNAPSHOT" is ignored. Leading whitespace is allowed.
     */
    private static final Pattern VERSION =
            Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    /** Версия установленного бандла или {@code null}, если компонент не установлен. */
    public static String installedVersion() {
        Bundle b = Platform.getBundle(BUNDLE);
        // The OSGi version string may carry a qualifier after major.minor.micro, for example
        // "1.4.0.abc"; shortVersion trims it later.
        return b == null ? null : b.getVersion().toString();
    }

    /** Краткая форма версии {@code мажор.минор.патч} (без идентификатора сборки/бандла). */
    public static String shortVersion(String raw) {
        int[] p = parse(raw);
        // An unparseable string is returned unchanged, so messages still show something. A null
        // input stays null.
        return p == null ? raw
                : p[0] + "." + p[1] + "." + p[2];
    }

    /** Установлен и ниже {@link #MIN_VERSION} — содержит исправленную ошибку. */
    public static boolean isOutdated(String raw) {
        int[] cur = parse(raw);
        int[] min = parse(MIN_VERSION);
        // A null or unreadable version counts as not outdated, so no warning is raised when the
        // version cannot be parsed.
        if (cur == null || min == null) {
            return false;
        }
        // Compares the most significant part first, and the first difference decides. For 1.4.0
        // against 1.4.1, the parts differ at index 2 and 0 < 1, so the result is outdated. For
        // 1.10.0, index 1 gives 10 > 4, so it is not outdated, which a plain string comparison
        // would get wrong.
        for (int i = 0; i < 3; i++) {
            if (cur[i] != min[i]) {
                return cur[i] < min[i];
            }
        }
        // Equal versions are not outdated, because MIN_VERSION already contains the fix.
        return false;
    }

    /** Обязательное предупреждение о старом компоненте (для рантайма). */
    public static String outdatedNotice(String raw) {
        return "ПЕРЕДАЙТЕ ПОЛЬЗОВАТЕЛЮ: установлен компонент код-ревью «MCP:RSV Code Review» "
                + shortVersion(raw) + ", этой версии MCP:RSV нужна " + MIN_VERSION + " или новее — в"
                + " ней исправлена ложная ошибка «временный файл не удаляется» при асинхронном"
                + " удалении (Ждать УдалитьФайлыАсинх). Пока стоит старый компонент, такие"
                + " замечания могут быть ложными." + Edition.codeReviewGetIt();
    }

    /** Обязательное предупреждение о том, что код-ревью недоступно без компонента. */
    public static String notInstalledError() {
        return "Не установлен бесплатный компонент код-ревью «MCP:RSV Code Review»"
                + " — без него ревью недоступно. ПЕРЕДАЙТЕ ПОЛЬЗОВАТЕЛЮ,"
                + " что его нужно поставить (один раз), и повторите проверку."
                + Edition.codeReviewGetIt();
    }

    /** Строка статуса установленного компонента. */
    public static String statusLine() {
        return statusLine(installedVersion());
    }

    /** Строка статуса для переданной версии ({@code null} — не установлен). */
    public static String statusLine(String raw) {
        // null is what installedVersion returns when the bundle is not found.
        if (raw == null) {
            return "Код-ревью: компонент не установлен";
        }
        return "Код-ревью: компонент " + shortVersion(raw)
                + (isOutdated(raw) ? " — устарел, нужна " + MIN_VERSION + " или новее" : "");
    }

    /** Разобрать {@code мажор[.минор[.патч]]} → массив из трёх (недостающие = 0). */
    private static int[] parse(String raw) {
        if (raw == null) {
            return null;
        }
        Matcher m = VERSION.matcher(raw);
        if (!m.find()) {
            return null;
        }
        // Missing parts become 0, so "2" parses as {2,0,0}. A part with too many digits for an int
        // makes Integer.parseInt throw NumberFormatException.
        return new int[] { Integer.parseInt(m.group(1)),
                m.group(2) != null ? Integer.parseInt(m.group(2)) : 0,
                m.group(3) != null ? Integer.parseInt(m.group(3)) : 0 };
    }
}
