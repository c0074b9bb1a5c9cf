/*
 * Builds a license page in the workbench preferences as a two-column grid with these sections:
 * current status, tier and expiry; machine and plugin details; a checked or crossed list of tool
 * groups; and activation and purchase actions. createContents reads the cache and license manager
 * once and keeps the three status values as label fields. After onActivateClicked reports a
 * successful registration, refreshDisplay rewrites those labels in place. Activation then asks the
 * Activator to reinitialize protection, apply the tier's default profile and start the server if
 * it is still down. Static helpers turn a status into text, hint and colour, and add captioned
 * rows, titles and separators.
 */
package com.mivatix.edt.rsv.preferences;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.Edition;
import com.mivatix.edt.rsv.license.LicenseCache;
import com.mivatix.edt.rsv.license.LicenseManager;
import com.mivatix.edt.rsv.license.LicenseTier;
import com.mivatix.edt.rsv.license.MachineIdGenerator;
import com.mivatix.edt.rsv.license.RegistrationDialog;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page с информацией о лицензии.
 * Показывает текущий статус лицензии, тариф, срок действия и доступные
 * группы инструментов. Кнопка «Активировать новый код» открывает
 * RegistrationDialog из UI и после активации автоматически обновляет
 * отображение.
 */
public class LicensePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Held as fields only so refreshDisplay can rewrite them after activation; they stay null
     * until createContents runs.
     */
    private Label statusValueLabel;
    private Label tierValueLabel;
    private Label expiresValueLabel;

    /**
     * Nothing is prepared from the workbench; all license state is read when the contents are
     * built.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        // The page stores no preference values, so Restore Defaults and Apply would have nothing
        // to act on.
        noDefaultAndApplyButton();

        Composite container = new Composite(parent, SWT.NONE);
        // Two columns throughout: a right-aligned caption with width hint 130, and a value that
        // takes the remaining width; full-width rows span both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing   = 8;
        layout.horizontalSpacing = 12;
        container.setLayout(layout);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // ===== Текущий статус =====

        sectionTitle(container, "Статус лицензии");

        // Read once for the first render; refreshDisplay repeats the same three reads, so both
        // places must stay in step.
        LicenseCache.LicenseData data = LicenseCache.read();
        LicenseManager.LicenseStatus status = LicenseManager.checkEffectiveStatus();
        LicenseTier tier = LicenseManager.getTier();

        statusValueLabel = infoRow(container, "Статус:",
            formatStatus(status));
        colorizeStatus(statusValueLabel, status);

        tierValueLabel = infoRow(container, "Тариф:",
            tier.getDisplayName());

        // Shows a dash when there is no cache data or the data has no expiry.
        expiresValueLabel = infoRow(container, "Действует до:",
            (data != null && data.expiresAt != null) ? data.expiresAt : "—");

        separator(container);

        // ===== Информация о плагине =====

        sectionTitle(container, "Техническая информация");

        // ID компьютера (для привязки активации) — единый Licensing Id из MachineIdGenerator
        {
            // Built by hand instead of through infoRow because the value needs a copy button in
            // the same cell; the caption copies infoRow's right alignment and 130 width hint.
            Label machineLabel = new Label(container, SWT.NONE);
            machineLabel.setText("ID компьютера:");
            GridData labelDataMc = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
            labelDataMc.widthHint = 130;
            machineLabel.setLayoutData(labelDataMc);

            // Inner two-column composite with zero margins, so its value lines up with the plain
            // infoRow values above and below.
            Composite row = new Composite(container, SWT.NONE);
            GridLayout wrapLayout = new GridLayout(2, false);
            wrapLayout.marginWidth  = 0;
            wrapLayout.marginHeight = 0;
            wrapLayout.horizontalSpacing = 6;
            row.setLayout(wrapLayout);
            row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // Captured in an effectively final local, so the copy listener puts exactly the
            // displayed text on the clipboard.
            String machineId = MachineIdGenerator.getLicensingId();
            Label value = new Label(row, SWT.NONE);
            value.setText(machineId);
            value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Button copyBtn = new Button(row, SWT.PUSH);
            copyBtn.setText("Копировать");
            copyBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            copyBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A new clipboard is made on every click and disposed right after the text is
                    // set, so no native clipboard handle outlives the click.
                    Clipboard clipboard = new Clipboard(getShell().getDisplay());
                    clipboard.setContents(new Object[]{ machineId },
                        new Transfer[]{ TextTransfer.getInstance() });
                    clipboard.dispose();
                    copyBtn.setText("Скопировано!");
                    // The caption reverts after 2000 ms; the disposed check matters because the
                    // preference dialog may close within those two seconds.
                    getShell().getDisplay().timerExec(2000, () -> {
                        if (!copyBtn.isDisposed()) copyBtn.setText("Копировать");
                    });
                }
            });
        }

        // infoRow shows a dash if the path or the version comes back null.
        infoRow(container, "Файл лицензии:",
            LicenseCache.getCacheFilePath());

        infoRow(container, "Версия плагина:",
            Activator.getPluginVersion());

        separator(container);

        // ===== Доступные группы инструментов =====

        sectionTitle(container, "Группы инструментов по тарифу");

        // One full-width row per catalogue group; a group is allowed when the current tier
        // includes its minimum tier, and a disallowed group gets a cross and grey text but still
        // shows which tier it needs.
        for (ToolGroups.GroupInfo g : ToolGroups.ALL_GROUPS) {
            boolean allowed = tier.includes(g.minTier);
            String marker = allowed ? "✓  " : "✗  ";
            Label groupLabel = new Label(container, SWT.NONE);
            groupLabel.setText(marker + g.displayName
                + " [" + g.minTier.getDisplayName() + "+]");
            groupLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            if (!allowed) {
                groupLabel.setForeground(
                    container.getDisplay().getSystemColor(SWT.COLOR_GRAY));
            }
        }

        separator(container);

        // ===== Действия =====

        Label actionsHint = new Label(container, SWT.WRAP);
        // The hint is chosen from the status read above and is not rewritten by refreshDisplay, so
        // it reflects the status at the time the page was built.
        actionsHint.setText(hintFor(status));
        actionsHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Button activateButton = new Button(container, SWT.PUSH);
        activateButton.setText("Активировать новый код...");
        activateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        activateButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onActivateClicked();
            }
        });

        // ===== Купить / продлить =====

        separator(container);
        sectionTitle(container, "Купить или продлить лицензию");

        // Read once and captured by both the copy and browser listeners, so they always use the
        // same address the label shows.
        String buyUrl = Edition.buyUrl();

        // URL-строка + кнопка Копировать
        Label urlLabel = new Label(container, SWT.NONE);
        urlLabel.setText("Сайт:");
        GridData urlLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        urlLabelData.widthHint = 130;
        urlLabel.setLayoutData(urlLabelData);

        // Same caption, value and copy-button layout as the machine ID row.
        Composite urlRow = new Composite(container, SWT.NONE);
        GridLayout urlRowLayout = new GridLayout(2, false);
        urlRowLayout.marginWidth  = 0;
        urlRowLayout.marginHeight = 0;
        urlRowLayout.horizontalSpacing = 6;
        urlRow.setLayout(urlRowLayout);
        urlRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label valueLabel = new Label(urlRow, SWT.NONE);
        valueLabel.setText(buyUrl);
        valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Blue only styles the text; the label itself reacts to nothing, and opening the page goes
        // through buyButton.
        valueLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLUE));

        Button copyUrlBtn = new Button(urlRow, SWT.PUSH);
        copyUrlBtn.setText("Копировать");
        copyUrlBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        copyUrlBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same copy pattern as the machine ID button: a short-lived clipboard, a
                // confirmation caption and a two-second revert guarded by a disposed check.
                Clipboard cb = new Clipboard(getShell().getDisplay());
                cb.setContents(new Object[]{ buyUrl },
                    new Transfer[]{ TextTransfer.getInstance() });
                cb.dispose();
                copyUrlBtn.setText("Скопировано!");
                getShell().getDisplay().timerExec(2000, () -> {
                    if (!copyUrlBtn.isDisposed()) copyUrlBtn.setText("Копировать");
                });
            }
        });

        // Кнопка-ссылка для открытия в браузере
        Button buyButton = new Button(container, SWT.PUSH);
        buyButton.setText("Открыть страницу тарифов в браузере");
        buyButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        buyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Hands the address to the operating system's default handler for it.
                Program.launch(buyUrl);
            }
        });

        // Подсказка о покупке
        Label buyHint = new Label(container, SWT.WRAP);
        buyHint.setText(Edition.buyHint());
        buyHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        buyHint.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

        // The container is the page's content root, holding every row built above.
        return container;
    }

    private void onActivateClicked() {
        Shell shell = getShell();
        RegistrationDialog dialog = new RegistrationDialog(shell);
        // open() returns a boolean here; a cancelled or unsuccessful registration leaves both the
        // page and the plugin untouched.
        if (dialog.open()) {
            refreshDisplay();

            Activator activator = Activator.getDefault();
            // getDefault can return null; the labels have already been refreshed by then, so only
            // the plugin-side steps are skipped.
            if (activator != null) {
                activator.reinitializeProtectionAndStartCore();

                // Сразу активируем профиль под новый тариф.
                activator.applyDefaultProfileForTier();

                // Если сервер по-прежнему не запущен — пытаемся поднять.
                if (activator.getMcpServer() == null || !activator.getMcpServer().isRunning()) {
                    // Reached only when no server exists or it is not running, so a server that is
                    // already up is left alone.
                    activator.startMcpServerIfLicenseValid();
                }
            }
        }
    }

    private void refreshDisplay() {
        // Guards against a call before createContents has built the labels, or after the page
        // closed and disposed them; one label is enough to check because all three are created
        // together in the same parent.
        if (statusValueLabel == null || statusValueLabel.isDisposed()) return;

        LicenseCache.LicenseData data = LicenseCache.read();
        LicenseManager.LicenseStatus status = LicenseManager.checkEffectiveStatus();
        LicenseTier tier = LicenseManager.getTier();

        statusValueLabel.setText(formatStatus(status));
        colorizeStatus(statusValueLabel, status);
        tierValueLabel.setText(tier.getDisplayName());
        // Same dash rule as in createContents.
        expiresValueLabel.setText(
            (data != null && data.expiresAt != null) ? data.expiresAt : "—");

        if (statusValueLabel.getParent() != null) {
            // GridLayout sizes labels from their first text, so laying out again lets a longer
            // string, such as the SERVER_REJECTED status, get its full width.
            statusValueLabel.getParent().layout(true, true);
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private static String formatStatus(LicenseManager.LicenseStatus status) {
        // A null status would make this switch throw NullPointerException; any enum value not
        // listed shows as unknown.
        switch (status) {
            case VALID:            return "● АКТИВНА";
            case NOT_REGISTERED:   return "● НЕ АКТИВИРОВАН";
            case EXPIRED:          return "● ИСТЕКЛА";
            case SERVER_REJECTED:  return "● ТРЕБУЕТ АКТИВАЦИИ НА ЭТОМ КОМПЬЮТЕРЕ";
            case BLOCKED:          return "● ЗАБЛОКИРОВАНА";
            default:               return "● Неизвестно";
        }
    }

    /** Краткая подсказка под текущий статус — что делать. */
    private static String hintFor(LicenseManager.LicenseStatus status) {
        // VALID and any unlisted status get the default hint about changing tier or renewing.
        switch (status) {
            case NOT_REGISTERED:
                return "Плагин не активирован. Введите код активации из письма.";
            case EXPIRED:
                return "Срок лицензии истёк. Введите новый код активации.";
            case SERVER_REJECTED:
                return "Лицензия сейчас не действует на этом компьютере — "
                    + "возможно, она перенесена на другой ваш компьютер. "
                    + "Введите свой код активации, и лицензия вернётся сюда.";
            case BLOCKED:
                return "Лицензия заблокирована. Ввод кода активации этого не изменит — "
                    + "напишите в поддержку и сообщите ID компьютера.";
            default:
                return "Для смены тарифа или продления — введите новый код активации.";
        }
    }

    private static void colorizeStatus(Label label, LicenseManager.LicenseStatus status) {
        Display display = label.getDisplay();
        Color color;
        // SERVER_REJECTED has no case of its own, so it falls to default and shares
        // NOT_REGISTERED's dark yellow; system colours belong to the display and are not disposed
        // here.
        switch (status) {
            case VALID:
                color = display.getSystemColor(SWT.COLOR_DARK_GREEN);
                break;
            case EXPIRED:
            case BLOCKED:
                color = display.getSystemColor(SWT.COLOR_RED);
                break;
            case NOT_REGISTERED:
            default:
                color = display.getSystemColor(SWT.COLOR_DARK_YELLOW);
                break;
        }
        label.setForeground(color);
    }

    /**
     * Adds a caption and a value cell to a two-column parent and returns the value label so a
     * caller can keep it for later updates; a null value shows as a dash.
     */
    private static Label infoRow(Composite parent, String labelText, String valueText) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(labelText);
        GridData ld = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        ld.widthHint = 130;
        label.setLayoutData(ld);
        Label value = new Label(parent, SWT.NONE);
        value.setText(valueText != null ? valueText : "—");
        value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return value;
    }

    private static void sectionTitle(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // Spanning both columns keeps the grid aligned; a one-cell title would shift every later
        // caption into the value column.
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    private static void separator(Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        // Spans two columns for the same reason as sectionTitle, so the caption and value cells
        // stay paired.
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }
}
