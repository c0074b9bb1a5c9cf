/*
 * STAND-IN for the host IDE's workbench (its Eclipse workbench bundles do not resolve here): the
 * members the plug-in calls, written from its calls.
 * The preference dialog holds the pages of the org.eclipse.ui.preferencePages extensions, nested by
 * their category, with the asked page selected.
 */
package org.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Builds the preference dialog straight from the extension registry on each call; the data
 * argument is ignored in this stub, unlike Eclipse, which passes non-null data to each preference
 * page through applyData as the page is created.
 */
public final class PreferencesUtil {

    private PreferencesUtil() {}

    public static PreferenceDialog createPreferenceDialogOn(Shell shell, String preferencePageId, String[] displayedIds, Object data) {
        PreferenceManager manager = new PreferenceManager();
        Map<String, PreferenceNode> nodes = new HashMap<>();
        IConfigurationElement[] pages = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages");
        for (IConfigurationElement page : pages) {
            String id = page.getAttribute("id");
            if (displayedIds != null && !Arrays.asList(displayedIds).contains(id)) continue;
            nodes.put(id, new PreferenceNode(id) {
                @Override
                public void createPage() {
                    try {
                        IWorkbenchPreferencePage created = (IWorkbenchPreferencePage) page.createExecutableExtension("class");
                        created.init(PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null);
                        created.setTitle(page.getAttribute("name"));
                        setPage(created);
                    } catch (CoreException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public String getLabelText() {
                    return page.getAttribute("name");
                }
            });
        }
        for (IConfigurationElement page : pages) {
            PreferenceNode node = nodes.get(page.getAttribute("id"));
            if (node == null) continue;
            PreferenceNode parent = page.getAttribute("category") == null ? null : nodes.get(page.getAttribute("category"));
            if (parent != null) parent.add(node);
            else manager.addToRoot(node);
        }
        PreferenceDialog dialog = new PreferenceDialog(shell, manager);
        if (preferencePageId != null) dialog.setSelectedNode(preferencePageId);
        return dialog;
    }
}
