/*
 * Offers, downloads, verifies and installs a newer build of the plugin through the running p2
 * agent. offerIfAvailable is the entry point. It clears old temp copies, applies system-property
 * overrides, and checks each gate in turn: version format, newer than installed, not skipped,
 * agent present, feature installed, descriptor verified, a source reachable. It then queues an
 * offer dialog. Answering yes schedules a Job whose performUpdate downloads the archive into a
 * fresh temp folder, loads it as the only p2 repository and resolves an UpdateOperation against
 * the installed feature. The provisioning job's completion listener then takes over cleanup and
 * the restart prompt. Every failure is logged or shown in a dialog rather than thrown.
 */
package com.mivatix.edt.rsv.update;

import com.mivatix.edt.rsv.Edition;
import com.mivatix.edt.rsv.license.LicenseCache;
import com.mivatix.edt.rsv.license.LicenseWebhookClient;
import com.mivatix.edt.rsv.ui.UiThread;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Offers an automatic update when a newer version is reported.
 *
 * <p>The developer is asked first, and the install only happens after an explicit
 * yes. Skipping a specific version is remembered locally (so that exact version is
 * not asked again).
 *
 * <p>Install: the plugin is installed as a feature in the EDT P2 profile, so the
 * update is resolved against the feature's installable-unit group and installed
 * with an {@link UpdateOperation} through the running agent.
 *
 * <p>Before anything is installed the archive is verified (see
 * {@link UpdateIntegrity}) against its descriptor. The downloaded archive is kept in
 * a local temporary folder, which is removed once the installation finishes
 * (leftovers are swept by the next launch, see {@code STALE_COPY_AGE_MS}).
 */
public final class UpdateManager {

    /**
     * Plugin id stamped on every Status this class logs or returns.
     */
    private static final String PLUGIN_ID = "com.mivatix.edt.rsv.server"; //$NON-NLS-1$
    /**
     * Id of the installed unit looked up in the running profile. It is used both as a gate before
     * the offer and as the single root of the UpdateOperation.
     */
    private static final String FEATURE_IU_ID = "com.mivatix.edt.rsv.feature.feature.group"; //$NON-NLS-1$
    /**
     * The whole trimmed string must be three dot-separated digit groups. "1.10.0" passes, while
     * "1.10.0.qualifier" or " v1.2.3" are rejected. Only the offered version is checked this way,
     * not the installed one.
     */
    private static final Pattern VERSION_FORMAT = Pattern.compile("^\\d+\\.\\d+\\.\\d+$"); //$NON-NLS-1$

    // Dev/test overrides via JVM -D
    private static final String SYSPROP_VERSION = "rsv.update.version"; //$NON-NLS-1$
    /**
     * Each property, when set, replaces the matching argument of offerIfAvailable outright. A
     * property set to an empty value therefore wins over a non-empty default.
     */
    private static final String SYSPROP_URL = "rsv.update.url"; //$NON-NLS-1$
    /** Fallback source, used when the primary URL fails. */
    private static final String SYSPROP_URL_BACKUP = "rsv.update.url.backup"; //$NON-NLS-1$
    /**
     * Parsed by sizeOverride rather than read directly, because the value must become a Long.
     */
    private static final String SYSPROP_SIZE = "rsv.update.size"; //$NON-NLS-1$
    private static final String SYSPROP_SHA256 = "rsv.update.sha256"; //$NON-NLS-1$
    private static final String SYSPROP_SIG = "rsv.update.sig"; //$NON-NLS-1$

    /** Prefix of the local P2 copies made per update attempt; used by the stale sweep. */
    private static final String LOCAL_COPY_PREFIX = "mcp-rsv-update-"; //$NON-NLS-1$
    /** How old a leftover local copy must be before the next launch sweeps it. */
    private static final long STALE_COPY_AGE_MS = 60L * 60L * 1000L;

    /**
     * Only static members exist; no instance is ever created.
     */
    private UpdateManager() {}

    /**
     * @param installedVersion  currently installed plugin version (feature X.Y.Z)
     * @param defaultVersion    offered version (X.Y.Z)
     * @param defaultUrl        update archive URL
     * @param defaultBackupUrl  fallback archive URL when the primary is unreachable (may be empty)
     * @param defaultSize       archive size in bytes, or null
     * @param defaultSha256     hex SHA-256 of the archive, or null
     * @param defaultSig        signature over the descriptor, or null
     */
    public static void offerIfAvailable(String installedVersion, String defaultVersion,
            String defaultUrl, String defaultBackupUrl, Long defaultSize, String defaultSha256,
            String defaultSig) {
        // Runs before any early return, so every call clears old leftovers even when no update
        // ends up being offered.
        sweepStaleLocalCopies();
        try {
            // An empty override (for example -Drsv.update.url=) replaces the default and then
            // makes the isEmpty check below return silently.
            String version = System.getProperty(SYSPROP_VERSION, defaultVersion);
            String url = System.getProperty(SYSPROP_URL, defaultUrl);
            String backupUrl = System.getProperty(SYSPROP_URL_BACKUP, defaultBackupUrl);
            Long size = sizeOverride(defaultSize);
            String sha256 = System.getProperty(SYSPROP_SHA256, defaultSha256);
            String sig = System.getProperty(SYSPROP_SIG, defaultSig);

            // A missing offered version, URL or installed version ends the check without a log
            // line.
            if (isEmpty(version) || isEmpty(url) || isEmpty(installedVersion)) {
                return;
            }
            // Trimming is needed before the anchored regex. The trimmed value is also the one
            // compared, stored as skipped and shown to the user.
            version = version.trim();
            if (!VERSION_FORMAT.matcher(version).matches()) {
                logInfo("MCP:RSV: update version from server has unexpected format, ignored."); //$NON-NLS-1$
                return;
            }
            // The check stops on equal or older. Installed "1.9.16.someQualifier" against offered
            // "1.9.16" gives 0 and returns. Offered "1.10.0" against installed "1.9.16" differs at
            // the second part (10 > 9), gives 1, and the check continues.
            if (compareVersions(version, installedVersion) <= 0) {
                return;
            }

            // A skip matches only the exact version string, so any later version is offered again.
            // A null cache means nothing is treated as skipped.
            LicenseCache.LicenseData cache = LicenseCache.read();
            if (cache != null && version.equals(cache.skippedUpdateVersion)) {
                logInfo("MCP:RSV: update " + version + " available but skipped by user earlier."); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            // Without an agent neither the profile check nor the install can run, so the update is
            // only logged.
            IProvisioningAgent agent = getAgent();
            if (agent == null) {
                logInfo("MCP:RSV: update " + version + " available, but P2 agent is not accessible."); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            // Auto-update only works for a P2-installed feature. When the bundles were
            // dropped into dropins/ manually this feature IU is absent, so updating is
            // skipped.
            if (findInstalledFeature(agent) == null) {
                logInfo("MCP:RSV: update " + version + " available, but plugin is not a P2 install" //$NON-NLS-1$ //$NON-NLS-2$
                        + " (dropins/dev?) — auto-update skipped."); //$NON-NLS-1$
                return;
            }

            logInfo("MCP:RSV: update available: " + installedVersion + " -> " + version); //$NON-NLS-1$ //$NON-NLS-2$

            // Copied into effectively final locals for the UI callbacks. current is reduced to
            // X.Y.Z so the dialog never shows the qualifier.
            String target = version;
            String current = stripQualifier(installedVersion);

            // Integrity is established before the reachability probe.
            UpdateIntegrity.Descriptor descriptor;
            try {
                // Both a rejected and a missing descriptor lead to the manual-install dialog. The
                // tampered flag only changes the log text. That dialog still lets the user skip
                // this version.
                descriptor = UpdateIntegrity.verifyDescriptor(Edition.id(), version, size, sha256, sig);
            } catch (UpdateIntegrity.IntegrityException ex) {
                logInfo("MCP:RSV: update " + version + " is not installed automatically: " //$NON-NLS-1$ //$NON-NLS-2$
                        + ex.getMessage() + (ex.tampered ? " (descriptor rejected)" : " (no descriptor)")); //$NON-NLS-1$ //$NON-NLS-2$
                // Display.getCurrent() is evaluated inside the callback, so it sees the display of
                // whichever thread runs the callback, not this one.
                UiThread.asyncExecWhenReady(() -> showNotVerifiedDialog(Display.getCurrent(), current, target));
                return;
            }

            // The primary and backup URLs are removed from both p2 repository managers before
            // probing. The install itself uses only the local archive repository built in
            // performUpdate.
            forgetRemoteSources(agent, url, backupUrl);

            // Only offer sources that answer now.
            List<String> candidates = reachableCandidates(url, backupUrl);
            // No source answered, so the user is pointed to a manual install instead of being
            // offered an update that could not be downloaded.
            if (candidates.isEmpty()) {
                UiThread.asyncExecWhenReady(() -> showSourceUnreachableDialog(Display.getCurrent(), current, target));
                return;
            }
            List<String> urls = candidates;

            // Nothing is downloaded or installed here. The descriptor and the ordered reachable
            // URLs wait for the user's answer in the dialog.
            UiThread.asyncExecWhenReady(() ->
                    showOfferDialog(Display.getCurrent(), current, target, descriptor, urls));
        } catch (Throwable t) {
            // Any failure of the whole check, including runtime errors from unshown helpers, is
            // logged and never reaches the caller.
            logInfo("MCP:RSV: update check unavailable: " + t); //$NON-NLS-1$
        }
    }

    /**
     * The size system property overrides the given size; a non-numeric value yields
     * null.
     */
    private static Long sizeOverride(Long defaultSize) {
        // With no property set, the caller's size is used unchanged, and that may be null.
        String size = System.getProperty(SYSPROP_SIZE);
        if (isEmpty(size)) {
            return defaultSize;
        }
        try {
            return Long.valueOf(size.trim());
        } catch (NumberFormatException e) {
            // A non-numeric override such as "12a" discards the caller's size as well and yields
            // null rather than falling back to it.
            return null;
        }
    }

    /**
     * Buttons are indexed 0 (update), 1 (later), 2 (skip this version). The final constructor
     * argument makes "later" the default button.
     */
    private static void showOfferDialog(Display display, String current, String target,
            UpdateIntegrity.Descriptor descriptor, List<String> urls) {
        try {
            Shell shell = display.getActiveShell();
            MessageDialog dialog = new MessageDialog(shell,
                    "MCP:RSV — доступно обновление", //$NON-NLS-1$
                    null,
                    "Доступна новая версия MCP:RSV Server: " + target //$NON-NLS-1$
                            + " (установлена " + current + ").\n\n" //$NON-NLS-1$ //$NON-NLS-2$
                            + "Установить сейчас? После установки потребуется перезапуск 1C:EDT.", //$NON-NLS-1$
                    MessageDialog.INFORMATION,
                    new String[] {"Обновить", "Позже", "Пропустить эту версию"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    1);
            int result = dialog.open();
            // Only index 0 starts the download job. Any other result, including "later", leaves
            // the offer to come back on the next check.
            if (result == 0) {
                scheduleUpdateJob(descriptor, urls);
            } else if (result == 2) {
                // Skipping is persisted, so the gate in offerIfAvailable suppresses this exact
                // version from now on.
                rememberSkippedVersion(target);
            }
        } catch (Throwable t) {
            logInfo("MCP:RSV: update dialog failed: " + t); //$NON-NLS-1$
        }
    }

    /**
     * Shown when neither the primary nor the backup URL answered the probe.
     */
    private static void showSourceUnreachableDialog(Display display, String current, String target) {
        showManualDialog(display, current, target,
                "Скачать её автоматически не получается: источник обновлений не отвечает. " //$NON-NLS-1$
                        + "Возможно, доступ к нему блокируется вашим интернет-провайдером."); //$NON-NLS-1$
    }

    /**
     * Shown when UpdateIntegrity rejected or could not find the descriptor.
     */
    private static void showNotVerifiedDialog(Display display, String current, String target) {
        showManualDialog(display, current, target,
                "Автоматическая установка недоступна: подлинность файла обновления не подтверждена."); //$NON-NLS-1$
    }

    /**
     * Shared warning dialog with two buttons: index 0 acknowledges, index 1 skips this version.
     * Both callers add their own reason before the edition-specific manual hint.
     */
    private static void showManualDialog(Display display, String current, String target, String reason) {
        try {
            Shell shell = display.getActiveShell();
            MessageDialog dialog = new MessageDialog(shell,
                    "MCP:RSV — доступно обновление", //$NON-NLS-1$
                    null,
                    "Доступна новая версия MCP:RSV Server: " + target //$NON-NLS-1$
                            + " (установлена " + current + ").\n\n" //$NON-NLS-1$ //$NON-NLS-2$
                            + reason + "\n\n" + Edition.updateManualHint(), //$NON-NLS-1$
                    MessageDialog.WARNING,
                    new String[] {"Понятно", "Пропустить эту версию"}, //$NON-NLS-1$ //$NON-NLS-2$
                    0);
            // Only the skip button writes anything; closing or acknowledging changes no state.
            if (dialog.open() == 1) {
                rememberSkippedVersion(target);
            }
        } catch (Throwable t) {
            logInfo("MCP:RSV: update dialog failed: " + t); //$NON-NLS-1$
        }
    }

    /**
     * Only one skipped version is kept, and writing a new one replaces the old. When no cache can
     * be read, nothing is written and the skip is lost.
     */
    private static void rememberSkippedVersion(String version) {
        try {
            LicenseCache.LicenseData cache = LicenseCache.read();
            if (cache != null) {
                cache.skippedUpdateVersion = version;
                LicenseCache.write(cache);
                logInfo("MCP:RSV: update " + version + " skipped by user."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Exception e) {
            logInfo("MCP:RSV: failed to persist skipped update version: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    private static void scheduleUpdateJob(UpdateIntegrity.Descriptor descriptor, List<String> urls) {
        // Runs performUpdate on a Job thread, so downloading and resolving never block the
        // dialog's thread.
        Job job = new Job("Обновление MCP:RSV Server до " + descriptor.version) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return performUpdate(descriptor, urls, monitor);
            }
        };
        // Marks the job as user-initiated, so the platform can show its progress and cancel
        // controls. The monitor checks in performUpdate honour that cancel.
        job.setUser(true);
        job.schedule();
    }

    /**
     * Downloads the first verifying archive, loads it as a local repository, resolves and
     * schedules provisioning. Only the two early agent checks return ERROR. Every later failure is
     * shown in a dialog and returned as OK_STATUS, while a user cancel returns CANCEL_STATUS.
     */
    private static IStatus performUpdate(UpdateIntegrity.Descriptor descriptor, List<String> urls,
            IProgressMonitor monitor) {
        // Declared outside the try so the finally block can unload and delete whatever was created
        // before a failure.
        URI localRepository = null;
        Path localDir = null;
        IMetadataRepositoryManager metadataManager = null;
        IArtifactRepositoryManager artifactManager = null;
        // Once the install job is scheduled, its completion listener owns both the
        // P2 unload and the folder delete — not this job's finally.
        boolean handedOff = false;
        try {
            // Fetched again here instead of being passed from the offer check.
            IProvisioningAgent agent = getAgent();
            if (agent == null) {
                return errorStatus("P2-агент недоступен", null); //$NON-NLS-1$
            }
            metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            if (metadataManager == null || artifactManager == null) {
                return errorStatus("Менеджеры P2-репозиториев недоступны", null); //$NON-NLS-1$
            }

            // Per-attempt local copy in the temp directory; leftovers are removed by
            // the next launch's stale sweep.
            localDir = Files.createTempDirectory(LOCAL_COPY_PREFIX);
            // archive stays null until some candidate verifies. tampered is sticky across
            // candidates, and lastError keeps only the latest non-tampered message.
            Path archive = null;
            boolean tampered = false;
            String lastError = null;
            // Candidates are tried in the order reachableCandidates returned them (primary, then
            // backup). The first archive that verifies ends the loop.
            for (String candidate : urls) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                try {
                    monitor.subTask("Скачивание и проверка файла обновления"); //$NON-NLS-1$
                    // The cancel supplier lets the download stop as soon as the user cancels the
                    // job.
                    archive = UpdateIntegrity.download(candidate, descriptor, localDir,
                            LicenseWebhookClient.sslSocketFactory(), () -> monitor.isCanceled());
                    logInfo("MCP:RSV: update archive verified (" + descriptor.size //$NON-NLS-1$
                            + " bytes, sha256 " + descriptor.sha256 + ") from " + candidate); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                } catch (UpdateIntegrity.IntegrityException ex) {
                    logInfo("MCP:RSV: update source rejected (" + candidate + "): " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                    // A tampered source does not stop the loop. If the primary is tampered but the
                    // backup verifies, the install proceeds from the backup.
                    if (ex.tampered) {
                        tampered = true;
                    } else {
                        lastError = ex.getMessage();
                    }
                }
            }
            // Checked again after the loop, so a cancel during the last attempt ends the job as
            // cancelled rather than as a failed or tampered download.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            if (archive == null) {
                // Tampering takes precedence: if any source was tampered, that message is shown
                // even when another source failed for a different reason.
                if (tampered) {
                    showError("MCP:RSV — обновление не установлено", //$NON-NLS-1$
                            "Обновление не установлено: файл в источнике обновлений не совпал с опубликованным." //$NON-NLS-1$
                                    + " Автоматическая установка остановлена, чтобы не поставить подменённый файл.\n\n" //$NON-NLS-1$
                                    + Edition.updateManualHint());
                } else {
                    showInstallFailed(lastError);
                }
                // The finally block still deletes the temp folder, because handedOff is false.
                return Status.OK_STATUS;
            }

            // The "jar:" scheme with a trailing "!/" addresses the archive's root as a repository
            // location, for example jar:file:/tmp/<copy-folder>/<archive>!/.
            URI archiveUri = new URI("jar:" + archive.toUri() + "!/"); //$NON-NLS-1$ //$NON-NLS-2$
            // Assigned before loading, so a failing load is still unloaded by cleanupLocalCopy.
            localRepository = archiveUri;
            metadataManager.loadRepository(localRepository, monitor);
            artifactManager.loadRepository(localRepository, monitor);

            // Looked up again in this job. It becomes the single root of the operation below.
            IInstallableUnit installedFeature = findInstalledFeature(agent);
            if (installedFeature == null) {
                return errorStatus("Плагин не найден в P2-профиле EDT", null); //$NON-NLS-1$
            }

            UpdateOperation operation = new UpdateOperation(
                    new ProvisioningSession(agent), Collections.singleton(installedFeature));
            // Restricting both metadata and artifact sources to the local archive means resolution
            // can use only the verified file, never other configured sites.
            operation.getProvisioningContext().setMetadataRepositories(new URI[] {localRepository});
            operation.getProvisioningContext().setArtifactRepositories(new URI[] {localRepository});

            IStatus resolve = operation.resolveModal(monitor);
            if (resolve.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
                // The verified archive holds no version newer than the installed one.
                logInfo("MCP:RSV: verified update archive has no newer version than installed."); //$NON-NLS-1$
                showInfo("MCP:RSV — обновление", //$NON-NLS-1$
                        "В опубликованном файле обновления нет версии " + descriptor.version //$NON-NLS-1$
                                + " — там копия не новее установленной.\n\n" //$NON-NLS-1$
                                + "Обычно это значит, что выкладка ещё идёт: попробуйте позже."); //$NON-NLS-1$
                return Status.OK_STATUS;
            }
            // Only ERROR severity stops here. Warnings continue to the provisioning job.
            if (resolve.getSeverity() == IStatus.ERROR) {
                logInfo("MCP:RSV: update resolve failed: " + resolve.getMessage()); //$NON-NLS-1$
                showInstallFailed(resolve.getMessage());
                return Status.OK_STATUS;
            }

            ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
            // A resolution without a job has nothing to install, and the resolve message becomes
            // the shown reason.
            if (provisioningJob == null) {
                logInfo("MCP:RSV: no provisioning job: " + resolve.getMessage()); //$NON-NLS-1$
                showInstallFailed(resolve.getMessage());
                return Status.OK_STATUS;
            }

            logInfo("MCP:RSV: installing verified update " + descriptor.version); //$NON-NLS-1$
            // Final copies for the anonymous listener; the originals are reassigned inside this
            // method.
            final IMetadataRepositoryManager finalMetadataManager = metadataManager;
            final IArtifactRepositoryManager finalArtifactManager = artifactManager;
            final URI finalLocalRepository = localRepository;
            final Path finalLocalDir = localDir;
            // The listener is added before schedule(), so done() cannot fire unobserved.
            provisioningJob.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    // Runs on every outcome, before the success or failure handling, and unloads
                    // the repository and deletes the folder owned by this attempt.
                    cleanupLocalCopy(finalMetadataManager, finalArtifactManager, finalLocalRepository, finalLocalDir);
                    if (event.getResult() != null && event.getResult().isOK()) {
                        logInfo("MCP:RSV: update installed successfully."); //$NON-NLS-1$
                        promptRestart();
                    } else {
                        // A null result gives an empty message, and showInstallFailed then omits
                        // the reason line.
                        String message = event.getResult() != null ? event.getResult().getMessage() : ""; //$NON-NLS-1$
                        logInfo("MCP:RSV: update installation failed: " + message); //$NON-NLS-1$
                        showInstallFailed(message);
                    }
                }
            });
            provisioningJob.schedule();
            // Set only after schedule() returns. If scheduling throws, the finally block still
            // cleans up.
            handedOff = true;
            return Status.OK_STATUS;
        } catch (Exception e) {
            logInfo("MCP:RSV: update attempt failed: " + e); //$NON-NLS-1$
            // Unexpected exceptions go through the same failure dialog as download errors, and the
            // job still ends OK.
            showInstallFailed(e.getMessage());
            return Status.OK_STATUS;
        } finally {
            if (!handedOff) {
                cleanupLocalCopy(metadataManager, artifactManager, localRepository, localDir);
            }
        }
    }

    /**
     * Unloads the local update repository from the P2 managers and deletes its folder.
     * Best effort: leftovers are swept by the next launch.
     */
    private static void cleanupLocalCopy(IMetadataRepositoryManager metadataManager,
            IArtifactRepositoryManager artifactManager, URI localRepository, Path folder) {
        // Unregistering and deleting are guarded separately, so a failure to unregister never
        // prevents the folder delete.
        try {
            if (localRepository != null) {
                if (metadataManager != null) {
                    metadataManager.removeRepository(localRepository);
                }
                if (artifactManager != null) {
                    artifactManager.removeRepository(localRepository);
                }
            }
        } catch (Throwable t) {
            logInfo("MCP:RSV: failed to unregister local update copy: " + t); //$NON-NLS-1$
        }
        if (folder == null) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            // post-order so children go before their parent directories
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception e) {
                    // A locked entry is queued for deletion at JVM exit instead of failing the
                    // cleanup.
                    p.toFile().deleteOnExit();
                }
            });
        } catch (Exception e) {
            folder.toFile().deleteOnExit();
        }
    }

    /**
     * Deletes leftover local update copies in the temp directory. Only directories
     * with our prefix that are older than {@code STALE_COPY_AGE_MS} are touched.
     */
    private static void sweepStaleLocalCopies() {
        try {
            // The same root Files.createTempDirectory uses by default, so copies made in
            // performUpdate are found here.
            Path root = Path.of(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
            // With the one-hour age, a copy last modified 30 minutes ago is kept and one modified
            // two hours ago is swept.
            long cutoff = System.currentTimeMillis() - STALE_COPY_AGE_MS;
            int cleaned = 0;
            // The glob matches any entry whose name starts with the copy prefix; files are
            // filtered out below.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, LOCAL_COPY_PREFIX + "*")) { //$NON-NLS-1$
                for (Path dir : stream) {
                    try {
                        // NOFOLLOW_LINKS keeps a symbolic link with the prefix out of the sweep.
                        // Short-circuiting means deleteTree runs only on directories that are old
                        // enough.
                        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
                                && Files.getLastModifiedTime(dir).toMillis() <= cutoff
                                && deleteTree(dir)) {
                            cleaned++;
                        }
                    } catch (Exception ignored) {
                        // skip entries that cannot be inspected
                    }
                }
            }
            if (cleaned > 0) {
                logInfo("MCP:RSV: removed " + cleaned + " stale update copy folder(s)."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Throwable ignored) {
            // cleanup is best effort
        }
    }

    /**
     * Individual delete failures are swallowed. The result reports true only if the directory no
     * longer exists afterwards, which drives the cleaned count.
     */
    private static boolean deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {
                    // best effort
                }
            });
        } catch (Exception ignored) {
            // counted as not cleaned below if the directory is still here
        }
        // Checked without following links, so a leftover link at that path counts as not removed.
        return !Files.exists(dir, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Removes the given update channel URLs from the P2 metadata and artifact
     * repository managers, so they are no longer listed as install sites.
     */
    private static void forgetRemoteSources(IProvisioningAgent agent, String... updateUrls) {
        try {
            IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager)
                    agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)
                    agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            for (String spec : updateUrls) {
                // An empty or absent backup URL is skipped.
                if (isEmpty(spec)) {
                    continue;
                }
                URI location = new URI(spec.trim());
                boolean removed = false;
                if (metadataManager != null) {
                    // "|=" counts a removal from either manager, and a log line is written only
                    // when something was actually removed.
                    removed |= metadataManager.removeRepository(location);
                }
                if (artifactManager != null) {
                    removed |= artifactManager.removeRepository(location);
                }
                if (removed) {
                    logInfo("MCP:RSV: update channel removed from install sites: " + spec); //$NON-NLS-1$
                }
            }
        } catch (Throwable t) {
            logInfo("MCP:RSV: failed to clean install sites: " + t); //$NON-NLS-1$
        }
    }

    /**
     * Queued through UiThread because this is called from the provisioning job's completion
     * listener. A "yes" restarts the workbench.
     */
    private static void promptRestart() {
        UiThread.asyncExecWhenReady(() -> {
            try {
                Shell shell = Display.getCurrent().getActiveShell();
                if (MessageDialog.openQuestion(shell,
                        "MCP:RSV — обновление установлено", //$NON-NLS-1$
                        "Обновление MCP:RSV Server установлено.\n\n" //$NON-NLS-1$
                                + "Изменения вступят в силу после перезапуска 1C:EDT. Перезапустить сейчас?")) { //$NON-NLS-1$
                    PlatformUI.getWorkbench().restart();
                }
            } catch (Throwable t) {
                logInfo("MCP:RSV: restart prompt failed: " + t); //$NON-NLS-1$
            }
        });
    }

    /**
     * The reason line appears only for a non-empty reason. The network hint and the manual hint
     * are always appended.
     */
    private static void showInstallFailed(String reason) {
        showError("MCP:RSV — обновление", //$NON-NLS-1$
                "Не удалось установить обновление автоматически." //$NON-NLS-1$
                        + (isEmpty(reason) ? "" : "\n\nПричина: " + reason) //$NON-NLS-1$ //$NON-NLS-2$
                        + "\n\nЕсли ошибка повторяется — возможно, скачивание обрывается по пути " //$NON-NLS-1$
                        + "(например, источник обновлений блокируется вашим интернет-провайдером).\n\n" //$NON-NLS-1$
                        + Edition.updateManualHint());
    }

    /**
     * Queued through UiThread, and unlike the other dialogs a failure here is ignored without a
     * log line.
     */
    private static void showInfo(String title, String message) {
        UiThread.asyncExecWhenReady(() -> {
            try {
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Same pattern as showInfo, but with an error dialog.
     */
    private static void showError(String title, String message) {
        UiThread.asyncExecWhenReady(() -> {
            try {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message);
            } catch (Throwable ignored) {
                // ignore
            }
        });
    }

    /**
     * The primary and backup URLs that answer a probe, in that order, or an empty
     * list when none answers.
     */
    private static List<String> reachableCandidates(String primaryUrl, String backupUrl) {
        // The primary is probed first. The backup is probed only if it is non-empty and differs
        // from the primary after trimming, so the same host is never listed twice.
        List<String> urls = new ArrayList<>(2);
        if (isUpdateSourceReachable(primaryUrl)) {
            urls.add(primaryUrl);
        }
        if (!isEmpty(backupUrl) && !backupUrl.trim().equals(primaryUrl.trim())
                && isUpdateSourceReachable(backupUrl)) {
            urls.add(backupUrl);
        }
        return urls;
    }

    /**
     * Any HTTP response counts as reachable; only failing to get an answer at all
     * disqualifies the source.
     */
    private static boolean isUpdateSourceReachable(String url) {
        HttpURLConnection connection = null;
        try {
            // getResponseCode forces the request, and any status, 404 included, returns true. With
            // a 10 s connect and 15 s read timeout, an unresponsive source can delay the offer
            // check by about 25 seconds per URL.
            connection = (HttpURLConnection) new URI(url.trim()).toURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            logInfo("MCP:RSV: update source reachable, HTTP " + connection.getResponseCode() //$NON-NLS-1$
                    + " (" + url + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        } catch (Exception e) {
            logInfo("MCP:RSV: update source unreachable (" + url + "): " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so probe connections never stay open.
                connection.disconnect();
            }
        }
    }

    /** The registered agent; otherwise a fresh one created through the agent provider. */
    private static IProvisioningAgent getAgent() {
        try {
            // A null context means the bundle is not active, so no service can be looked up.
            BundleContext bc = FrameworkUtil.getBundle(UpdateManager.class).getBundleContext();
            if (bc == null) {
                return null;
            }
            // The already registered agent is preferred. Only when none is registered is a new one
            // created through the provider.
            ServiceReference<IProvisioningAgent> agentRef = bc.getServiceReference(IProvisioningAgent.class);
            if (agentRef != null) {
                IProvisioningAgent agent = bc.getService(agentRef);
                if (agent != null) {
                    return agent;
                }
            }
            ServiceReference<IProvisioningAgentProvider> provRef =
                    bc.getServiceReference(IProvisioningAgentProvider.class);
            if (provRef == null) {
                return null;
            }
            IProvisioningAgentProvider provider = bc.getService(provRef);
            return provider != null ? provider.createAgent(null) : null;
        } catch (Throwable t) {
            logInfo("MCP:RSV: P2 agent lookup failed: " + t); //$NON-NLS-1$
            return null;
        }
    }

    /** IU of the installed plugin feature (the highest version in the installed profile), or null. */
    private static IInstallableUnit findInstalledFeature(IProvisioningAgent agent) {
        // A missing registry or profile yields null, which the callers treat as "not a p2
        // install".
        IProfileRegistry profileRegistry =
                (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        if (profileRegistry == null) {
            return null;
        }
        // SELF selects the profile of the running installation.
        IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);
        if (profile == null) {
            return null;
        }
        IQueryResult<IInstallableUnit> result =
                profile.query(QueryUtil.createIUQuery(FEATURE_IU_ID), null);
        IInstallableUnit best = null;
        // If the profile holds several units with this id, the highest version wins. An empty
        // result returns null.
        for (Iterator<IInstallableUnit> it = result.iterator(); it.hasNext();) {
            IInstallableUnit iu = it.next();
            if (best == null || iu.getVersion().compareTo(best.getVersion()) > 0) {
                best = iu;
            }
        }
        return best;
    }

    /** Compares versions as X.Y.Z; ignores the OSGi qualifier. Returns -1 / 0 / 1. */
    static int compareVersions(String a, String b) {
        // Both sides are reduced to three integers, so qualifiers and any fourth part never affect
        // the result.
        int[] x = parseVersion(a);
        int[] y = parseVersion(b);
        for (int i = 0; i < 3; i++) {
            if (x[i] != y[i]) {
                return x[i] < y[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parseVersion(String v) {
        int[] parts = new int[] {0, 0, 0};
        if (v == null) {
            return parts;
        }
        // For "1.9.16.qualifier" the tokens are [1, 9, 16, qualifier], and only the first three
        // are read. A null, short or empty input leaves the missing parts at 0, so "2" becomes {2,
        // 0, 0}.
        String[] tokens = v.trim().split("\\."); //$NON-NLS-1$
        for (int i = 0; i < 3 && i < tokens.length; i++) {
            try {
                // Everything from the first non-digit onward is cut. "0-beta" becomes "0", and
                // "abc" becomes empty and therefore 0.
                String digits = tokens[i].replaceAll("[^0-9].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
                parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            } catch (NumberFormatException ignored) {
                // Digit runs too large for an int, such as "99999999999", also become 0.
                parts[i] = 0;
            }
        }
        return parts;
    }

    /** "1.9.16.qualifier" -> "1.9.16". */
    private static String stripQualifier(String version) {
        // A null or unparseable input becomes "0.0.0" instead of failing.
        int[] p = parseVersion(version);
        return p[0] + "." + p[1] + "." + p[2]; //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, which matches the trimming done everywhere else.
        return s == null || s.trim().isEmpty();
    }

    private static IStatus errorStatus(String message, Throwable cause) {
        // Used only by performUpdate's early agent checks; its cause argument is always null
        // there.
        return new Status(IStatus.ERROR, PLUGIN_ID, message, cause);
    }

    private static void logInfo(String message) {
        try {
            // Logging failures are swallowed, so logInfo never throws. The catch blocks throughout
            // this class rely on that.
            Platform.getLog(UpdateManager.class).log(new Status(IStatus.INFO, PLUGIN_ID, message));
        } catch (Throwable ignored) {
            // logging is best effort
        }
    }
}
