/*
 * Tests the /admin endpoint and the AdminDialogDismisser with admin mode switched by the
 * edt.rsv.admin system property, which tests set and the AfterEach clears. Outside admin mode
 * /admin must answer 403 with error admin_disabled. Inside it, the JSON state must show the
 * protection state, the licence status at start, the tools, pending calls and blocking dialogs.
 * The dismisser test opens a real SWT modal shell on a UI thread of its own and waits for the
 * shell to be disposed.
 */
package com.mivatix.edt.rsv.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.Harness;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /admin and the dialog dismisser, in and out of admin mode (-Dedt.rsv.admin=true). */
class AdminModeTest {

	/**
	 * The property is cleared after every test because the first test expects the running server
	 * to honour it as soon as it is set, so a leftover value would put later tests in admin mode.
	 */
	@AfterEach
	void leaveAdminMode() {
		System.clearProperty("edt.rsv.admin");
	}

	private static HttpResponse<String> admin() throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Harness.mcpPort() + "/admin"))
			.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void adminRefusesOutsideAdminModeAndAnswersTheStateInIt() throws Exception {
		HttpResponse<String> refused = admin();
		assertEquals(403, refused.statusCode());
		assertEquals("admin_disabled", JsonParser.parseString(refused.body()).getAsJsonObject().get("error").getAsString());

		System.setProperty("edt.rsv.admin", "true");
		JsonObject state = JsonParser.parseString(admin().body()).getAsJsonObject();
		assertEquals("DEV_MODE", state.getAsJsonObject("protection").get("state").getAsString());
		assertEquals("NOT_REGISTERED", state.get("licenseStatusAtStart").getAsString());
		assertTrue(state.getAsJsonArray("tools").toString().contains("list_metadata_objects"), state.toString());
		assertTrue(state.has("pendingCalls") && state.has("blockingDialogs"));
	}

	@Test
	void theDismisserClosesAModalDialog() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		// The dialog is opened with the framework's SWT, on a thread that runs its display.
		Class<?> displayType = Harness.load("org.eclipse.swt.widgets.Display");
		Class<?> shellType = Harness.load("org.eclipse.swt.widgets.Shell");
		// APPLICATION_MODAL together with DIALOG_TRIM makes the shell a modal dialog, the kind the
		// dismisser must close.
		int style = Harness.load("org.eclipse.swt.SWT").getField("APPLICATION_MODAL").getInt(null)
			| Harness.load("org.eclipse.swt.SWT").getField("DIALOG_TRIM").getInt(null);
		CompletableFuture<Object> shown = new CompletableFuture<>();
		CompletableFuture<Boolean> closed = new CompletableFuture<>();
		Thread ui = new Thread(() -> {
			try {
				Object display = displayType.getConstructor().newInstance();
				Object shell = shellType.getConstructor(displayType, int.class).newInstance(display, style);
				shellType.getMethod("setText", String.class).invoke(shell, "Вопрос среды");
				shellType.getMethod("open").invoke(shell);
				shown.complete(shell);
				// The loop dispatches this display's events until the shell is disposed or 20 s
				// pass; sleeping 20 ms whenever nothing was dispatched keeps it from spinning.
				long deadline = System.currentTimeMillis() + 20_000;
				while (!(Boolean) shellType.getMethod("isDisposed").invoke(shell) && System.currentTimeMillis() < deadline) {
					if (!(Boolean) displayType.getMethod("readAndDispatch").invoke(display)) Thread.sleep(20);
				}
				boolean disposed = (Boolean) shellType.getMethod("isDisposed").invoke(shell);
				displayType.getMethod("dispose").invoke(display);
				closed.complete(disposed);
			} catch (Throwable t) {
				shown.completeExceptionally(t);
				closed.completeExceptionally(t);
			}
		}, "test UI");
		ui.start();
		// Admin mode and the dismisser start only once the shell is open, so a dialog is already
		// waiting; closed gets 25 s, more than the UI thread's 20 s deadline, so a shell left open
		// ends as false rather than a timeout.
		shown.get(20, TimeUnit.SECONDS);
		System.setProperty("edt.rsv.admin", "true");
		Harness.call("com.mivatix.edt.rsv.server.AdminDialogDismisser", "start");
		assertTrue(closed.get(25, TimeUnit.SECONDS), "the modal dialog was closed");
	}
}
