/*
 * Decides which build edition is running from a properties resource on the classpath, and supplies
 * the UI and message texts that differ between editions. id reads the resource lazily through load
 * and caches the result. Every text method branches on isInfostart, so all strings follow the same
 * cached decision. codeReviewGetIt is also appended by CodeReviewComponent to its user messages.
 */
package com.mivatix.edt.rsv;

import java.io.InputStream;
import java.util.Properties;

/**
 * Редакция сборки плагина MCP:RSV: <b>standard</b> или <b>infostart</b>
 * (Маркетплейс Инфостарт). Редакция задаётся маркером
 * {@code /resources/edition.properties}.
 *
 * <p>Места, где текст для Инфостарта отличается (покупка/обновление,
 * подсказки «скачать вручную», контакты в UI), ветвятся по {@link #id()} в рантайме.
 *
 * <p>Маркера нет → {@link #STANDARD}.
 */
public final class Edition {

    public static final String STANDARD = "standard";
    public static final String INFOSTART = "infostart";

    private Edition() {
        // утилита
    }

    /** Год + владелец для copyright. */
    private static final String COPYRIGHT = "\u00a9 2025\u20132026  Иванов Пётр";

    /** Строка автора (подпись для tooltip). */
    private static final String AUTHOR = "Автор: Иванов Пётр";

    /** Кэш чтения маркера; volatile — для безопасной публикации между потоками. */
    private static volatile String cached;

    /**
     * Определить редакцию из маркера classpath ({@code /resources/edition.properties}).
     * Без маркера или с любым значением, кроме {@link #INFOSTART}, — {@link #STANDARD}.
     */
    public static String id() {
        // The volatile field is read once into a local. Two threads may both see null and both
        // call load, but each then stores the same value, because load depends only on the
        // resource.
        String v = cached;
        if (v == null) {
            v = load();
            cached = v;
        }
        return v;
    }

    /** Сборка для Маркетплейса Инфостарт? */
    public static boolean isInfostart() {
        return INFOSTART.equals(id());
    }

    private static String load() {
        // getResourceAsStream gives null when the resource is absent, which falls through to
        // STANDARD. try-with-resources closes the stream on every path, including when load
        // throws.
        try (InputStream in = Edition.class.getResourceAsStream("/resources/edition.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("edition");
                // The value is trimmed and compared ignoring case, so " INFOSTART " in any letter
                // case selects INFOSTART. Any other value, or a missing "edition" key, gives
                // STANDARD.
                if (v != null && INFOSTART.equalsIgnoreCase(v.trim())) {
                    return INFOSTART;
                }
            }
        } catch (Exception e) {
            // маркера нет/сбой чтения — остаёмся на бесплатной сборке
        }
        // Reached when the resource is missing, lacks the key, holds another value, or reading
        // threw. Any failure therefore ends in the default edition instead of propagating.
        return STANDARD;
    }

    /* ============ Локализованные строки GUI (ветвление по редакции) ============ */

    /** Контакты: поддержка Инфостарт или автор. */
    public static String aboutContacts() {
        if (isInfostart()) {
            return "Поддержка: support@infostart.ru";
        }
        return COPYRIGHT + "\nEmail:    author@mail.example\n"
                + "Telegram: @PluginAuthor\nКанал:    t.me/plugin_channel";
    }

    /** HTML-ссылка на канал Инфостарт или на сайт. */
    public static String aboutLink() {
        // Returns an HTML anchor rather than plain text, unlike the other contact strings.
        if (isInfostart()) {
            return "Telegram: <a href=\"https://t.me/infostart_marketplace\">t.me/infostart_marketplace</a>";
        }
        return "Сайт:     <a href=\"https://plugin-site.example\">plugin-site.example</a>";
    }

    /** Текст подсказки об авторе/поддержке. */
    public static String tooltipAuthor() {
        if (isInfostart()) {
            return "Поддержка: support@infostart.ru";
        }
        return AUTHOR + "\n@PluginAuthor  |  t.me/plugin_channel";
    }

    /** Многострочная подпись с контактами. */
    public static String prefFooter() {
        // Puts the contacts on one or two lines separated by " | ", for a footer rather than a
        // dialog.
        if (isInfostart()) {
            return "Поддержка: support@infostart.ru  |  Telegram: t.me/infostart_marketplace";
        }
        return COPYRIGHT + "  |  author@mail.example\n"
                + "Telegram: @PluginAuthor  |  Канал: t.me/plugin_channel"
                + "  |  plugin-site.example";
    }

    /** URL покупки: маркетплейс Инфостарт или сайт. */
    public static String buyUrl() {
        // Each edition points purchases to its own place.
        if (isInfostart()) {
            return "https://infostart.ru/marketplace/";
        }
        return "https://plugin-site.example/#pricing";
    }

    /** Подсказка о получении кода активации. */
    public static String buyHint() {
        // Tells how the activation code reaches the user in each edition.
        if (isInfostart()) {
            return "Код активации предоставляется после покупки на Маркетплейсе Инфостарт.";
        }
        return "После оплаты код активации придёт на email.";
    }

    /** Подсказка о ручном скачивании новой версии. */
    public static String updateManualHint() {
        // Both texts put the link on its own line after a \n.
        if (isInfostart()) {
            return "Скачать новую версию вручную можно на Маркетплейсе Инфостарт:\n"
                    + "https://infostart.ru/marketplace/";
        }
        return "Скачать новую версию вручную можно на сайте:\n"
                + "https://plugin-site.example/#download";
    }

    /**
     * Порядок установки бесплатного компонента код-ревью для сообщений пользователю.
     * Для Инфостарта — только порядок установки, для Standard — ссылка на последний
     * ZIP + тот же порядок.
     */
    public static String codeReviewGetIt() {
        // Begins with a space so it can be appended directly after a sentence that ends with a
        // period, as CodeReviewComponent does. The steps are shared by both editions.
        String how = " Установка: в 1С:EDT «Справка → Установить новое ПО…» →"
                + " «Добавить…» → «Архив…» → выбрать скачанный ZIP компонента →"
                + " отметить «MCP:RSV Code Review» → «Далее» → «Готово», затем"
                + " перезапустить EDT.";
        // The INFOSTART edition gives only the install steps, with no download link.
        if (isInfostart()) {
            return how;
        }
        // The standard edition puts a download link to the latest release first, then the same
        // steps. The period joins the link to the steps text.
        return " Скачать (всегда последняя версия): "
                + "https://downloads.example/mcp-rsv-codereview/releases/latest/download/MCP-RSV-CodeReview.zip"
                + "." + how;
    }
}
