/*
 * Builds a preference page that edits the MCP server port and the set of enabled tool groups,
 * reading and writing both through the Activator singleton. createContents lays out the widgets,
 * fills the checkbox table from ToolGroups.ALL_GROUPS and only then calls loadCurrentSettings,
 * because rows can be checked only after the table has its input. Groups whose minimum tier is not
 * included in the current license tier are shown grayed and unchecked. Restore Defaults changes
 * only the widgets, and nothing is stored until OK runs saveSettings, which writes the port,
 * restarts the server when the port changed, writes every group flag and reloads the tool
 * registry.
 */
package com.mivatix.edt.rsv.preferences;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.Edition;
import com.mivatix.edt.rsv.license.LicenseTier;
import com.mivatix.edt.rsv.server.McpToolRegistry;
import com.mivatix.edt.rsv.ui.McpStatusContribution;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Страница настроек групп MCP-инструментов и порта MCP-сервера.
 *
 * <p>Показывает список доступных групп MCP-инструментов с чекбоксами.
 * Тот же интерфейс доступен через меню значка в статус-баре Eclipse.
 */
public class ToolGroupsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Rows are the GroupInfo objects of ALL_GROUPS themselves, so setChecked and getChecked are
     * called with those same instances as keys.
     */
    private CheckboxTableViewer tableViewer;
    /**
     * Holds digits only and at most five characters; the value is parsed and range-checked only in
     * saveSettings.
     */
    private Text portText;

    /**
     * Nothing to prepare here; all settings are read when the controls are built.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label description = new Label(container, SWT.WRAP);
        description.setText(
            "Выберите группы инструментов MCP, доступные AI-ассистенту.\n" +
            "Отключение ненужных групп уменьшает контекст и повышает точность AI.\n" +
            "Также управлять группами можно через меню значка MCP:RSV в строке состояния.");
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // Port row: [Port:][_____][описание]
        Composite portRow = new Composite(container, SWT.NONE);
        portRow.setLayout(new GridLayout(3, false));
        portRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label portLabel = new Label(portRow, SWT.NONE);
        portLabel.setText("MCP Server Port:");

        portText = new Text(portRow, SWT.BORDER | SWT.SINGLE);
        GridData portTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        portTextData.widthHint = 80;
        portText.setLayoutData(portTextData);
        // Five digits are enough for 65535 but still allow 99999 or 00000, which saveSettings
        // rejects by its range check.
        portText.setTextLimit(5);
        // Cancels the whole insertion if any character is not a digit, so pasting "80a" inserts
        // nothing. Deletions arrive with empty text, pass the loop untouched, and are allowed.
        portText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                for (char c : e.text.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        e.doit = false;
                        return;
                    }
                }
            }
        });

        Label portHint = new Label(portRow, SWT.NONE);
        portHint.setText("(1024-65535, требует перезапуск сервера)");

        new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL)
                .setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        tableViewer = CheckboxTableViewer.newCheckList(container,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(true);

        TableViewerColumn nameCol = new TableViewerColumn(tableViewer, SWT.NONE);
        nameCol.getColumn().setText("Группа");
        nameCol.getColumn().setWidth(230);
        nameCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The cast holds because the viewer's input is ALL_GROUPS, whose elements are all
                // GroupInfo.
                return ((ToolGroups.GroupInfo) element).displayName;
            }
        });

        TableViewerColumn descCol = new TableViewerColumn(tableViewer, SWT.NONE);
        descCol.getColumn().setText("Описание");
        descCol.getColumn().setWidth(400);
        descCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ToolGroups.GroupInfo) element).description;
            }
        });

        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Must come before loadCurrentSettings, since setChecked and setGrayed only affect
        // elements already present in the table.
        tableViewer.setInput(ToolGroups.ALL_GROUPS);

        loadCurrentSettings();

        new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL)
                .setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        Label footer = new Label(container, SWT.WRAP);
        footer.setText(Edition.prefFooter());
        footer.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        return container;
    }

    private void loadCurrentSettings() {
        Activator a = Activator.getDefault();
        // Without an Activator the port field stays blank and every row stays unchecked and not
        // grayed.
        if (a == null) {
            return;
        }
        // Порт.
        portText.setText(String.valueOf(a.getConfiguredPort()));
        LicenseTier tier = a.getCurrentTier();
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            boolean enabled = a.getGroupEnabled(info.id);
            boolean tierAllowed = tier.includes(info.minTier);
            // A group stored as enabled but above the current tier is shown unchecked; the stored
            // flag is not touched here, but saving later writes false for it, because getChecked
            // returns false.
            tableViewer.setChecked(info, enabled && tierAllowed);
            // saveSettings does not check the tier again, so whatever check state a grayed row has
            // when OK is pressed is what gets stored.
            tableViewer.setGrayed(info, !tierAllowed);
        }
    }

    @Override
    public boolean performOk() {
        // Always returns true, so the page closes even when the port is invalid; the bad value is
        // ignored silently and the old port stays.
        saveSettings();
        return true;
    }

    @Override
    protected void performDefaults() {
        // The default port goes only into the text field; it is stored and the server restarted
        // only if OK follows.
        portText.setText(String.valueOf(Activator.DEFAULT_PORT));
        // Отмечаем все группы, доступные текущему тиру; с запрещённых отметку
        // снимаем.
        Activator a = Activator.getDefault();
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            // With no Activator every group is unchecked. Gray state is left as
            // loadCurrentSettings set it.
            boolean tierAllowed = a != null && a.getCurrentTier().includes(info.minTier);
            tableViewer.setChecked(info, tierAllowed);
        }
        super.performDefaults();
    }

    private void saveSettings() {
        Activator a = Activator.getDefault();
        if (a == null) {
            return;
        }
        // Порт. Если задан невалидный — оставим старое значение.
        int oldPort = a.getConfiguredPort();
        // trim then parseInt; an empty field throws NumberFormatException and the old port is
        // kept. A number outside 1024..65535, such as 80 or 70000, is also ignored without a
        // message.
        try {
            int newPort = Integer.parseInt(portText.getText().trim());
            if (newPort >= 1024 && newPort <= 65535) {
                // The port is stored even when unchanged. Example: old 8770, field 8771: store,
                // restart on 8771, refresh the status-bar icon; field 8770: store only, no
                // restart.
                a.setPort(newPort);
                if (newPort != oldPort) {
                    a.restartServerOnPort(newPort);
                    McpStatusContribution.refreshStatus();
                }
            }
        } catch (NumberFormatException ignored) {
            // Поле содержит не-число — пропускаем.
        }
        // Every group is written, grayed ones too, so a group blocked by the tier is saved as
        // disabled unless its box is checked.
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            boolean selected = tableViewer.getChecked(info);
            a.setGroupEnabled(info.id, selected);
        }
        // Runs after all flags are written so the registry sees the complete new set; it runs even
        // when the port was rejected.
        McpToolRegistry.reload();
    }
}
