/*
 * Shows a modal dialog where the user copies this machine's identifier and then either enters an
 * activation code or asks for a trial, blocking in its own event loop until the shell is disposed.
 * Each request button hands the work to a new thread. That thread checks that the license cache
 * folder is writable, calls the license client, writes the returned license to the cache and
 * reports back through asyncExec. On success a flag is set that open() returns after its loop, and
 * the shell closes six seconds later. On failure the buttons are re-enabled for a retry, and they
 * stay disabled while a request runs.
 */
package com.mivatix.edt.rsv.license;

import com.mivatix.edt.rsv.Activator;

import java.io.File;
import java.io.FileWriter;
import java.time.LocalDate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Activation dialog for the EDT MCP Server.
 *
 * <p>User flow:
 * <ol>
 *   <li>The dialog shows the machine ID, which can be copied to the clipboard</li>
 *   <li>User enters the activation code received with the subscription and clicks "Activate"</li>
 *   <li>Alternatively, user requests a trial period</li>
 * </ol>
 *
 * <p>Network operations run in a background thread, results are posted back via {@code asyncExec}.
 */
public class RegistrationDialog {

	/**
	 * Owner of the dialog shell, and the shell that centerOnParent positions against.
	 */
	private final Shell parentShell;
	/** Optional banner text shown above the form. May be null. */
	private final String notice;
	/**
	 * Set by a background thread only after the server accepts the request and the license file is
	 * written. open() returns it when its loop ends, so it stays false on cancel, on closing the
	 * window, or on any failure.
	 */
	private boolean activationSucceeded = false;

	/**
	 * Same as the two-argument constructor with no notice, so no banner row is built.
	 */
	public RegistrationDialog(Shell parentShell) {
		this(parentShell, null);
	}

	public RegistrationDialog(Shell parentShell, String notice) {
		this.parentShell = parentShell;
		this.notice = notice;
	}

	/**
	 * Opens the dialog and blocks until dismissed.
	 *
	 * @return {@code true} if a valid license was successfully activated
	 */
	public boolean open() {
		// All three identifiers are computed once, before any widget exists, and captured by the
		// copy button and both request threads, so the copied value is the same one that is sent.
		String machineId = MachineIdGenerator.getLicensingId();
		// Legacy-format identifiers, also sent with the request.
		String oldMachineId = MachineIdGenerator.getStableMachineId();
		String oldMachineId2 = MachineIdGenerator.generateLegacyV2();

		// Application-modal shell with a two-column grid: label and field rows use one column
		// each, while fullRow() spans banners, separators, status and buttons across both.
		Shell shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("MCP:RSV Server — Активация лицензии");
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 20;
		layout.marginHeight = 15;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		shell.setLayout(layout);

		// Optional notice banner
		if (notice != null && !notice.trim().isEmpty()) {
			Label noticeLabel = new Label(shell, SWT.WRAP);
			noticeLabel.setText(notice);
			GridData ng = fullRow();
			// The width hint makes the wrapping label break lines at 460 pixels instead of
			// widening the dialog to fit a long notice on one line.
			ng.widthHint = 460;
			noticeLabel.setLayoutData(ng);
			// Derives a bold font from the label's current one and disposes it with the shell; any
			// failure leaves the notice in the default font.
			try {
				FontData[] fd = noticeLabel.getFont().getFontData();
				fd[0].setStyle(SWT.BOLD);
				Font bold = new Font(shell.getDisplay(), fd);
				noticeLabel.setFont(bold);
				shell.addDisposeListener(e -> bold.dispose());
			} catch (Exception ignored) {
			}
			separator(shell);
		}

		// Intro
		Label intro = new Label(shell, SWT.WRAP);
		intro.setText("Введите код активации, полученный при покупке подписки.\n"
				+ "Или нажмите «Получить пробный период» для бесплатного тестирования.");
		intro.setLayoutData(fullRow());
		separator(shell);

		// Machine ID row: label + machine ID + copy button
		Label idLabel = new Label(shell, SWT.NONE);
		idLabel.setText("ID компьютера:");
		idLabel.setLayoutData(labelData());

		Composite idRow = new Composite(shell, SWT.NONE);
		GridLayout idLayout = new GridLayout(2, false);
		idLayout.marginWidth = 0;
		idLayout.marginHeight = 0;
		idLayout.horizontalSpacing = 6;
		idRow.setLayout(idLayout);
		idRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label machineIdLabel = new Label(idRow, SWT.NONE);
		machineIdLabel.setText(machineId);
		// Stays null if the Courier New font cannot be made; the label then keeps its default font
		// and no disposal is registered.
		Font mono = null;
		try {
			FontData[] fd = machineIdLabel.getFont().getFontData();
			fd[0].setName("Courier New");
			mono = new Font(shell.getDisplay(), fd);
			machineIdLabel.setFont(mono);
		} catch (Exception ignored) {
		}
		machineIdLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button copyBtn = new Button(idRow, SWT.PUSH);
		copyBtn.setText("Копировать");
		copyBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		final Font fontToDispose = mono;
		copyBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new clipboard is opened and disposed on every click, holding the identifier as
				// plain text.
				Clipboard cb = new Clipboard(shell.getDisplay());
				cb.setContents(new Object[] { machineId }, new Transfer[] { TextTransfer.getInstance() });
				cb.dispose();
				copyBtn.setText("Скопировано!");
				// Restores the caption after 2000 ms; the disposed check covers the dialog being
				// closed within that time.
				shell.getDisplay().timerExec(2000, () -> {
					if (!copyBtn.isDisposed())
						copyBtn.setText("Копировать");
				});
			}
		});

		separator(shell);

		// Activation code field
		Label codeLabel = new Label(shell, SWT.NONE);
		codeLabel.setText("Код активации:");
		codeLabel.setLayoutData(labelData());

		Text codeText = new Text(shell, SWT.BORDER);
		codeText.setMessage("Например: ACT-DEV-A1B2C3D4E5");
		codeText.setLayoutData(fieldData());

		separator(shell);

		// Status label (spans 2 columns)
		Label statusLabel = new Label(shell, SWT.WRAP);
		statusLabel.setText(" ");
		GridData statusGd = fullRow();
		// Reserves a fixed 40-pixel height for status text, because the dialog is sized once by
		// pack() before any status message arrives.
		statusGd.heightHint = 40;
		statusLabel.setLayoutData(statusGd);

		// Buttons row
		Composite buttonRow = new Composite(shell, SWT.NONE);
		GridLayout btnLayout = new GridLayout(3, false);
		btnLayout.marginWidth = 0;
		buttonRow.setLayout(btnLayout);
		buttonRow.setLayoutData(fullRow());

		Button trialBtn = new Button(buttonRow, SWT.PUSH);
		trialBtn.setText("Получить пробный период");
		// This button grabs the spare width of the three-column row, which pushes Cancel and
		// Activate to the right edge.
		trialBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

		Button cancelBtn = new Button(buttonRow, SWT.PUSH);
		cancelBtn.setText("Отмена");
		cancelBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		Button activateBtn = new Button(buttonRow, SWT.PUSH);
		activateBtn.setText("Активировать");
		activateBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// Pressing Enter in the dialog triggers activation.
		shell.setDefaultButton(activateBtn);

		// --- Actions ---

		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the loop in open(), which then returns the flag, still
				// false on this path.
				shell.dispose();
			}
		});

		activateBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Surrounding whitespace is dropped, so a code pasted with spaces or a trailing
				// newline is sent without them; a blank field is rejected before any thread
				// starts.
				String key = codeText.getText().trim();
				if (key.isEmpty()) {
					statusLabel.setText("Ошибка: введите код активации.");
					codeText.setFocus();
					return;
				}
				// Buttons are disabled before the thread starts so a second click cannot launch a
				// parallel request; only updateUiOnError turns them back on.
				setButtonsEnabled(activateBtn, trialBtn, cancelBtn, false);
				statusLabel.setText("Подключение к серверу лицензий...");

				// The request runs off the UI thread so the dialog keeps repainting; results reach
				// the widgets only through the updateUiOn helpers.
				new Thread(() -> performActivation(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
						machineId, oldMachineId, oldMachineId2, key)).start();
			}
		});

		trialBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setButtonsEnabled(activateBtn, trialBtn, cancelBtn, false);
				statusLabel.setText("Запрос пробного периода...");

				new Thread(() -> performTrialRequest(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
						machineId, oldMachineId, oldMachineId2)).start();
			}
		});

		shell.pack();
		// Width is at least 520 pixels: a packed width of 480 becomes 520, while 600 is kept; the
		// packed height is unchanged.
		shell.setSize(Math.max(shell.getSize().x, 520), shell.getSize().y);
		centerOnParent(shell);

		// The Courier New font is disposed together with the shell, because the label uses it
		// until then.
		if (fontToDispose != null) {
			shell.addDisposeListener(e -> fontToDispose.dispose());
		}

		shell.open();
		Display display = shell.getDisplay();
		// Returns only once the shell is disposed, whether by Cancel, by closing the window, or by
		// the timer after a success.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return activationSucceeded;
	}

	// --- Background operations ---

	private void performActivation(Shell shell, Label statusLabel, Button activateBtn,
			Button trialBtn, Button cancelBtn,
			String machineId, String oldMachineId, String oldMachineId2, String activationKey) {
		// Runs on the background thread, and each path ends by reporting through updateUiOnSuccess
		// or updateUiOnError. Any exception, including one from the license client, becomes a
		// connection error message.
		try {
			// Verify the activation cache directory is writable before calling the server.
			String cacheErr = probeCacheWritable();
			// A non-null result means the probe failed, and the server is then never contacted.
			if (cacheErr != null) {
				updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
						"Не удалось записать файл в папку " + LicenseCache.getCacheDirPath()
								+ ".\nПричина: " + cacheErr
								+ "\n\nПроверьте права на эту папку и добавьте javaw.exe в исключения антивируса,"
								+ " затем повторите активацию.");
				return;
			}

			LicenseWebhookClient.ActivationRequest req = new LicenseWebhookClient.ActivationRequest();
			req.machineId = machineId;
			req.oldMachineId = oldMachineId;
			req.oldMachineId2 = oldMachineId2;
			req.activationCode = activationKey;
			// The OS text is the name plus the version, separated by a space; a missing name
			// becomes "unknown" and a missing version becomes empty.
			req.os = System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", "");
			req.pluginVersion = Activator.getPluginVersion();

			LicenseWebhookClient.ActivationResponse response = LicenseWebhookClient.activate(req);

			// Only a successful response is written, and the flag is set only after the write
			// succeeds, so a server success followed by a failed write still makes open() return
			// false.
			if (response.success) {
				String saveErr = saveLicense(machineId, response);
				if (saveErr == null) {
					activationSucceeded = true;
					updateUiOnSuccess(shell, statusLabel,
							"Лицензия активирована! Тариф: " + formatTier(response.tier)
									+ ", действует до " + response.expiresAt
									+ ".\nMCP-сервер запускается. Если индикатор MCP в IDE не активен —"
									+ " переподключите MCP-клиент или перезапустите EDT.");
				} else {
					updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
							buildSaveErrorMessage(saveErr, activationKey));
				}
			} else {
				// Prefers the server's own message and falls back to a fixed text when that
				// message is null or empty.
				String msg = (response.message != null && !response.message.isEmpty())
						? response.message
						: "Неверный или уже использованный код активации.";
				updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn, msg);
			}

		} catch (Exception e) {
			updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
					"Ошибка подключения: " + e.getMessage()
							+ "\nПроверьте интернет-соединение и повторите.");
		}
	}

	/**
	 * Same flow as performActivation without a code. The request is signed before it is sent, and
	 * the save-error text is built with a null code, so it gives no code to retry with.
	 */
	private void performTrialRequest(Shell shell, Label statusLabel, Button activateBtn,
			Button trialBtn, Button cancelBtn,
			String machineId, String oldMachineId, String oldMachineId2) {
		try {
			// Verify the activation cache directory is writable before calling the server.
			String cacheErr = probeCacheWritable();
			if (cacheErr != null) {
				updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
						"Не удалось записать файл в папку " + LicenseCache.getCacheDirPath()
								+ ".\nПричина: " + cacheErr
								+ "\n\nПроверьте права на эту папку и добавьте javaw.exe в исключения антивируса,"
								+ " затем повторите активацию.");
				return;
			}

			LicenseWebhookClient.TrialRequest req = new LicenseWebhookClient.TrialRequest();
			req.machineId = machineId;
			req.oldMachineId = oldMachineId;
			req.oldMachineId2 = oldMachineId2;
			req.os = System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", "");
			req.pluginVersion = Activator.getPluginVersion();
			LicenseWebhookClient.signTrialRequest(req);

			LicenseWebhookClient.ActivationResponse response = LicenseWebhookClient.requestTrial(req);

			if (response.success) {
				String saveErr = saveLicense(machineId, response);
				if (saveErr == null) {
					activationSucceeded = true;
					updateUiOnSuccess(shell, statusLabel,
							"Пробный период активирован! Тариф: " + formatTier(response.tier)
									+ ", действует до " + response.expiresAt
									+ ".\nMCP-сервер запускается. Если индикатор MCP в IDE не активен —"
									+ " переподключите MCP-клиент или перезапустите EDT.");
				} else {
					updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
							buildSaveErrorMessage(saveErr, null));
				}
			} else {
				String msg = (response.message != null && !response.message.isEmpty())
						? response.message
						: "Пробный период на данный момент недоступен. Оформите подписку.";
				updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn, msg);
			}

		} catch (Exception e) {
			updateUiOnError(shell, statusLabel, activateBtn, trialBtn, cancelBtn,
					"Ошибка подключения: " + e.getMessage()
							+ "\nПроверьте интернет-соединение и повторите.");
		}
	}

	/**
	 * Persists the activated license to the cache file.
	 *
	 * @return {@code null} on success, otherwise a human-readable error description
	 */
	private String saveLicense(String machineId, LicenseWebhookClient.ActivationResponse response) {
		// Copies the response into a cache record stamped with today's date in ISO yyyy-MM-dd
		// form.
		try {
			LicenseCache.LicenseData data = new LicenseCache.LicenseData();
			data.machineId = machineId;
			data.licenseKey = response.licenseKey;
			// A missing tier is stored as ANALYST, the same tier that formatTier shows for null.
			data.tier = response.tier != null ? response.tier : "ANALYST";
			data.expiresAt = response.expiresAt;
			data.status = response.status;
			data.registeredAt = LocalDate.now().toString();
			LicenseCache.write(data);
			return null;
		} catch (Throwable t) {
			logError("Failed to save license cache to " + LicenseCache.getCacheFilePath(), t);
			// Catching Throwable turns even errors into text: an IOException with message "Access
			// is denied" gives "IOException: Access is denied", and one with no message gives just
			// "IOException".
			return t.getClass().getSimpleName()
					+ (t.getMessage() != null ? ": " + t.getMessage() : "");
		}
	}

	/**
	 * Checks that the activation cache directory exists and is writable.
	 *
	 * @return {@code null} if writable, otherwise a human-readable error description
	 */
	private String probeCacheWritable() {
		try {
			File dir = new File(LicenseCache.getCacheDirPath());
			// mkdirs is tried only when the folder is absent, and a false result from it is
			// reported as a failure to create the folder.
			if (!dir.exists() && !dir.mkdirs()) {
				return "Не удалось создать папку " + dir.getAbsolutePath();
			}
			// Writing a real file detects a folder that exists but blocks file creation, which an
			// exists check alone would miss.
			File probe = new File(dir, ".writetest.tmp");
			try (FileWriter w = new FileWriter(probe)) {
				w.write("probe");
			}
			// A probe file that cannot be deleted only logs a warning; the write worked, so the
			// check still passes.
			if (!probe.delete()) {
				logError("writetest.tmp could not be deleted: " + probe.getAbsolutePath(), null);
			}
			return null;
		} catch (Throwable t) {
			logError("Cache directory is not writable: " + LicenseCache.getCacheDirPath(), t);
			return t.getClass().getSimpleName()
					+ (t.getMessage() != null ? ": " + t.getMessage() : "");
		}
	}

	/**
	 * The exact code is added to the retry step only when one is given; the trial path passes
	 * null, so its last step simply ends with a period.
	 */
	private String buildSaveErrorMessage(String saveErr, String activationKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("Сервер принял код и активировал лицензию, но сохранить файл ")
				.append(LicenseCache.getCacheFilePath()).append(" не удалось.\n\n");
		sb.append("Причина: ").append(saveErr).append("\n\n");
		sb.append("Что делать:\n");
		sb.append("1. Проверьте, что у вас есть права на запись в папку ")
				.append(LicenseCache.getCacheDirPath()).append("\n");
		sb.append("2. Добавьте javaw.exe (EDT) в исключения антивируса/EDR\n");
		sb.append("3. Нажмите «Активировать» снова");
		if (activationKey != null && !activationKey.isEmpty()) {
			sb.append(" с тем же кодом ").append(activationKey)
					.append(" — повторная активация тем же кодом допускается.");
		} else {
			sb.append(".");
		}
		return sb.toString();
	}

	/**
	 * Writes to the platform log under a fixed plugin id, at ERROR level with a Throwable and at
	 * WARNING level with null. Any failure while logging is swallowed, so background callers never
	 * see it.
	 */
	private static void logError(String message, Throwable ex) {
		try {
			org.eclipse.core.runtime.ILog log = org.eclipse.core.runtime.Platform
					.getLog(RegistrationDialog.class);
			if (ex != null) {
				log.log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
						"com.mivatix.edt.rsv.server", message, ex));
			} else {
				log.log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.WARNING,
						"com.mivatix.edt.rsv.server", message));
			}
		} catch (Throwable ignored) {
			// Logging failures are ignored.
		}
	}

	// --- UI helpers ---

	private void updateUiOnSuccess(Shell shell, Label statusLabel, String message) {
		// Called from background threads. The first check skips posting to a shell that is already
		// closed, and the check inside the runnable covers the shell closing between the post and
		// the run.
		if (shell.isDisposed())
			return;
		shell.getDisplay().asyncExec(() -> {
			if (shell.isDisposed())
				return;
			statusLabel.setText(message);
			// Keeps the success message visible for 6000 ms with the buttons still disabled, then
			// disposes the shell, which ends the loop in open() with a true result.
			shell.getDisplay().timerExec(6000, () -> {
				if (!shell.isDisposed())
					shell.dispose();
			});
		});
	}

	private void updateUiOnError(Shell shell, Label statusLabel,
			Button activateBtn, Button trialBtn, Button cancelBtn, String message) {
		if (shell.isDisposed())
			return;
		shell.getDisplay().asyncExec(() -> {
			if (shell.isDisposed())
				return;
			statusLabel.setText(message);
			// Re-enables all three buttons so the user can correct the code or try again.
			setButtonsEnabled(activateBtn, trialBtn, cancelBtn, true);
		});
	}

	/**
	 * Skips any disposed button, so it can run late from a posted runnable without failing.
	 */
	private static void setButtonsEnabled(Button activateBtn, Button trialBtn, Button cancelBtn,
			boolean enabled) {
		if (!activateBtn.isDisposed())
			activateBtn.setEnabled(enabled);
		if (!trialBtn.isDisposed())
			trialBtn.setEnabled(enabled);
		if (!cancelBtn.isDisposed())
			cancelBtn.setEnabled(enabled);
	}

	private static String formatTier(String tier) {
		if (tier == null) return "Аналитик";
		// Matching ignores case, so "developer" maps to the developer label; any tier not listed
		// here gets the same label as null.
		switch (tier.toUpperCase()) {
			case "DEVELOPER":  return "Разработчик";
			case "ARCHITECT":  return "Архитектор";
			case "ARCHITECT_PRO": return "Архитектор Про";
			default:           return "Аналитик";
		}
	}

	// --- GridData helpers ---

	private static GridData fullRow() {
		// Fills one row across both columns of the shell's two-column grid.
		return new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
	}

	private static GridData labelData() {
		GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
		// A fixed 130-pixel width puts the labels of the ID row and the code row in one
		// right-aligned column.
		gd.widthHint = 130;
		return gd;
	}

	private static GridData fieldData() {
		return new GridData(SWT.FILL, SWT.CENTER, true, false);
	}

	/**
	 * A horizontal line spanning both columns, used between sections of the form.
	 */
	private static void separator(Shell shell) {
		Label sep = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(fullRow());
	}

	private static void centerOnParent(Shell shell) {
		// When the dialog has no parent shell, it keeps the default position.
		Shell parent = (Shell) shell.getParent();
		if (parent == null)
			return;
		Rectangle pb = parent.getBounds();
		Point sz = shell.getSize();
		// Centers the dialog on the parent's bounds: a parent at x=100 that is 1000 wide, with a
		// dialog 520 wide, gives x = 100 + (1000 - 520) / 2 = 340. A dialog larger than its parent
		// gets a negative offset and starts left of or above it.
		shell.setLocation(pb.x + (pb.width - sz.x) / 2, pb.y + (pb.height - sz.y) / 2);
	}
}
