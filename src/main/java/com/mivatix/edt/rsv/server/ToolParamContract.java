/*
 * Checks a tool call's argument names against the tool's JSON input schema before the call runs.
 * check() first renames accepted synonyms inside the caller's args object, then collects names the
 * schema lacks. It asks intendedParameter() for a likely meaning of each such name and decides
 * whether to set refuse. When the call is refused, refusal() builds the reply object; otherwise
 * annotate() adds alias and ignored-name notes to the real response. The lookup tables are static
 * and unmodifiable, so the only mutable state is the args object and the Verdict each check
 * creates.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.metadata.NameSimilarity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Контракт вызова инструмента: имена параметров принадлежат серверу.
 *
 * <p>Аргументы вызова сверяются со схемой инструмента. Принятые синонимы
 * переводятся в канонические имена, для неизвестных имён подбирается
 * похожий параметр. У части инструментов неизвестное имя отклоняет вызов
 * целиком; у остальных вызов отклоняется, только если нашлась подсказка.
 * Служебный аргумент {@link #ALLOW_UNKNOWN} снимает отказ.
 */
public final class ToolParamContract {

    /** Инструменты, у которых любое неизвестное имя отклоняет вызов. */
    private static final Set<String> HARD_REFUSAL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "code_search", "code_review", "list_modules", "code_structure", "yaxunit_tests",
            "list_metadata_objects", "sync_database")));

    /** Инструменты, которые проверяют параметры сами; здесь они не проверяются. */
    private static final Set<String> SELF_CHECKING = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "write_module_source", "edit_metadata")));

    /** Служебный аргумент: при {@code true} неизвестные имена не отклоняют вызов. */
    public static final String ALLOW_UNKNOWN = "allowUnknownParameters";

    /** Служебные ключи, допустимые у любого инструмента. */
    private static final Set<String> SERVICE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "edtWorkspace", ALLOW_UNKNOWN)));

    /** Синонимы имён: инструмент → принятое имя → канонический параметр. */
    private static final Map<String, Map<String, String>> ALIASES = buildAliases();

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private ToolParamContract() {
    }

    /**
     * Each per-tool map is insertion-ordered, so check() applies synonyms in a fixed order. For
     * list_metadata_objects with both nameFilter and name passed, nameFilter fills nameMask first.
     * The later name is then removed without overwriting, but is still recorded as an alias.
     */
    private static Map<String, Map<String, String>> buildAliases() {
        Map<String, Map<String, String>> aliases = new HashMap<>();

        Map<String, String> structure = new LinkedHashMap<>();
        structure.put("startLine", "lineFrom");
        structure.put("endLine", "lineTo");
        aliases.put("code_structure", Collections.unmodifiableMap(structure));

        Map<String, String> review = new LinkedHashMap<>();
        review.put("startLine", "lineFrom");
        review.put("endLine", "lineTo");
        aliases.put("code_review", Collections.unmodifiableMap(review));

        Map<String, String> listMetadata = new LinkedHashMap<>();
        listMetadata.put("nameFilter", "nameMask");
        listMetadata.put("name", "nameMask");
        listMetadata.put("mask", "nameMask");
        listMetadata.put("type", "objectType");
        aliases.put("list_metadata_objects", Collections.unmodifiableMap(listMetadata));

        // The direction here is the reverse of list_metadata_objects. A mapping fires only when
        // its target is a declared property, so each tool's schema decides which spelling is
        // canonical.
        Map<String, String> listModules = new LinkedHashMap<>();
        listModules.put("nameMask", "nameFilter");
        aliases.put("list_modules", Collections.unmodifiableMap(listModules));

        return Collections.unmodifiableMap(aliases);
    }

    /** Вердикт единичной проверки. */
    public static final class Verdict {
        /** Имена аргументов, которых нет среди параметров инструмента. */
        public final List<String> unknown = new ArrayList<>();
        /** Принятые синонимы: принятое имя → канонический параметр. */
        public final Map<String, String> aliases = new LinkedHashMap<>();
        /** Параметры инструмента по возрастанию. */
        public final List<String> known = new ArrayList<>();
        /** Неизвестное имя → параметр, который, вероятно, имелся в виду. */
        public final Map<String, String> intended = new LinkedHashMap<>();
        /** Отклонить вызов целиком. */
        public boolean refuse;
    }

    /**
     * Оценить вызов.
     *
     * @param toolName    имя вызываемого инструмента
     * @param inputSchema {@code inputSchema} инструмента (object со
     *                    {@code properties}); без {@code properties} проверка не производится
     * @param args        аргументы вызова; принятые синонимы заменяются
     *                    каноническими именами
     * @return вердикт или {@code null}, если сообщать нечего
     */
    public static Verdict check(String toolName, JsonObject inputSchema, JsonObject args) {
        // A null result means "no verdict", the same result as when there is nothing to report.
        if (toolName == null || args == null) {
            return null;
        }
        if (SELF_CHECKING.contains(toolName)) {
            return null;
        }
        // A schema whose properties is missing or not a JSON object disables the whole check,
        // including alias rewriting.
        if (inputSchema == null || !inputSchema.has("properties")
                || !inputSchema.get("properties").isJsonObject()) {
            return null;
        }

        Set<String> params = inputSchema.getAsJsonObject("properties").keySet();
        // A tool that declares no parameters is never checked, so any arguments pass silently.
        if (params.isEmpty()) {
            return null;
        }

        Verdict v = new Verdict();
        v.known.addAll(params);
        // Sorted so the refusal text lists valid names alphabetically and the fallback near-name
        // search in suggest() sees a stable order.
        Collections.sort(v.known);

        // Синонимы переводятся в канонические имена до поиска неизвестных;
        // уже переданное каноническое значение не перезаписывается.
        Map<String, String> mapping = ALIASES.get(toolName);
        if (mapping != null) {
            for (Map.Entry<String, String> e : mapping.entrySet()) {
                String from = e.getKey();
                String to = e.getValue();
                // A synonym is used only when its target is a declared parameter. The synonym key
                // is removed even when the canonical key is already present, so an explicit
                // canonical value wins. Example: code_structure with startLine=10 and lineFrom=5
                // keeps lineFrom=5, drops startLine and records startLine → lineFrom.
                if (args.has(from) && params.contains(to)) {
                    JsonElement value = args.get(from);
                    args.remove(from);
                    if (!args.has(to)) {
                        args.add(to, value);
                    }
                    v.aliases.put(from, to);
                }
            }
        }

        // A JSON string "true" also counts, because Gson reads a non-boolean primitive through
        // Boolean.parseBoolean; a number such as 1 does not.
        boolean allowUnknown = args.has(ALLOW_UNKNOWN)
                && args.get(ALLOW_UNKNOWN).isJsonPrimitive()
                && args.get(ALLOW_UNKNOWN).getAsBoolean();

        // Имена, начинающиеся с "_", считаются служебными.
        for (String key : args.keySet()) {
            // Runs after alias rewriting, so renamed synonyms never count as unknown. Unknown keys
            // stay in args and keep their insertion order.
            if (!params.contains(key) && !SERVICE_KEYS.contains(key) && !key.startsWith("_")) {
                v.unknown.add(key);
            }
        }
        // With no unknown names, a verdict is returned only so annotate() can report applied
        // aliases.
        if (v.unknown.isEmpty()) {
            return v.aliases.isEmpty() ? null : v;
        }

        JsonObject properties = inputSchema.getAsJsonObject("properties");
        // args.get(name) still finds the value because unknown keys were never removed from args.
        for (String name : v.unknown) {
            String near = intendedParameter(name, args.get(name), properties, args);
            if (near != null) {
                v.intended.put(name, near);
            }
        }

        // Hard-refusal tools refuse on any unknown name; other tools refuse only when at least one
        // unknown name got a guess, and allowUnknown overrides both. Example: for a tool outside
        // HARD_REFUSAL, "projectname" against a declared projectName is guessed and refused. "zzz"
        // gets no guess, so the verdict goes back unrefused for annotate().
        v.refuse = !allowUnknown && (HARD_REFUSAL.contains(toolName) || !v.intended.isEmpty());
        return v;
    }

    /**
     * Параметр, которым, вероятно, является имя.
     *
     * <p>Сначала ищется совпадение без учёта регистра, затем ближайшее имя по
     * {@link NameSimilarity#distance} (не дальше 1 для имён до 5 символов,
     * иначе 2), затем параметр-перечисление, среди значений которого есть
     * переданная строка.
     *
     * @param name     неизвестное имя
     * @param supplied переданное под этим именем значение
     * @param props    {@code properties} схемы
     * @param args     аргументы вызова — чтобы не подсказать уже переданный параметр
     * @return имя параметра, {@code имя=значение} для перечисления либо {@code null}
     */
    static String intendedParameter(String name, JsonElement supplied, JsonObject props, JsonObject args) {
        // Service keys are candidates too, so "edtworkspace" resolves to edtWorkspace. Schema
        // properties come first in the set, which decides ties below.
        Set<String> candidates = new LinkedHashSet<>(props.keySet());
        candidates.addAll(SERVICE_KEYS);
        for (String exact : candidates) {
            if (exact.equalsIgnoreCase(name)) {
                return exact;
            }
        }
        // The threshold depends on the unknown name's length, not the candidate's. "mask" (4
        // chars) accepts distance 1; "nameMsk" (7 chars) accepts distance 2.
        int limit = name.length() <= 5 ? 1 : 2;
        String best = null;
        int bestCost = Integer.MAX_VALUE;
        for (String param : candidates) {
            int d = NameSimilarity.distance(name, param);
            // Strict less-than keeps the first candidate found at the lowest distance, so schema
            // order breaks ties.
            if (d <= limit && d < bestCost) {
                best = param;
                bestCost = d;
            }
        }
        if (best != null) {
            return best;
        }

        // Строковое значение, совпадающее со значением перечисления ещё не
        // переданного параметра.
        if (supplied != null && supplied.isJsonPrimitive() && supplied.getAsJsonPrimitive().isString()) {
            // Empty and boolean-looking strings are skipped, so a stray flag such as x="true" is
            // never matched to an enum value.
            String text = supplied.getAsString().trim();
            if (!text.isEmpty() && !"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                    // Parameters the call already supplies are skipped, so the hint never points
                    // at a value that is already set; non-object property schemas have no enum to
                    // read.
                    if (args.has(e.getKey()) || !e.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonElement enumerated = e.getValue().getAsJsonObject().get("enum");
                    if (enumerated == null || !enumerated.isJsonArray()) {
                        continue;
                    }
                    for (JsonElement option : enumerated.getAsJsonArray()) {
                        // Comparison is case-insensitive on the option's text, and the reply uses
                        // the option's own spelling. Example: kind="document" against an
                        // objectType enum holding "Document" yields "objectType=Document".
                        if (option.isJsonPrimitive() && option.getAsString().equalsIgnoreCase(text)) {
                            return e.getKey() + "=" + option.getAsString();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Результат, который вызов возвращает вместо исполнения:
     * {@code success:false} с кодом {@code UNKNOWN_PARAMETERS}.
     *
     * @return результат вызова, подлежащий возврату
     */
    public static JsonObject refusal(String toolName, Verdict verdict, JsonObject inputSchema) {
        // Besides the human-readable error text, the reply carries unknownParameters and, when
        // there are guesses, didYouMean, so a client can react without parsing prose.
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("code", "UNKNOWN_PARAMETERS");

        StringBuilder b = new StringBuilder()
                .append("Инструмент \"").append(toolName).append("\" не знает ")
                .append(verdict.unknown.size() == 1 ? "параметр" : "параметры")
                .append(": ").append(String.join(", ", verdict.unknown))
                .append(". Вызов отклонён, а не выполнен:");
        // The reason text depends only on HARD_REFUSAL membership, mirroring the two ways check()
        // sets refuse. A non-hard tool reaches refusal only through a guess.
        if (HARD_REFUSAL.contains(toolName)) {
            b.append(" у этого инструмента молча отброшенное имя меняет смысл вызова, а ответ")
                    .append(" при этом выглядит достоверным — усомниться в нём было бы нечем.");
        } else {
            b.append(" имя похоже на параметр этого инструмента, написанный иначе, —")
                    .append(" без него работа пошла бы так, будто условия не было, а ответ выглядел бы полным.");
        }
        if (!verdict.intended.isEmpty()) {
            b.append(" Похоже, имелось в виду: ");
            boolean first = true;
            for (Map.Entry<String, String> e : verdict.intended.entrySet()) {
                b.append(first ? "" : "; ").append(e.getKey()).append(" → ").append(e.getValue());
                first = false;
            }
            b.append('.');
        }
        // suggest() returns either one tool-specific explanation or a near-name list, or null; the
        // sentence is appended only when present.
        String suggestion = suggest(toolName, verdict, inputSchema);
        if (suggestion != null) {
            b.append(' ').append(suggestion);
        }
        // The common keys are written out here by hand rather than read from SERVICE_KEYS, so a
        // new service key must be added in both places.
        b.append(" Допустимые параметры: ").append(String.join(", ", verdict.known))
                .append("; общие для всех инструментов: edtWorkspace (в какой запущенной среде выполнять), ")
                .append(ALLOW_UNKNOWN).append('.');
        b.append(" Если имя нужно передать сознательно (эксперимент) — повтори")
                .append(" вызов с ").append(ALLOW_UNKNOWN).append("=true: параметр будет ПРОИГНОРИРОВАН,")
                .append(" работать он от этого не начнёт.");
        out.addProperty("error", b.toString());

        JsonArray unknown = new JsonArray();
        for (String name : verdict.unknown) {
            unknown.add(name);
        }
        out.add("unknownParameters", unknown);
        if (!verdict.intended.isEmpty()) {
            JsonObject intended = new JsonObject();
            for (Map.Entry<String, String> e : verdict.intended.entrySet()) {
                intended.addProperty(e.getKey(), e.getValue());
            }
            out.add("didYouMean", intended);
        }
        return out;
    }

    /**
     * Пояснение к отказу: особые случаи отдельных инструментов, иначе
     * ближайшие допустимые имена для неизвестных имён без подсказки.
     *
     * @param toolName    имя вызываемого инструмента
     * @param verdict     вердикт проверки
     * @param inputSchema объект, из которого берётся значение неизвестного имени
     * @return пояснение либо {@code null}
     */
    private static String suggest(String toolName, Verdict verdict, JsonObject inputSchema) {
        // The first special case hit among the unknown names returns at once. The reply therefore
        // holds at most one such explanation, and it replaces the generic near-name list.
        for (String name : verdict.unknown) {
            // Locale.ROOT keeps the lowercase comparison independent of the default locale.
            String key = name.toLowerCase(Locale.ROOT);
            // Only a primitive under the unknown name in the passed object yields a value;
            // anything else leaves it null. Only the yaxunit_tests branch reads it.
            String value = inputSchema != null && inputSchema.has(name)
                    && inputSchema.get(name).isJsonPrimitive()
                    ? inputSchema.get(name).getAsString() : null;

            // Both outcomes return: a value starting with "help" points to the help parameter, and
            // any other value explains how a test run is selected.
            if ("yaxunit_tests".equals(toolName)
                    && (key.equals("operation") || key.equals("action") || key.equals("op"))) {
                if (value != null && value.toLowerCase(Locale.ROOT).startsWith("help")) {
                    return "Справка этого инструмента вызывается параметром help"
                            + " (help=topics — каталог тем). Отказ здесь дороже обычного:"
                            + " без него вызов ушёл бы в прогон и ЗАПУСТИЛ 1С.";
                }
                return "Отдельного параметра операции у прогона тестов нет:"
                        + " что запускать, задают modules / tests / suites / tags,"
                        + " справку показывает help.";
            }

            if ("scope".equals(key) && ("code_search".equals(toolName) || "code_review".equals(toolName))) {
                return "Область работы задаётся не так: projectName — один проект"
                        + " (у code_search дополнительно searchAllProjects=true —"
                        + " он и его зависимые), objectName / modulePath(s) —"
                        + " конкретные модули, а у code_search ещё pathFilter —"
                        + " каталог или вид объектов. Поле scope в ОТВЕТЕ — это итог,"
                        + " а не параметр вызова.";
            }

            if ("sync_database".equals(toolName)
                    && (key.equals("dryrun") || key.equals("preview") || key.equals("whatif")
                    || key.equals("simulate") || key.equals("check") || key.equals("test"))) {
                return "Репетиции у обновления базы нет: такой вызов загрузил бы"
                        + " изменения ПО-НАСТОЯЩЕМУ. База не трогалась. Узнать,"
                        + " что уйдёт в базу и кто из участников (конфигурация,"
                        + " расширения) с ней расходится, не меняя её, —"
                        + " diagnoseUpdateState=true.";
            }

            // Applies only when nameFilter got no guess from intendedParameter(), so a found match
            // is not contradicted by this text.
            if ("namefilter".equals(key) && "list_modules".equals(toolName)
                    && !verdict.intended.containsKey(name)) {
                return "Отбор по имени здесь задаётся objectName (модули одного объекта)"
                        + " или objectType (модули объектов одного вида); подстрочный фильтр"
                        + " по именам МЕТОДОВ есть у code_structure (nameFilter).";
            }
        }

        // Generic fallback for names without a guess. Each hit becomes "name — возможно, a или b",
        // the hits are joined with "; " and a final period is added. No hits at all gives null.
        List<String> near = new ArrayList<>();
        for (String name : verdict.unknown) {
            if (verdict.intended.containsKey(name)) {
                continue;
            }
            List<String> hit = NameSimilarity.closest(verdict.known, name, 2);
            if (!hit.isEmpty()) {
                near.add(name + " — возможно, " + String.join(" или ", hit));
            }
        }
        return near.isEmpty() ? null : String.join("; ", near) + ".";
    }

    /**
     * Пояснить исполненный вызов: принятые синонимы и проигнорированные имена.
     *
     * @param response результат исполненного вызова
     * @param v        вердикт проверки; для {@code null} ничего не делается
     */
    public static void annotate(JsonObject response, Verdict v) {
        // A null verdict is what check() returns when there is nothing to report, so there is
        // nothing to add.
        if (response == null || v == null) {
            return;
        }
        // Aliases are reported even when no names were unknown, since check() returns a verdict
        // for aliases alone.
        if (!v.aliases.isEmpty()) {
            JsonObject aliases = new JsonObject();
            for (Map.Entry<String, String> e : v.aliases.entrySet()) {
                aliases.addProperty(e.getKey(), e.getValue());
            }
            response.add("parameterAliases", aliases);
            response.addProperty("parameterAliasesNote",
                    "Эти имена параметров у инструмента зовутся иначе — вызов выполнен"
                            + " по каноническим именам справа. Дальше можно"
                            + " писать их сразу.");
        }
        if (v.unknown.isEmpty()) {
            return;
        }
        // check() never removes unknown keys from args. This list tells the reader the result was
        // produced as if those names had not been passed.
        JsonArray ignored = new JsonArray();
        for (String name : v.unknown) {
            ignored.add(name);
        }
        response.add("ignoredParameters", ignored);
        response.addProperty("ignoredParametersNote",
                "Таких параметров у инструмента нет, и в работе они НЕ участвовали:"
                        + " результат получен так, будто их не передавали. Если ими"
                        + " задавалось сужение или режим — итог относится ко"
                        + " всему объёму, а не к заказанной части. Допустимые имена —"
                        + " в схеме инструмента.");
    }
}
