/*
 * Adds a toolbar widget that shows whether the MCP server is running and lets the user control it
 * from a popup menu. createControl builds a circle image and a text label, and it creates the
 * popup menu once. Every left click on the circle runs updateMenuItems, which syncs the menu with
 * the server state, license tier and group flags. Preset and group changes are written to
 * Activator right away, and McpToolRegistry.reload runs in a background Job that then queues
 * updateStatus. The static instance field lets other classes queue updateStatus through
 * refreshStatus.
 */
package com.mivatix.edt.rsv.ui;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.CodeReviewComponent;
import com.mivatix.edt.rsv.Edition;
import com.mivatix.edt.rsv.license.LicenseTier;
import com.mivatix.edt.rsv.preferences.ToolGroups;
import com.mivatix.edt.rsv.server.McpServer;
import com.mivatix.edt.rsv.server.McpToolRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar status indicator for the MCP server.
 * Shows a circle image (green = running, grey = stopped)
 * and "MCP:RSV" text. Click the image to get a context menu
 * with Start / Stop / Restart actions.
 */
public class McpStatusContribution extends WorkbenchWindowControlContribution {

    /**
     * Used as the plugin id in the Status entries this class logs.
     */
    private static final String PLUGIN_ID = "com.mivatix.edt.rsv.server"; //$NON-NLS-1$

    /**
     * Fixed width for the text label, so the toolbar slot keeps its size whatever the label shows.
     */
    private static final int STATUS_LABEL_WIDTH_HINT = 80;

    /** Diameter of the coloured indicator circle, in pixels. */
    private static final int CIRCLE_SIZE = 12;

    /** Singleton reference so external classes can refresh the tooltip. */
    private static volatile McpStatusContribution instance;

    /**
     * Two-column grid that holds the circle label and the text label. updateStatus and the dialogs
     * check whether it is null or disposed to tell if the widget is still alive.
     */
    private Composite container;
    private Label circleLabel;
    private Label statusLabel;

    // Widget disposal guard
    private volatile boolean disposed = false;
    /**
     * Its parent is circleLabel, so it exists only after createPopupMenu and is made once per
     * createControl. dispose releases it, along with the two images.
     */
    private Menu popupMenu;
    /**
     * Made by createStatusImages and owned by this object, so dispose must free them. The two
     * images are swapped onto circleLabel as the server state changes.
     */
    private Image greenImage;
    private Image greyImage;

    // Menu items (for enable/disable state)
    private MenuItem startItem;
    /**
     * Kept as fields so updateMenuItems can enable the start, restart and stop items before the
     * menu is shown.
     */
    private MenuItem restartItem;
    private MenuItem stopItem;

    // Preset items in the context menu.
    private MenuItem presetDevItem;
    /**
     * Check-style items. updateMenuItems recomputes their check marks from the group state each
     * time the menu opens, and the click itself does not decide them.
     */
    private MenuItem presetAnalystItem;
    private MenuItem presetArchItem;
    private MenuItem presetProItem;

    @Override
    protected Control createControl(Composite parent) {
        // Set first, so refreshStatus can reach this object as soon as it exists. dispose sets it
        // back to null.
        instance = this;
        ILog log = Platform.getLog(getClass());
        log.log(new Status(IStatus.INFO, PLUGIN_ID, "McpStatusContribution.createControl() called"));

        container = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 2;
        gl.marginHeight = 0;
        container.setLayout(gl);

        // Must run before circleLabel.setImage, which needs greyImage to exist already.
        createStatusImages(parent.getDisplay());

        // ── Circle indicator ──
        circleLabel = new Label(container, SWT.NONE);
        // Grey until updateStatus at the end of this method checks the server.
        circleLabel.setImage(greyImage);
        GridData circleGd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        // Two pixels wider and taller than the image, which leaves a one-pixel margin around the
        // circle.
        circleGd.widthHint = CIRCLE_SIZE + 2;
        circleGd.heightHint = CIRCLE_SIZE + 2;
        circleLabel.setLayoutData(circleGd);

        // Needs circleLabel to exist first, because the menu is created with circleLabel as its
        // parent.
        createPopupMenu();
        circleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Opens only on button 1, and on mouse up rather than down. The menu items are
                // refreshed first, so their enabled and checked states match this moment.
                if (e.button == 1) {
                    updateMenuItems();
                    popupMenu.setVisible(true);
                }
            }
        });

        // ── Text label ──
        statusLabel = new Label(container, SWT.NONE);
        statusLabel.setText("MCP:RSV"); //$NON-NLS-1$
        // Unlike the circle cell, this cell may grab extra space in both directions, but widthHint
        // still sets its preferred width.
        GridData labelGd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        labelGd.widthHint = STATUS_LABEL_WIDTH_HINT;
        statusLabel.setLayoutData(labelGd);

        parent.getParent().setRedraw(true);
        // Sets the real image and tooltip before the control is returned.
        updateStatus();

        log.log(new Status(IStatus.INFO, PLUGIN_ID, "McpStatusContribution widget created OK")); //$NON-NLS-1$
        return container;
    }

    @Override
    public boolean isDynamic() {
        // Marks the item as dynamic for the workbench toolbar manager, which then treats it as
        // content that is rebuilt when the toolbar updates.
        return true;
    }

    private void createPopupMenu() {
        // The menu belongs to the shell, not to the label, so the one of the previous control goes.
        if (popupMenu != null && !popupMenu.isDisposed()) popupMenu.dispose();
        popupMenu = new Menu(circleLabel);

        startItem = new MenuItem(popupMenu, SWT.PUSH);
        startItem.setText("Start");
        startItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                startServer();
            }
        });

        restartItem = new MenuItem(popupMenu, SWT.PUSH);
        restartItem.setText("Restart");
        restartItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                restartServer();
            }
        });

        stopItem = new MenuItem(popupMenu, SWT.PUSH);
        stopItem.setText("Stop");
        stopItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stopServer();
            }
        });

        // Items are added in order, so the menu shows server actions, then presets, then group
        // toggles, then settings and about.
        new MenuItem(popupMenu, SWT.SEPARATOR);

        // ── Presets: Developer / Analyst / Architect / Architect Pro ──
        MenuItem presetHeader = new MenuItem(popupMenu, SWT.PUSH);
        presetHeader.setText("── Профиль ──");
        // Disabled, so it serves only as a section caption and can't be clicked.
        presetHeader.setEnabled(false);

        // The counts are computed once, when the menu is built. Later changes to ToolGroups do not
        // reach these captions until the menu is created again.
        int devGroups = countGroupsForTier(LicenseTier.DEVELOPER);
        int devTools = countToolsForTier(LicenseTier.DEVELOPER);
        int anaGroups = countGroupsForTier(LicenseTier.ANALYST);
        int anaTools = countToolsForTier(LicenseTier.ANALYST);
        int archGroups = countGroupsForTier(LicenseTier.ARCHITECT);
        int archTools = countToolsForTier(LicenseTier.ARCHITECT);
        int proGroups = countGroupsForTier(LicenseTier.ARCHITECT_PRO);
        int proTools = countToolsForTier(LicenseTier.ARCHITECT_PRO);

        presetDevItem = new MenuItem(popupMenu, SWT.CHECK);
        // For example, with 3 developer groups the caption ends in "[3 группы]", because
        // pluralizeGroups(3) picks the 2 to 4 form.
        presetDevItem.setText("⚙  Разработчик  [" + devGroups + " " + pluralizeGroups(devGroups) + "]");
        presetDevItem.setToolTipText(
            devGroups + " " + pluralizeGroups(devGroups)
                + " (" + devTools + " " + pluralizeTools(devTools) + "):\n"
                + listGroupNames(LicenseTier.DEVELOPER));
        presetDevItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The string must match a case in presetTier. An unknown name makes applyPreset
                // return without changing anything.
                applyPreset("developer");
            }
        });

        presetAnalystItem = new MenuItem(popupMenu, SWT.CHECK);
        presetAnalystItem.setText("⊕  Аналитик  [" + anaGroups + " " + pluralizeGroups(anaGroups) + "]");
        presetAnalystItem.setToolTipText(
            anaGroups + " " + pluralizeGroups(anaGroups)
                + " (" + anaTools + " " + pluralizeTools(anaTools) + ", только чтение):\n"
                + listGroupNames(LicenseTier.ANALYST));
        presetAnalystItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyPreset("analyst");
            }
        });

        presetArchItem = new MenuItem(popupMenu, SWT.CHECK);
        presetArchItem.setText("✶  Архитектор  [" + archGroups + " " + pluralizeGroups(archGroups)
            + " + 100+ операций]");
        presetArchItem.setToolTipText(
            archGroups + " " + pluralizeGroups(archGroups)
                + " (" + archTools + " " + pluralizeTools(archTools) + "):\n"
                + "всё из «Разработчика» плюс edit_metadata —\n"
                + "конструктор конфигурации со 100+ операциями\n"
                + "(создание объектов, реквизитов, форм, СКД) —\n"
                + "и юнит-тесты YAxUnit.");
        presetArchItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyPreset("architect");
            }
        });

        presetProItem = new MenuItem(popupMenu, SWT.CHECK);
        presetProItem.setText("★  Архитектор Про  [все " + proGroups + " " + pluralizeGroups(proGroups) + "]");
        presetProItem.setToolTipText(
            "Все " + proGroups + " " + pluralizeGroups(proGroups)
                + " (" + proTools + " " + pluralizeTools(proTools) + "):\n"
                + "всё из «Архитектора» плюс обновление и объединение\n"
                + "конфигураций (update_configuration), журнал версий\n"
                + "проекта (git) и доработка конфигураций в режиме\n"
                + "обычного приложения.");
        presetProItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyPreset("architect_pro");
            }
        });

        // ── Per-group toggles ──
        new MenuItem(popupMenu, SWT.SEPARATOR);
        MenuItem groupsHeader = new MenuItem(popupMenu, SWT.PUSH);
        groupsHeader.setText("── Группы инструментов ──");
        groupsHeader.setEnabled(false);

        // One check item per group, in ALL_GROUPS order. The group id is stored on each item, so a
        // single listener class can serve every item and updateMenuItems can find them again.
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            MenuItem item = new MenuItem(popupMenu, SWT.CHECK);
            item.setText(info.displayName + "  (" + info.toolNames.size() + " инстр.)");
            item.setToolTipText(info.description);
            item.setData("groupId", info.id); //$NON-NLS-1$
            item.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MenuItem src = (MenuItem) e.widget;
                    String groupId = (String) src.getData("groupId"); //$NON-NLS-1$
                    // getSelection already holds the new check state when SWT sends this event, so
                    // it is passed on as the requested enabled flag.
                    toggleGroup(groupId, src.getSelection());
                }
            });
        }

        new MenuItem(popupMenu, SWT.SEPARATOR);

        MenuItem propsItem = new MenuItem(popupMenu, SWT.PUSH);
        propsItem.setText("Настройки..."); //$NON-NLS-1$
        propsItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openPreferences();
            }
        });

        MenuItem aboutItem = new MenuItem(popupMenu, SWT.PUSH);
        aboutItem.setText("О программе...");
        aboutItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAboutDialog();
            }
        });
    }

    /**
     * Apply a preset by configuring the groups it covers and asking
     * {@link Activator#setActivePreset(String)} to remember the name.
     * The tool registry reload runs in a system {@link Job} so it does
     * not block the SWT UI thread.
     */
    private void applyPreset(String presetName) {
        // With no Activator (for example, while the plugin is stopped) the preset is ignored.
        Activator plugin = Activator.getDefault();
        if (plugin == null) return;

        LicenseTier current = plugin.getCurrentTier();
        LicenseTier target = presetTier(presetName);
        // A preset is applied only if the current tier includes it. For example, on an ANALYST
        // license "architect" is refused here, even if the menu item could be reached.
        if (target == null || !current.includes(target)) return;

        // Holds the flags from the first loop, which the second loop then writes. Every known
        // group gets an explicit true or false, so groups outside the preset are turned off and
        // not left as they were.
        Map<String, Boolean> updates = new LinkedHashMap<String, Boolean>();
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            // A group is enabled when the target tier includes its minimum tier. For example, with
            // target ARCHITECT, groups needing DEVELOPER or ARCHITECT are on, and those needing
            // ARCHITECT_PRO are off.
            updates.put(info.id, target.includes(info.minTier));
        }
        for (Map.Entry<String, Boolean> e : updates.entrySet()) {
            plugin.setGroupEnabled(e.getKey(), e.getValue());
        }
        // The name is saved before the reload runs, so the name and the group flags are stored
        // together.
        plugin.setActivePreset(presetName);

        Job job = new Job("Applying MCP preset: " + presetName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Runs on a worker thread. Only updateStatus, which touches widgets, is sent back
                // to the UI thread.
                McpToolRegistry.reload();
                UiThread.asyncExecWhenReady(McpStatusContribution.this::updateStatus);
                return Status.OK_STATUS;
            }
        };
        // A system job, so it does not show as a user-visible job in progress reporting.
        job.setSystem(true);
        job.schedule();
    }

    /**
     * Per-group toggle. Always clears
     * {@link Activator#setActivePreset(String) activePreset} to {@code null}.
     */
    private void toggleGroup(String groupId, boolean enabled) {
        Activator plugin = Activator.getDefault();
        if (plugin == null) return;

        plugin.setGroupEnabled(groupId, enabled);
        // Cleared because a single change no longer stands for a named preset. If the new state
        // still equals a preset, updateMenuItems finds it again through detectCurrentPreset.
        plugin.setActivePreset(null);

        Job job = new Job("Toggling MCP group: " + groupId) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                McpToolRegistry.reload();
                UiThread.asyncExecWhenReady(McpStatusContribution.this::updateStatus);
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    /** Returns the preset name (architect_pro / architect / developer / analyst)
     *  matching the current group state, or {@code null} for custom configurations. */
    private String detectCurrentPreset(Activator plugin) {
        // The highest tier is checked first. If two presets give the same group flags, the wider
        // one is reported. For example, when no group needs ARCHITECT_PRO, a state that fits both
        // pro and architect is shown as "architect_pro".
        for (String name : new String[] { "architect_pro", "architect", "developer", "analyst" }) {
            LicenseTier target = presetTier(name);
            boolean matches = true;
            for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
                // Uses the same rule as applyPreset, so a state built by a preset always matches
                // that preset or a higher one that gives the same flags.
                boolean wantEnabled = target.includes(info.minTier);
                // One differing group rules out this preset. If all four fail, null means a custom
                // mix.
                if (plugin.getGroupEnabled(info.id) != wantEnabled) {
                    matches = false;
                    break;
                }
            }
            if (matches) return name;
        }
        return null;
    }

    private static LicenseTier presetTier(String presetName) {
        switch (presetName) {
            case "developer": return LicenseTier.DEVELOPER;
            case "analyst":   return LicenseTier.ANALYST;
            case "architect": return LicenseTier.ARCHITECT;
            case "architect_pro": return LicenseTier.ARCHITECT_PRO;
            // Returns null for any other name, and both callers treat that as "no preset".
            default:          return null;
        }
    }

    private void updateMenuItems() {
        Activator plugin = Activator.getDefault();
        McpServer server = plugin != null ? plugin.getMcpServer() : null;
        // Treats a missing plugin or server as stopped. Then only Start is enabled.
        boolean running = server != null && server.isRunning();

        if (startItem != null && !startItem.isDisposed()) {
            startItem.setEnabled(!running);
        }
        if (restartItem != null && !restartItem.isDisposed()) {
            restartItem.setEnabled(running);
        }
        if (stopItem != null && !stopItem.isDisposed()) {
            stopItem.setEnabled(running);
        }

        MenuItem[] fullItems = popupMenu.getItems();
        // Sync preset items + per-group checkboxes with the current config.
        if (plugin == null) return;

        // Prefer the preset matching the current group state; otherwise
        // fall back to the stored active preset name.
        String detectedPreset = detectCurrentPreset(plugin);
        String activePreset = plugin.getActivePreset();
        // The stored name is used only when the live flags match no preset. It may then still
        // check a preset whose groups have since been changed by other code.
        String selectedPreset = detectedPreset != null ? detectedPreset : activePreset;
        LicenseTier tier = plugin.getCurrentTier();

        if (presetDevItem != null) {
            presetDevItem.setSelection("developer".equals(selectedPreset)); //$NON-NLS-1$
            // Grays out presets the license does not include. Every preset is checked against the
            // same tier.
            presetDevItem.setEnabled(tier.includes(LicenseTier.DEVELOPER));
        }
        if (presetAnalystItem != null) {
            presetAnalystItem.setSelection("analyst".equals(selectedPreset)); //$NON-NLS-1$
        }
        if (presetArchItem != null) {
            presetArchItem.setSelection("architect".equals(selectedPreset)); //$NON-NLS-1$
            presetArchItem.setEnabled(tier.includes(LicenseTier.ARCHITECT));
        }
        if (presetProItem != null) {
            presetProItem.setSelection("architect_pro".equals(selectedPreset)); //$NON-NLS-1$
            presetProItem.setEnabled(tier.includes(LicenseTier.ARCHITECT_PRO));
        }
        // Walks every menu item, but only group toggles carry "groupId". Separators, headers and
        // actions are skipped.
        for (MenuItem item : fullItems) {
            String groupId = (String) item.getData("groupId"); //$NON-NLS-1$
            if (groupId == null) continue;
            item.setSelection(plugin.getGroupEnabled(groupId));
            // Disable groups whose minTier exceeds the current license tier.
            LicenseTier requiredTier = LicenseTier.ANALYST;
            for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
                if (info.id.equals(groupId)) {
                    requiredTier = info.minTier;
                    break;
                }
            }
            item.setEnabled(tier.includes(requiredTier));
        }
    }

    private void startServer() {
        Activator plugin = Activator.getDefault();
        if (plugin == null) return;
        McpServer server = plugin.getMcpServer();
        boolean running = server != null && server.isRunning();
        // Start does nothing while the server runs. Restart, below, is the action that rebuilds a
        // running server.
        if (running) return;
        // Starting goes through restartServerOnPort with the configured port, so the Start and
        // Restart actions share the same server setup.
        plugin.restartServerOnPort(plugin.getConfiguredPort());
        // Runs right away on the UI thread, because menu handlers run there. The circle and
        // tooltip show the state restartServerOnPort left behind.
        updateStatus();
    }

    private void stopServer() {
        Activator plugin = Activator.getDefault();
        McpServer server = plugin != null ? plugin.getMcpServer() : null;
        // A missing plugin, a missing server, or a stopped server all make Stop a no-op.
        if (server == null || !server.isRunning()) return;
        server.stop();
        updateStatus();
    }

    private void restartServer() {
        Activator plugin = Activator.getDefault();
        if (plugin == null) return;
        // Unlike startServer, this always restarts, whether the server is running or not.
        plugin.restartServerOnPort(plugin.getConfiguredPort());
        updateStatus();
    }

    /** Creates small round indicator images — green and grey. */
    private void createStatusImages(Display display) {
        // A dynamic item gets createControl again on each toolbar rebuild: the images made for
        // the previous control are reused.
        if (greenImage != null && !greenImage.isDisposed()) return;
        // Each call passes an RGB fill and an RGB border. The first image marks running and the
        // second marks stopped.
        greenImage = createCircleImage(display, 0x32, 0xCD, 0x32, 0x22, 0x8B, 0x22);
        greyImage  = createCircleImage(display, 0x80, 0x80, 0x80, 0x40, 0x40, 0x40);
    }

    /** Draws a small filled circle with a border onto a new {@link Image}. */
    private Image createCircleImage(Display display, int fillRed, int fillGreen, int fillBlue,
                                    int borderRed, int borderGreen, int borderBlue) {
        final int size = CIRCLE_SIZE;
        // A 24-bit direct palette with red, green and blue masks, so getPixel packs any RGB into
        // one int and needs no color table.
        ImageData data = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        // The pixel value for that RGB is set as transparent. The fill loop below paints it over
        // the whole image, so every pixel outside the circle shows the toolbar behind it.
        data.transparentPixel = data.palette.getPixel(new RGB(0xFF, 0x00, 0xFF));
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                data.setPixel(x, y, data.transparentPixel);
            }
        }
        int cx = size / 2;
        int cy = size / 2;
        // With CIRCLE_SIZE 12: cx = cy = 6 and radius = 5.
        int radius = size / 2 - 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dist = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
                // A pixel is filled when its distance is at most 4.5 and gets the border color
                // when it is above 4.5 and at most 5.5. Pixel (6,2) at distance 4 is filled, (6,1)
                // at distance 5 is border, and (0,0) at about 8.49 stays transparent.
                if (dist <= radius - 0.5) {
                    data.setPixel(x, y, data.palette.getPixel(new RGB(fillRed, fillGreen, fillBlue)));
                } else if (dist <= radius + 0.5) {
                    data.setPixel(x, y, data.palette.getPixel(new RGB(borderRed, borderGreen, borderBlue)));
                }
            }
        }
        return new Image(display, data);
    }

    private void updateStatus() {
        // Both async queues, in refreshStatus and after job reloads, may run this after dispose.
        // The disposed flag and the container check turn those late calls into no-ops.
        if (disposed || container == null || container.isDisposed()) return;
        Activator plugin = Activator.getDefault();
        McpServer server = plugin != null ? plugin.getMcpServer() : null;
        boolean running = server != null && server.isRunning();

        if (circleLabel != null && !circleLabel.isDisposed()) {
            circleLabel.setImage(running ? greenImage : greyImage);
        }

        String newTooltip;
        if (running) {
            // The count comes from the registry singleton, which reflects the last reload that
            // finished.
            int count = McpToolRegistry.getInstance().getToolCount();
            String warn = plugin != null ? plugin.getBasePortForeignWarning() : null;
            // The port and URL come from server.getPort. This branch runs only when running is
            // true, so server is known to be non-null here.
            newTooltip = "MCP:RSV Server"
                + "  v" + Activator.getPluginVersion() + "\n"
                + "Статус: работает\n"
                + "Порт: " + server.getPort() + "\n"
                + "URL: http://127.0.0.1:" + server.getPort() + "/mcp\n"
                + "Инструментов: " + count + "\n"
                + (warn != null ? "⚠ " + warn + "\n" : "")
                + codeReviewLine()
                + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                + Edition.tooltipAuthor();
        } else {
            newTooltip = "MCP:RSV Server"
                + "  v" + Activator.getPluginVersion() + "\n"
                + "Статус: остановлен\n"
                + codeReviewLine()
                + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                + Edition.tooltipAuthor();
        }

        // Both labels get the same tooltip, so hovering either part shows the status.
        if (circleLabel != null && !circleLabel.isDisposed()) {
            circleLabel.setToolTipText(newTooltip);
        }
        if (statusLabel != null && !statusLabel.isDisposed()) {
            statusLabel.setToolTipText(newTooltip);
        }

        // Lays out the container again after its contents change, so the toolbar slot redraws.
        container.layout(true);
    }

    /**
     * One tooltip line describing the code review component, with a
     * warning marker when the installed version is outdated. Any
     * {@link Throwable} from {@code CodeReviewComponent} yields an empty
     * string so it cannot break {@link #updateStatus()}.
     */
    private static String codeReviewLine() {
        // All three calls sit in one try. If any of them fails, the whole line is dropped, not
        // just the marker.
        try {
            String status = CodeReviewComponent.statusLine();
            String installed = CodeReviewComponent.installedVersion();
            String prefix = CodeReviewComponent.isOutdated(installed) ? "⚠ " : ""; //$NON-NLS-1$ //$NON-NLS-2$
            return prefix + status + "\n"; //$NON-NLS-1$
        } catch (Throwable t) {
            return ""; //$NON-NLS-1$
        }
    }

    // ------------------------------------------------------------------
    // Public API for external triggers
    // ------------------------------------------------------------------

    /**
     * Returns the singleton instance, or {@code null} if the toolbar
     * contribution has not been created yet.
     */
    public static McpStatusContribution getInstance() {
        return instance;
    }

    /**
     * Refreshes the tooltip and images on the UI thread.
     * Safe to call from any thread / before createControl().
     */
    public static void refreshStatus() {
        // Reads the field once into a local, so a dispose on another thread between the check and
        // the use cannot cause a null dereference.
        McpStatusContribution inst = getInstance();
        if (inst != null) {
            Display display = UiThread.workbenchDisplay();
            if (display != null) {
                // Queued rather than run directly, because the caller may be on any thread. If the
                // display is not available yet, the refresh is just skipped.
                display.asyncExec(inst::updateStatus);
            }
        }
    }

    private void openPreferences() {
        UiThread.asyncExecWhenReady(() -> {
            // Checked inside the deferred task, because the widget may have been disposed between
            // the click and this run.
            if (container == null || container.isDisposed()) return;
            // The first id is the page selected when the dialog opens, and the array limits which
            // pages the dialog shows. The final argument passes no data to the page.
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                    container.getShell(),
                    "com.mivatix.edt.rsv.preferences.ToolGroups", //$NON-NLS-1$
                    new String[] {
                        "com.mivatix.edt.rsv.preferences.ToolGroups", //$NON-NLS-1$
                        "com.mivatix.edt.rsv.preferences.License", //$NON-NLS-1$
                        "com.mivatix.edt.rsv.codereview.preferences.CodeReview" //$NON-NLS-1$
                    },
                    null);
            dialog.open();
        });
    }

    private void showAboutDialog() {
        UiThread.asyncExecWhenReady(() -> {
            if (container == null || container.isDisposed()) return;
            Shell parent = container.getShell();
            // Application-modal, so the workbench can't be used until the dialog closes.
            Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            shell.setText("О программе MCP:RSV"); //$NON-NLS-1$

            GridLayout gl = new GridLayout(1, false);
            gl.marginWidth = 16;
            gl.marginHeight = 16;
            gl.verticalSpacing = 8;
            shell.setLayout(gl);

            Label titleLabel = new Label(shell, SWT.NONE);
            titleLabel.setText("MCP:RSV Server  v" + Activator.getPluginVersion());
            // Copies the name and height of the label's current font and adds 1 to the height.
            // This is a new resource that this code must dispose.
            Font boldFont = new Font(shell.getDisplay(), titleLabel.getFont().getFontData()[0].getName(),
                    titleLabel.getFont().getFontData()[0].getHeight() + 1, SWT.BOLD);
            titleLabel.setFont(boldFont);
            titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label descLabel = new Label(shell, SWT.NONE);
            descLabel.setText("MCP-сервер для интеграции 1С:ЕДТ\nс AI-ассистентами (Claude, Cursor, Gemini и др.)");
            descLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL)
                    .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label authorLabel = new Label(shell, SWT.NONE);
            authorLabel.setText(Edition.aboutContacts());
            authorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Link webLink = new Link(shell, SWT.NONE);
            webLink.setText(Edition.aboutLink());
            webLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            webLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Hands the clicked link's text to the system's default handler for that link.
                    Program.launch(e.text);
                }
            });

            new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL)
                    .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Button okButton = new Button(shell, SWT.PUSH);
            okButton.setText("OK");
            GridData okGd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            okGd.widthHint = 80;
            okButton.setLayoutData(okGd);
            okButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Freed here for the OK path. The dispose listener below covers closing from
                    // the title bar, and its isDisposed check stops a second dispose after OK.
                    boldFont.dispose();
                    shell.close();
                }
            });

            // Pressing Enter in the dialog triggers OK.
            shell.setDefaultButton(okButton);
            shell.addDisposeListener(e -> {
                if (!boldFont.isDisposed()) boldFont.dispose();
            });

            shell.pack();
            // Center on parent
            Rectangle parentBounds = parent.getBounds();
            Point shellSize = shell.getSize();
            // Centers the dialog on its parent. A parent at (100,50) sized 1000x800 and a dialog
            // sized 400x200 put the dialog at (400,350).
            shell.setLocation(
                    parentBounds.x + (parentBounds.width - shellSize.x) / 2,
                    parentBounds.y + (parentBounds.height - shellSize.y) / 2);

            shell.open();
            Display display = shell.getDisplay();
            // A nested event loop keeps this task running until the dialog is disposed, while
            // other UI events are still handled.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) display.sleep();
            }
        });
    }

    @Override
    public void dispose() {
        // Set before any resources are freed, so any queued updateStatus returns at once and does
        // not touch the disposed labels or images.
        disposed = true;
        super.dispose();
        if (popupMenu != null && !popupMenu.isDisposed()) {
            popupMenu.dispose();
        }
        if (greenImage != null && !greenImage.isDisposed()) greenImage.dispose();
        if (greyImage != null && !greyImage.isDisposed()) greyImage.dispose();
        // Cleared last, so refreshStatus stops queueing updates for this disposed object.
        instance = null;
    }

    /** Returns the total number of tools in all groups for the given tier. */
    private static int countToolsForTier(LicenseTier tier) {
        // Adds up the tool count of every group the tier includes, using the same includes test
        // that applyPreset uses for enabling.
        int count = 0;
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            if (tier.includes(info.minTier)) {
                count += info.toolNames.size();
            }
        }
        return count;
    }

    /** Returns the number of groups available on the given license tier. */
    private static int countGroupsForTier(LicenseTier tier) {
        // Counts the same groups that countToolsForTier adds up, so the group count and tool count
        // shown together in a caption always describe one set.
        int count = 0;
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            if (tier.includes(info.minTier)) {
                count++;
            }
        }
        return count;
    }

    /** Comma-separated list of group display names available on the given
     *  tier — used in the preset item tooltips. */
    private static String listGroupNames(LicenseTier tier) {
        // Keeps the ALL_GROUPS order. The separator is added only once something has been
        // appended, so an empty tier gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (ToolGroups.GroupInfo info : ToolGroups.ALL_GROUPS) {
            if (tier.includes(info.minTier)) {
                if (sb.length() > 0) sb.append(", "); //$NON-NLS-1$
                sb.append(info.displayName);
            }
        }
        return sb.toString();
    }

    /** Correct Russian plural for "группа": 1 группа, 2-4 группы, 5+ групп. */
    private static String pluralizeGroups(int n) {
        // Math.abs keeps the remainders non-negative, so a negative count gets the same word as
        // the positive one.
        int mod10 = Math.abs(n) % 10;
        int mod100 = Math.abs(n) % 100;
        // Gives the singular for 1, 21, 101, but not 11 or 111, because mod100 equals 11 for
        // those.
        if (mod10 == 1 && mod100 != 11) return "группа"; //$NON-NLS-1$
        // Gives the 2 to 4 form for 2, 3, 24 and 102. For 12 to 14, mod100 falls in 10 to 19, so
        // 12 gives "групп".
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) return "группы"; //$NON-NLS-1$
        return "групп"; //$NON-NLS-1$
    }

    /** Correct Russian plural for "инструмент": 1 инструмент, 2-4 инструмента, 5+ инструментов. */
    private static String pluralizeTools(int n) {
        int mod10 = Math.abs(n) % 10;
        int mod100 = Math.abs(n) % 100;
        // Uses the same remainder rules as pluralizeGroups. For example, 21 gives "инструмент", 23
        // gives "инструмента", and 11 or 15 gives "инструментов".
        if (mod10 == 1 && mod100 != 11) return "инструмент"; //$NON-NLS-1$
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) return "инструмента"; //$NON-NLS-1$
        return "инструментов"; //$NON-NLS-1$
    }
}
