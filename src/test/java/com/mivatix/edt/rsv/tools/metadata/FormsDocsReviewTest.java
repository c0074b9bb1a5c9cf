/*
 * Checks `get_form_image` in structure and picture form, `get_platform_docs` lookup in either
 * language, and `code_review` with and without its review bundle. The review test uninstalls that
 * bundle from the running OSGi framework. In finally it reinstalls the bundle from the classpath
 * jar and resolves it, so later tests find it again.
 */
package com.mivatix.edt.rsv.tools.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Harness;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.FrameworkWiring;

/** get_form_image, get_platform_docs and code_review over MCP. */
class FormsDocsReviewTest {

	@Test
	void formStructureAndPicture() throws Exception {
		// `structure` returns the form's item tree as JSON, with the table's columns nested under
		// `items`. The columns carry no title here.
		JsonObject structure = Harness.tool("get_form_image",
			"{\"objectName\":\"Документ.ПоступлениеТоваров.Форма.ФормаДокумента\",\"format\":\"structure\"}");
		assertEquals("[{\"type\":\"FormField\",\"name\":\"Склад\",\"title\":\"Склад\",\"dataPath\":\"Объект.Склад\"},"
			+ "{\"type\":\"Table\",\"name\":\"Товары\",\"title\":\"Товары\",\"dataPath\":\"Объект.Товары\",\"items\":["
			+ "{\"type\":\"FormField\",\"name\":\"ТоварыНоменклатура\",\"dataPath\":\"Объект.Товары.Номенклатура\"},"
			+ "{\"type\":\"FormField\",\"name\":\"ТоварыКоличество\",\"dataPath\":\"Объект.Товары.Количество\"}]}]",
			structure.get("items").toString());

		// Without `format` the tool draws a PNG at `imagePath`. `elements` counts all four items,
		// the two columns included, and the file's height must match the reported height.
		JsonObject picture = Harness.tool("get_form_image", "{\"objectName\":\"Document.ПоступлениеТоваров\",\"formName\":\"ФормаДокумента\"}");
		assertEquals(4, picture.get("elements").getAsInt());
		BufferedImage png = ImageIO.read(new File(picture.get("imagePath").getAsString()));
		assertEquals(picture.get("height").getAsInt(), png.getHeight());
	}

	@Test
	void docsByRussianAndEnglishNamesAndAnUnknownOne() throws Exception {
		// Lookup by Russian name ignores case.
		JsonObject message = Harness.tool("get_platform_docs", "{\"name\":\"сообщить\"}");
		assertEquals("Сообщить(<ТекстСообщения>, <Статус>)", message.get("syntax").getAsString());
		// An English Type.method name also resolves, and the other-language name is returned as
		// `otherName`.
		JsonObject add = Harness.tool("get_platform_docs", "{\"name\":\"ValueTable.Add\",\"language\":\"en\"}");
		assertEquals("Add()", add.get("syntax").getAsString());
		assertEquals("Добавить", add.get("otherName").getAsString());
		// An unknown name fails with the nearest known name.
		JsonObject unknown = Harness.tool("get_platform_docs", "{\"name\":\"СтрНайтиВсе\"}");
		assertFalse(unknown.get("success").getAsBoolean());
		assertEquals("СтрНайти", unknown.get("didYouMean").getAsString());
	}

	@Test
	void reviewFindsALongMethodAndNothingInACleanModule() throws Exception {
		String ext = "\"projectName\":\"DemoExt\",\"modulePath\":\"CommonModules/";
		JsonObject longOne = Harness.tool("code_review", "{" + ext + "Расш_Длинный/Module.bsl\"}");
		// The first finding in the long module must be long-method, and the scope names the single
		// module reviewed.
		assertEquals("long-method", longOne.getAsJsonArray("findings").get(0).getAsJsonObject().get("rule").getAsString(), longOne.toString());
		assertEquals("модули [CommonModules/Расш_Длинный/Module.bsl]", longOne.get("scope").getAsString());
		assertEquals(0, Harness.tool("code_review", "{" + ext + "Расш_Отладка/Module.bsl\"}").get("total").getAsInt());

		// Looks the review bundle up by symbolic name. If it is missing, `review` stays null and
		// the uninstall call fails the test.
		Bundle review = null;
		for (Bundle b : Harness.BUNDLE.getBundleContext().getBundles()) {
			if ("com.mivatix.edt.rsv.codereview".equals(b.getSymbolicName())) review = b;
		}
		review.uninstall();
		try {
			JsonObject missing = Harness.tool("code_review", "{" + ext + "Расш_Длинный/Module.bsl\"}");
			assertTrue(missing.get("error").getAsString().startsWith("Не установлен бесплатный компонент код-ревью"), missing.toString());
		} finally {
			// The jar is the first classpath entry containing codereview. It is installed by
			// reference and then resolved through the system bundle's FrameworkWiring.
			String jar = java.util.Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> e.contains("codereview")).findFirst().get();
			Bundle back = Harness.BUNDLE.getBundleContext().installBundle("reference:" + new File(jar).toURI());
			Harness.BUNDLE.getBundleContext().getBundle(0).adapt(FrameworkWiring.class).resolveBundles(java.util.List.of(back));
		}
	}
}
