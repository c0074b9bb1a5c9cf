package com.mivatix.edt.rsv.screens;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.license.RegistrationDialog;
import com.mivatix.edt.rsv.preferences.ToolGroups;
import com.mivatix.edt.rsv.preferences.ToolGroupsPreferencePage;
import com.mivatix.edt.rsv.server.McpToolRegistry;
import com.mivatix.edt.rsv.tools.IMcpTool;
import com.mivatix.edt.rsv.ui.McpStatusContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the plug-in's screens on a display of its own, inside the plug-in's class space (this
 * test fragment attaches to the plug-in); the tests reach it through Bundle.loadClass.
 */
public final class ScreenProbe {

	private ScreenProbe() {}

	/**
	 * Runs the work on a new UI thread with its own display and returns its result, handed back
	 * only once the display is disposed: GTK allows one display at a time.
	 */
	private static <T> T onDisplay(Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Thread ui = new Thread(() -> {
			T value = null;
			Throwable failure = null;
			Display display = new Display();
			try {
				value = work.call();
			} catch (Throwable t) {
				failure = t;
			} finally {
				display.dispose();
			}
			if (failure == null) result.complete(value);
			else result.completeExceptionally(failure);
		}, "screen probe");
		ui.start();
		return result.get(60, TimeUnit.SECONDS);
	}

	/** The groups page with the group unchecked and saved: the registry's tool names afterwards. */
	public static List<String> saveGroupOff(String groupId) throws Exception {
		return onDisplay(() -> {
			Shell shell = new Shell(Display.getCurrent());
			ToolGroupsPreferencePage page = new ToolGroupsPreferencePage();
			page.init(null);
			page.createControl(shell);
			for (TableItem item : find(shell, Table.class).getItems()) {
				if (((ToolGroups.GroupInfo) item.getData()).id.equals(groupId)) item.setChecked(false);
			}
			page.performOk();
			List<String> names = new ArrayList<>();
			for (IMcpTool tool : McpToolRegistry.getInstance().getAllTools()) names.add(tool.getName());
			shell.dispose();
			return names;
		});
	}

	/** The registration dialog with a code sent: the text it shows once the licence server answered. */
	public static String activate(String code) throws Exception {
		return onDisplay(() -> {
			Display display = Display.getCurrent();
			String[] shown = new String[1];
			display.timerExec(300, () -> {
				Shell dialog = display.getShells()[0];
				find(dialog, Text.class).setText(code);
				for (Button b : all(dialog, Button.class)) {
					if ("Активировать".equals(b.getText())) b.notifyListeners(SWT.Selection, new Event());
				}
				poll(display, dialog, shown, 0);
			});
			new RegistrationDialog(null, "Проверка").open();
			return shown[0];
		});
	}

	/** Waits for the dialog's status line to show the server's answer, then closes the dialog. */
	private static void poll(Display display, Shell dialog, String[] shown, int tries) {
		display.timerExec(200, () -> {
			for (Label l : all(dialog, Label.class)) {
				if (l.getText().startsWith("Ошибка") || l.getText().contains("не принят")) shown[0] = l.getText();
			}
			if (shown[0] != null || tries > 100) dialog.dispose();
			else poll(display, dialog, shown, tries + 1);
		});
	}

	/** The status control as the status bar shows it: its label, then the Start/Stop items' enablement. */
	public static String statusControl() throws Exception {
		return onDisplay(() -> {
			Shell shell = new Shell(Display.getCurrent());
			McpStatusContribution control = new McpStatusContribution();
			control.fill(new org.eclipse.swt.widgets.Composite(shell, SWT.NONE));
			Event click = new Event();
			click.button = 1;
			all(shell, Label.class).get(0).notifyListeners(SWT.MouseUp, click);
			String state = field(control, "statusLabel", Label.class).getText() + "|start="
				+ field(control, "startItem", MenuItem.class).getEnabled() + "|stop=" + field(control, "stopItem", MenuItem.class).getEnabled();
			shell.dispose();
			return state;
		});
	}

	/** Puts a server in the Activator's hand (or takes it away with null), as a started server would be. */
	public static void setActivatorServer(Object server) throws Exception {
		java.lang.reflect.Field f = Activator.class.getDeclaredField("mcpServer");
		f.setAccessible(true);
		f.set(Activator.getDefault(), server);
	}

	private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(owner));
	}

	private static <T extends Control> T find(Control root, Class<T> type) {
		return all(root, type).get(0);
	}

	private static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof org.eclipse.swt.widgets.Composite) {
			for (Control c : ((org.eclipse.swt.widgets.Composite) root).getChildren()) out.addAll(all(c, type));
		}
		return out;
	}
}
