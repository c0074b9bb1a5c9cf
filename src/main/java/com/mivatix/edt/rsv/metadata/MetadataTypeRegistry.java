/*
 * Keeps one fixed, ordered table of metadata types, each with its canonical name, collection
 * getter name, folder under Configuration/, and whether it has forms and modules. A static
 * initializer indexes the table by canonical name and builds a separate map from Russian type
 * names to canonical names, so lookups by name, by folder or by Russian alias all resolve to the
 * same entries. The name-keyed lookups (get, getCollectionMethod, getFolderName, isKnown) match
 * only exact canonical names, so a Russian name must first pass through canonicalType or
 * byRussianName. All state is built once when the class loads and is only read afterwards.
 */
package com.mivatix.edt.rsv.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Единый реестр типов метаданных 1С: для каждого типа — getter коллекции,
 * имя подпапки в {@code Configuration/} и флаги наличия форм и модулей.
 *
 * <p>Дополнительно хранит соответствие русских имён типов каноническим.
 */
public final class MetadataTypeRegistry {

	/**
	 * Описание типа объекта метаданных (как оно пишется в формулах
	 * {@code Catalog.<Name>}, {@code Document.<Name>}).
	 */
	public static final class TypeEntry {
		/** Каноническое имя типа. */
		public final String name;
		/** Метод {@code EObject} для обращения к коллекции. */
		public final String getterMethod;
		/** Имя подпапки в {@code Configuration/} (`Catalogs`, `Documents`, ...). */
		public final String folderName;
		/** true — у типа есть формы. */
		public final boolean hasForms;
		/** true — у типа есть модули. */
		public final boolean hasModules;

		/**
		 * The constructor is private, so entries can be created only inside MetadataTypeRegistry,
		 * and all five fields are final, so an entry never changes after the ENTRIES list is
		 * built.
		 */
		private TypeEntry(String name, String getterMethod, String folderName,
		                  boolean hasForms, boolean hasModules) {
			this.name = name;
			this.getterMethod = getterMethod;
			this.folderName = folderName;
			this.hasForms = hasForms;
			this.hasModules = hasModules;
		}
	}

	/**
	 * The order of this list is the order seen by getAll, getWithForms and getWithModules, and it
	 * decides which entry getTypeByFolder finds first; for example the Catalog entry gives getter
	 * getCatalogs, folder Catalogs, with forms and modules both true, while Role has neither forms
	 * nor modules.
	 */
	private static final List<TypeEntry> ENTRIES = Collections.unmodifiableList(new ArrayList<>(List.of(
		// --- Базовые объекты ---
		new TypeEntry("Catalog",                    "getCatalogs",                    "Catalogs",                    true,  true),
		new TypeEntry("Document",                   "getDocuments",                   "Documents",                   true,  true),
		new TypeEntry("InformationRegister",        "getInformationRegisters",        "InformationRegisters",        true,  true),
		new TypeEntry("AccumulationRegister",       "getAccumulationRegisters",       "AccumulationRegisters",       true,  true),
		new TypeEntry("AccountingRegister",         "getAccountingRegisters",         "AccountingRegisters",         true,  true),
		new TypeEntry("CalculationRegister",        "getCalculationRegisters",        "CalculationRegisters",        true,  true),
		new TypeEntry("Enum",                       "getEnums",                       "Enums",                       true,  true),
		new TypeEntry("Report",                     "getReports",                     "Reports",                     true,  true),
		new TypeEntry("DataProcessor",              "getDataProcessors",              "DataProcessors",              true,  true),
		new TypeEntry("ExchangePlan",               "getExchangePlans",               "ExchangePlans",               true,  true),
		new TypeEntry("ChartOfAccounts",            "getChartsOfAccounts",            "ChartsOfAccounts",            true,  true),
		new TypeEntry("ChartOfCharacteristicTypes", "getChartsOfCharacteristicTypes", "ChartsOfCharacteristicTypes", true,  true),
		new TypeEntry("ChartOfCalculationTypes",    "getChartsOfCalculationTypes",    "ChartsOfCalculationTypes",    true,  true),
		new TypeEntry("BusinessProcess",            "getBusinessProcesses",           "BusinessProcesses",           true,  true),
		new TypeEntry("Task",                       "getTasks",                       "Tasks",                       true,  true),

		// --- Модули / общие ---
		new TypeEntry("CommonModule",               "getCommonModules",               "CommonModules",               false, true),
		new TypeEntry("CommonForm",                 "getCommonForms",                 "CommonForms",                 true,  true),
		new TypeEntry("CommonCommand",              "getCommonCommands",              "CommonCommands",              false, true),
		new TypeEntry("Subsystem",                  "getSubsystems",                  "Subsystems",                  true,  false),
		new TypeEntry("Role",                       "getRoles",                       "Roles",                       false, false),
		new TypeEntry("Constant",                   "getConstants",                   "Constants",                   true,  true),

		// --- Общие структуры ---
		new TypeEntry("CommonAttribute",            "getCommonAttributes",            "CommonAttributes",            false, false),
		new TypeEntry("DefinedType",                "getDefinedTypes",                "DefinedTypes",                false, false),
		new TypeEntry("FilterCriterion",            "getFilterCriteria",              "FilterCriteria",              true,  true),
		new TypeEntry("SessionParameter",           "getSessionParameters",           "SessionParameters",           false, false),
		new TypeEntry("FunctionalOption",           "getFunctionalOptions",           "FunctionalOptions",           false, false),
		new TypeEntry("FunctionalOptionsParameter", "getFunctionalOptionsParameters", "FunctionalOptionsParameters", false, false),
		new TypeEntry("EventSubscription",          "getEventSubscriptions",          "EventSubscriptions",          false, false),
		new TypeEntry("ScheduledJob",               "getScheduledJobs",               "ScheduledJobs",               false, false),
		new TypeEntry("DocumentJournal",            "getDocumentJournals",            "DocumentJournals",            true,  true),
		new TypeEntry("DocumentNumerator",          "getDocumentNumerators",          "DocumentNumerators",          false, false),
		new TypeEntry("Sequence",                   "getSequences",                   "Sequences",                   false, true),
		new TypeEntry("WebService",                 "getWebServices",                 "WebServices",                 false, true),
		new TypeEntry("HTTPService",                "getHttpServices",                "HTTPServices",                false, true),
		new TypeEntry("WSReference",                "getWsReferences",                "WSReferences",                false, false),
		new TypeEntry("XDTOPackage",                "getXDTOPackages",                "XDTOPackages",                false, false),
		new TypeEntry("ExternalDataSource",         "getExternalDataSources",         "ExternalDataSources",         false, false),
		new TypeEntry("IntegrationService",         "getIntegrationServices",         "IntegrationServices",         false, true),
		new TypeEntry("Style",                      "getStyles",                      "Styles",                      false, false),
		new TypeEntry("StyleItem",                  "getStyleItems",                  "StyleItems",                  false, false),
		new TypeEntry("Language",                   "getLanguages",                   "Languages",                   false, false),
		new TypeEntry("CommonPicture",              "getCommonPictures",              "CommonPictures",              false, false),
		new TypeEntry("CommonTemplate",             "getCommonTemplates",             "CommonTemplates",             false, false),
		new TypeEntry("SettingsStorage",            "getSettingsStorages",            "SettingsStorages",            true,  true),
		new TypeEntry("CommandGroup",               "getCommandGroups",               "CommandGroups",               false, false),

		// --- Внешние объекты ---
		new TypeEntry("ExternalDataProcessor",      "getExternalDataProcessors",      "ExternalDataProcessors",      true,  true),
		new TypeEntry("ExternalReport",             "getExternalReports",             "ExternalReports",             true,  true)
	)));

	/**
	 * Keyed by the exact, case-sensitive canonical name, so "catalog" or "Справочник" finds
	 * nothing here; only "Catalog" does.
	 */
	private static final Map<String, TypeEntry> BY_NAME;

	/** Маппинг русских alias'ов → канонический. */
	private static final Map<String, String> RU_TYPE_MAP;

	static {
		// If two entries ever shared a canonical name, put would keep the later one here, while
		// getTypeByFolder scans the list and returns the earlier one.
		Map<String, TypeEntry> m = new HashMap<>();
		for (TypeEntry e : ENTRIES) m.put(e.name, e);
		BY_NAME = java.util.Collections.unmodifiableMap(m);

		// Every value put into this map is a canonical name that exists in ENTRIES, so a name
		// converted by canonicalType can then be found by get; some types, such as DefinedType or
		// WebService, have no Russian key and can only be reached by their canonical name.
		Map<String, String> ru = new HashMap<>();
		// Главное — справочник. Документ. Регистры. Отчёт/обработка/модули.
		ru.put("Справочник",                    "Catalog");
		ru.put("Документ",                      "Document");
		ru.put("РегистрСведений",               "InformationRegister");
		ru.put("РегистрНакопления",             "AccumulationRegister");
		ru.put("РегистрБухгалтерии",            "AccountingRegister");
		ru.put("РегистрРасчета",                "CalculationRegister");
		// Keys are compared as exact strings, so spellings with "е" and "ё" need separate keys
		// that map to the same type; the same applies to Report, ChartOfCalculationTypes and
		// ExternalReport below.
		ru.put("РегистрРасчёта",                "CalculationRegister");
		ru.put("Перечисление",                  "Enum");
		ru.put("Отчет",                         "Report");
		ru.put("Отчёт",                         "Report");
		ru.put("Обработка",                     "DataProcessor");
		ru.put("ОбщийМодуль",                   "CommonModule");
		ru.put("ПланСчетов",                    "ChartOfAccounts");
		ru.put("ПланВидовХарактеристик",        "ChartOfCharacteristicTypes");
		ru.put("ПланВидовРасчета",              "ChartOfCalculationTypes");
		ru.put("ПланВидовРасчёта",              "ChartOfCalculationTypes");
		ru.put("БизнесПроцесс",                 "BusinessProcess");
		ru.put("Задача",                        "Task");
		ru.put("ПланОбмена",                    "ExchangePlan");
		// Структурные
		ru.put("Подсистема",                    "Subsystem");
		ru.put("Роль",                          "Role");
		ru.put("ОбщаяКоманда",                  "CommonCommand");
		ru.put("ОбщаяФорма",                    "CommonForm");
		// The plural form is a second key for CommonForm, so two entries of russianNames() lead to
		// the same canonical type.
		ru.put("ОбщиеФормы",                    "CommonForm"); // alias
		ru.put("ВнешняяОбработка",              "ExternalDataProcessor");
		ru.put("ВнешнийОтчет",                  "ExternalReport");
		ru.put("ВнешнийОтчёт",                  "ExternalReport");
		ru.put("Константа",                     "Constant");
		ru.put("ЖурналДокументов",              "DocumentJournal");
		ru.put("КритерийОтбора",                "FilterCriterion");
		ru.put("Последовательность",            "Sequence");
		ru.put("ОбщаяКартинка",                 "CommonPicture");
		ru.put("ОбщийМакет",                    "CommonTemplate");
		ru.put("ХранилищеНастроек",             "SettingsStorage");
		ru.put("ГруппаКоманд",                  "CommandGroup");
		ru.put("ВнешнийИсточникДанных",         "ExternalDataSource");
		ru.put("СервисИнтеграции",              "IntegrationService");
		ru.put("Язык",                          "Language");
		ru.put("Стиль",                         "Style");
		// Wrapped as unmodifiable so that callers of russianNames() cannot change the lookup
		// through the returned key set.
		RU_TYPE_MAP = java.util.Collections.unmodifiableMap(ru);
	}

	/** Все известные типы (unmodifiable). */
	public static List<TypeEntry> getAll() {
		// Returns the shared list itself rather than a copy; it cannot be modified, so all callers
		// see the same order.
		return ENTRIES;
	}

	/**
	 * Канонический тип по русскому alias'у (или null, если не русский).
	 */
	public static String byRussianName(String uiName) {
		// The map holds only Russian keys, so a canonical English name also gives null:
		// "Справочник" gives "Catalog", but "Catalog" gives null.
		return uiName == null ? null : RU_TYPE_MAP.get(uiName);
	}

	/** Множество всех русских алиасов (для итерирования). */
	public static java.util.Set<String> russianNames() {
		// The returned set is a view of an unmodifiable HashMap, so it cannot be changed and its
		// iteration order is not specified.
		return RU_TYPE_MAP.keySet();
	}

	/** Возвращает каноническое имя — если на вход русский, конвертирует,
	 *  иначе возвращает как есть. */
	public static String canonicalType(String type) {
		// Unlike byRussianName, an unknown or already canonical name passes through unchanged:
		// "Документ" gives "Document", "Document" stays "Document", and "Foo" stays "Foo", so the
		// result is not guaranteed to be a registered type; isKnown checks that.
		if (type == null) return null;
		String c = RU_TYPE_MAP.get(type);
		return c != null ? c : type;
	}

	/** Типы с формами (unmodifiable). */
	public static List<TypeEntry> getWithForms() {
		// Builds a new list on every call, keeping ENTRIES order; Subsystem is included (forms
		// true, modules false) and CommonModule is not.
		var out = new java.util.ArrayList<TypeEntry>();
		for (TypeEntry e : ENTRIES) if (e.hasForms) out.add(e);
		return java.util.Collections.unmodifiableList(out);
	}

	/** Типы с модулями (unmodifiable). */
	public static List<TypeEntry> getWithModules() {
		// The mirror image of getWithForms: CommonModule and Sequence are included, Subsystem is
		// not, and types such as Role appear in neither list.
		var out = new java.util.ArrayList<TypeEntry>();
		for (TypeEntry e : ENTRIES) if (e.hasModules) out.add(e);
		return java.util.Collections.unmodifiableList(out);
	}

	/**
	 * Looks up the canonical name only and returns null both for unknown names and for Russian
	 * names that have not been converted.
	 */
	public static TypeEntry get(String typeName) {
		return BY_NAME.get(typeName);
	}

	/** Имя EObject getter-а для типа (`getCatalogs` и т.п.) или null. */
	public static String getCollectionMethod(String typeName) {
		// Returns null when the name is not registered, so callers must handle a missing getter
		// before using the name.
		TypeEntry e = BY_NAME.get(typeName);
		return e != null ? e.getterMethod : null;
	}

	/** Подпапка в Configuration/ для типа или null. */
	public static String getFolderName(String typeName) {
		// Same lookup as getCollectionMethod: "Catalog" gives "Catalogs", and an unknown or
		// Russian name gives null.
		TypeEntry e = BY_NAME.get(typeName);
		return e != null ? e.folderName : null;
	}

	/** Тип по папке. Null — папка неизвестна. */
	public static String getTypeByFolder(String folderName) {
		// A linear, case-sensitive scan in list order: "Catalogs" gives "Catalog", "catalogs"
		// gives null, and a null folder matches nothing because equals(null) is false.
		for (TypeEntry e : ENTRIES)
			if (e.folderName.equals(folderName)) return e.name;
		return null;
	}

	/**
	 * Only canonical names count, so isKnown("Справочник") is false until the name is passed
	 * through canonicalType.
	 */
	public static boolean isKnown(String typeName) {
		return BY_NAME.containsKey(typeName);
	}

	private MetadataTypeRegistry() {}
}
