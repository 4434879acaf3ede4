package com.aldero.osgiagent.impl.upgrade;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.model.UpgradeStatusInfo;
import com.aldero.agentcomm.utils.StringUtil;
import com.aldero.capfiles.AirSyncDeviceType;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.OsgiUtils;
import com.aldero.utils.ProxMiscUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi Agent's package manager. Upgrades Agent - downloads, verifies and performs package, reports the result.
 */
public class PackageManager {

    private static Logger log = LoggerFactory.getLogger(PackageManager.class.getName());
    private static String TAG = "PkgMgr: ";

    public final static String INSTALL_FILE_BASH = "install.sh";
    public final static String INSTALL_FILE_BAT = "install.bat";
    public final static String INSTALL_FILE_PYTHON = "install.py";

    private final ExecutorService executor;
    public UpgradeStatusInfo fwUpgradeStatus;
    private PackageInfo lastPackageInfo;  // saved

    private String filepathToWatchdogJsonResult; // saved
    private long packageExpirationTimestamp; // saved

    // Map of available OTA firmwares, keyed by their filter
    private Map<OtaFirmwareFilter, OtaFirmwareInfo> otaFirmwares;
    // Next available unique ID of OTA firmware
    private int otaFwNextUniqueId;

    /**
     * Private constructor.
     */
    private PackageManager() {

        // Prepare storage directory
        try {
            FileUtils.forceMkdir(new File(AgentOsgiGlobals.FW_PACKAGE_DOWNLOAD_DIR));
            FileUtils.forceMkdir(new File(AgentOsgiGlobals.OTA_FIRMWARES_STORAGE_DIR));
        } catch (IOException e) {
            log.error(TAG + "Cannot create directory: {}", e.getMessage());
        }

        // With one thread, packages are handled strictly one at a time in submission order, so a
        // second startNewPackage call waits behind the first.
        executor = Executors.newFixedThreadPool(1);
        // On failure the load may have assigned some fields, so every field is reset here to a
        // known empty state.
        if (!loadSerializedData()) {
            fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.NONE, 0, "");
            lastPackageInfo = null;
            filepathToWatchdogJsonResult = null;
            packageExpirationTimestamp = 0;
            otaFirmwares = new HashMap<>(20);
        } else {
            // check if the last upgrade was interrupted - watchdog packages stay in progress,
            // their result is taken from the watchdog result file
            if (fwUpgradeStatus.getStatus() == UpgradeStatus.IN_PROGRESS
                    && lastPackageInfo.getType() != GePackageType.WATCHDOG) {
                // lastPackageInfo is never null here when the status is IN_PROGRESS, because
                // startNewPackage saves it before the task sets that status.
                fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, lastPackageInfo.getAssignmentId(),
                        "Upgrade interrupted due to Agent restart");
            }
        }

        // Calculate next unique ID for OTA firmware:
        otaFwNextUniqueId = 1;
        // The next id is the maximum stored id plus one. For example, ids 3 and 7 give 8, and an
        // empty map gives 1.
        for (OtaFirmwareInfo fw : otaFirmwares.values()) {
            if (fw.getUniqueId() >= otaFwNextUniqueId) {
                otaFwNextUniqueId = fw.getUniqueId() + 1;
            }
        }

    }

    /**
     * Creates a new PackageManager object.
     * @return a new PackageManager object
     */
    public static PackageManager createNew() {
        return new PackageManager();
    }

    /**
     * Stops the thread that handles packages.
     */
    public void stop() {
        // Queued packages that have not started are dropped without any status change. A running
        // task is interrupted, and an interrupted waitFor ends in the catch, which saves ERROR.
        executor.shutdownNow();
    }

    public Collection<OtaFirmwareInfo> getOtaFirmwares() {
        // This returns the live values view, so later additions show up in it.
        return otaFirmwares.values();
    }

    public OtaFirmwareInfo getAvailableFirmware(AirSyncDeviceType devType) {
        OtaFirmwareFilter filter = new OtaFirmwareFilter(devType);
        // This lookup finds an entry only if a newly built filter equals the stored key for that
        // device type.
        return otaFirmwares.get(filter);
    }

    public OtaFirmwareInfo getByUniqueId(int uniqId) {
        for (OtaFirmwareInfo fw : otaFirmwares.values()) {
            if (fw.getUniqueId() == uniqId) {
                return fw;
            }
        }
        // Null means no firmware has this id. The search is linear over all entries.
        return null;
    }

    /**
     * Starts handling of a new package.
     * Handling is done asynchronously in a separate thread, use fwUpgradeStatus to track handling progress.
     * @param info new package info
     */
    public void startNewPackage(PackageInfo info) {
        log.info(TAG + "Starting new package upgrade: {}", info);
        // The package is saved before being queued so it survives a restart. The status keeps its
        // previous value until the task actually runs.
        lastPackageInfo = info;
        saveSerializedData();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // IN_PROGRESS is saved before any work starts, so a restart in the middle of an
                // upgrade is seen by the constructor and turned into ERROR.
                fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.IN_PROGRESS, info.getAssignmentId(), "");
                saveSerializedData();
                File pkgFile = null;
                File sigFile = null;
                File unzipDir = null;

                try {
                    // Prepare destination directory
                    long currTs = System.currentTimeMillis();
                    // Assignment id plus the current time keeps repeated assignments apart. For
                    // example, assignment 42 gives "<downloadDir>/42-<millis>".
                    File destDir = new File(String.format("%s/%s-%s",
                            AgentOsgiGlobals.FW_PACKAGE_DOWNLOAD_DIR, info.getAssignmentId(), currTs));
                    FileUtils.forceMkdir(destDir);

                    // Download package and signature file (if exists)
                    String pkgFilenameNoExt;
                    if (AgentOsgiGlobals.getInstance().useTwoStepDownload) {
                        // Two-step download:
                        // 1. Get JSON file with URL to package file and URL to signature file
                        // 2. Download package file (jar/zip)
                        // 3. Download signature file (optional, only when its URL is given)
                        log.debug(TAG + "Running 2-step firmware download");

                        // Get client
                        IHttpClient client = AgentOsgiGlobals.getInstance().httpClientUaa;
                        if(AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens) {
                            client = AgentOsgiGlobals.getInstance().httpClientNoUaa;
                        }
                        if (client == null) {
                            throw new Exception("GE Http Client (with UAA) not registered!");
                        }

                        // Prepare request
                        HttpGet request = new HttpGet(info.getUrl().toString());
                        // The timeout is configured in seconds and converted to ms. For example,
                        // 30 gives 30000 ms for connecting, waiting for a pooled connection, and
                        // socket reads.
                        RequestConfig requestConfig = RequestConfig
                                .copy(client.getDefaultRequestConfig())
                                .setConnectTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                                .setConnectionRequestTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                                .setSocketTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                                .build();
                        request.setConfig(requestConfig);
                        log.trace(TAG + "request: {}", request);
                        log.trace(TAG + "request headers: {}", Arrays.toString(request.getAllHeaders()));

                        // Send request
                        HttpResponseWrapper response = client.sendRequest(request);
                        log.trace(TAG + "response={}", response);

                        // Check status
                        if (response.getStatusCode() != 200) {
                            throw new Exception("Received invalid status code: " + response.getStatusCode());
                        }

                        // Parse JSON response
                        String content = response.getContent();
                        JSONObject contentJson = new JSONObject(content);
                        // "url" is required, and a missing key throws and ends as ERROR.
                        // "signatureUrl" is optional, with null meaning no signature file.
                        // expiresOn is only logged.
                        String url = contentJson.getString("url");
                        String sigUrlStr = contentJson.optString("signatureUrl", null);
                        long expiresOn = contentJson.optLong("expiresOn", 0);
                        log.debug(TAG + "JSON: url={} signatureUrl={} expiresOn={}", url, sigUrlStr, expiresOn);

                        boolean isSignatureFile = sigUrlStr != null;
                        URL pkgFileUrl = new URL(url);
                        // Only the path is used, so a query is dropped. For example,
                        // ".../a/pkg.zip?x=1" gives "pkg.zip", the name without extension "pkg",
                        // and the unpack directory destDir/pkg.
                        String pkgFilename = FilenameUtils.getName(pkgFileUrl.getPath());
                        pkgFilenameNoExt = FilenameUtils.removeExtension(pkgFilename);
                        pkgFile = new File(destDir, pkgFilename );
                        unzipDir = new File(destDir, pkgFilenameNoExt);

                        // Download package file (http client without UAA)
                        downloadPackageNoUaa(pkgFileUrl, pkgFile, null);

                        // Verify package SHA256 sum
                        checkPackageSha256Sum(info.getSignature(), pkgFile);

                        // Download signature file
                        if (isSignatureFile) {

                            // Download signature file (http client without UAA)
                            URL sigUrl = new URL(sigUrlStr);
                            String sigFilename = FilenameUtils.getName(sigUrl.getPath());
                            sigFile = new File(destDir, sigFilename);
                            downloadPackageNoUaa(sigUrl, sigFile, null);
                        }

                    } else {
                        log.debug(TAG + "Running 1-step firmware download");

                        // This name may be replaced later by a Content-Disposition filename.
                        String pkgFilename = FilenameUtils.getName(info.getUrl().getPath());
                        pkgFilenameNoExt = FilenameUtils.removeExtension(pkgFilename);
                        pkgFile = new File(destDir, pkgFilename );
                        // These builders stay empty unless the server sends a usable
                        // Content-Disposition filename.
                        StringBuilder pkgFilenameBuilder = new StringBuilder();
                        StringBuilder sigFilenameBuilder = new StringBuilder();

                        // Download package file
                        if (AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens) {
                            downloadPackageNoUaa(info.getUrl(), pkgFile, pkgFilenameBuilder);
                        } else {
                            downloadPackageUaa(info.getUrl(), pkgFile, pkgFilenameBuilder);
                        }

                        // Verify package SHA256 sum
                        checkPackageSha256Sum(info.getSignature(), pkgFile);

                        // Download signature.
                        // NOTE: Problems with retrieving the signature are ignored here.

                        // We are trying to download signature with two potential names of .sig files
                        String sigFilename = pkgFilenameNoExt + ".sig";
                        // The signature name is derived from the package name. For example,
                        // "pkg.zip" gives "pkg.sig".
                        sigFile = new File(destDir, sigFilename);
                        log.debug(TAG + "Signature file: sigFilename={} sigFile={}", sigFilename, sigFile);
                        String sigUrlStr = null;
                        try {
                            // First try: replace package file name with signature filename
                            sigUrlStr = info.getUrl().toString().replace(
                                    "/" + pkgFilename, "/" + sigFilename);
                            // The first try swaps only the "/file" segment and keeps any query.
                            // For example, ".../pkg.zip?t=abc" becomes ".../pkg.sig?t=abc".
                            URL sigUrl = new URL(sigUrlStr);
                            log.debug(TAG + "Signature file: trying download url={}", sigUrl);
                            if (AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens) {
                                downloadPackageNoUaa(sigUrl, sigFile, sigFilenameBuilder);
                            } else {
                                downloadPackageUaa(sigUrl, sigFile, sigFilenameBuilder);
                            }

                        } catch (Exception e) {
                            try {
                                // Second try: substring from previous URL before '?'
                                if (sigUrlStr.contains("?")) {
                                    // The second try drops the query. For example,
                                    // ".../pkg.sig?t=abc" becomes ".../pkg.sig". Without a '?'
                                    // there is no second try, and any failure here is ignored so a
                                    // missing signature never fails the package.
                                    sigUrlStr = sigUrlStr.substring(0, sigUrlStr.lastIndexOf("?"));
                                    URL sigUrl = new URL(sigUrlStr);
                                    log.debug(TAG + "Signature file: trying download url={}", sigUrl);
                                    if (AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens) {
                                        downloadPackageNoUaa(sigUrl, sigFile, sigFilenameBuilder);
                                    } else {
                                        downloadPackageUaa(sigUrl, sigFile, sigFilenameBuilder);
                                    }
                                }
                            } catch (Exception e2) {
                                // (ignore all exceptions at this point)
                            }
                        }

                        // Check if the package file was renamed
                        if (pkgFilenameBuilder.length() > 0) {
                            log.debug(TAG + "Renaming package file from {} to {}", pkgFilename, pkgFilenameBuilder.toString());
                            pkgFilename = pkgFilenameBuilder.toString();
                            pkgFilenameNoExt = FilenameUtils.removeExtension(pkgFilename);
                            File newPkgFile = new File(destDir, pkgFilename );
                            pkgFile.renameTo(newPkgFile);
                            pkgFile = newPkgFile;
                        }

                        // Check if the signature file was renamed
                        if (sigFilenameBuilder.length() > 0 && sigFile.exists()) {
                            log.debug(TAG + "Renaming signature file from {} to {}", sigFilename, sigFilenameBuilder.toString());
                            sigFilename = sigFilenameBuilder.toString();
                            File newSigFile = new File(destDir, sigFilename);
                            sigFile.renameTo(newSigFile);
                            sigFile = newSigFile;
                        }

                        // This must come after the rename above, so the unpack directory follows
                        // the server-given package name.
                        unzipDir = new File(destDir, pkgFilenameNoExt);
                    }

                    // Check for signature file
                    if (sigFile == null || !sigFile.exists()) {
                        log.debug(TAG + "No signature file");
                    }
                    // TODO: Add signature verification - missing at the moment

                    // Unpack the package
                    // Exception for WATCHDOG: no unpacking is needed because package is not an Archive.zip - skip it
                    if (info.getType() != GePackageType.WATCHDOG) {
                        // WATCHDOG skips extraction, so unzipDir is never created.
                        // FileUtils.deleteDirectory in the finally block returns quietly for a
                        // directory that does not exist.
                        Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.ZIP);
                        archiver.extract(pkgFile, unzipDir);
                    }

                    // Start upgrade
                    boolean startPostUpgrade = false;
                    File installFile = null; // will be used after status is reported
                    switch (info.getType()) {
                        case APP:
                            log.debug(TAG + "Starting upgrade from script (APP - restart NOT allowed)");
                            // No install script makes this throw, and the package ends as ERROR.
                            installFile = getInstallFile(unzipDir);

                            // Make installation file executable
                            if (!installFile.setExecutable(true)) {
                                throw new Exception("Cannot make file executable: " + installFile.getAbsolutePath());
                            }

                            // Launch script and wait for it to finish
                            ProcessBuilder ps = new ProcessBuilder(Arrays.asList(installFile.getAbsolutePath()));
                            // The working directory is the unpacked package, so relative paths in
                            // the script resolve there.
                            ps.directory(unzipDir);
                            // Merging stderr and discarding all output means no pipe can fill up
                            // and stall the script.
                            ps.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                            Process p = ps.start();
                            // waitFor has no timeout, so the executor thread and every queued
                            // package wait until the script exits.
                            int ret = p.waitFor();
                            log.debug(TAG + "App upgrade script ended: ret={}", ret);
                            if (ret != 0) {
                                throw new Exception("App upgrade script failed: ret=" + ret);
                            }
                            break;

                        case SYSTEM:
                            log.debug(TAG + "Starting upgrade from script (SYSTEM - restart allowed)");
                            installFile = getInstallFile(unzipDir);

                            // Make installation file executable
                            if (!installFile.setExecutable(true)) {
                                throw new Exception("Cannot make file executable: " + installFile.getAbsolutePath());
                            }

                            // The upgrade script will be started after fw upgrade status is saved
                            startPostUpgrade = true;

                            break;

                        case CONFIG:
                            log.debug(TAG + "Starting OSGi config(s) update");

                            //try installation file first:
                            try {
                                // For CONFIG, a missing script is not an error. It selects the cfg
                                // file fallback instead.
                                installFile = getInstallFile(unzipDir);
                            } catch (Exception e) {
                                installFile = null; // no installation file ==> fallback to cfg file
                            }

                            if (installFile != null) {
                                // Make installation file executable
                                if (!installFile.setExecutable(true)) {
                                    throw new Exception("Cannot make file executable: " + installFile.getAbsolutePath());
                                }

                                // Launch script and wait for it to finish
                                ProcessBuilder ps2 = new ProcessBuilder(Arrays.asList(installFile.getAbsolutePath()));
                                ps2.directory(unzipDir);
                                ps2.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                                Process p2 = ps2.start();
                                int ret2 = p2.waitFor();
                                log.debug(TAG + "Config upgrade script ended: ret={}", ret2);
                                if (ret2 != 0) {
                                    throw new Exception("Config upgrade script failed: ret=" + ret2);
                                }

                            } else {
                                // fallback to Agent's config cfg file
                                File cfgFile = new File(unzipDir, "com.aldero.osgiagent.impl.DevicesService.cfg");
                                if (cfgFile.exists() && cfgFile.isFile()) {
                                    log.debug(TAG + "Handling Agent's config file: {}", cfgFile.getAbsolutePath());

                                    // load cfg file to properties
                                    Properties props = new Properties();
                                    // If loading fails, props may be empty or partial, and the
                                    // resulting map is still applied.
                                    try (InputStream is = new FileInputStream(cfgFile)) {
                                        props.load(is);
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    // Convert properties to map
                                    Map<String, String> propsMap = new HashMap<>();
                                    for (String name : props.stringPropertyNames()) {
                                        propsMap.put(name, props.getProperty(name));
                                    }

                                    // Change properties
                                    OsgiUtils.changeOsgiProperties("com.aldero.osgiagent.impl.DevicesService", propsMap);

                                } else {
                                    // A CONFIG package with neither a script nor the cfg file ends
                                    // as ERROR.
                                    throw new Exception("Invalid config fw upgrade: no install.sh/.bat/.py and no cfg file for Agent");
                                }
                            }
                            break;

                        case WATCHDOG:
                            log.debug(TAG + "Starting watchdog update");

                            // Copy firmware package & signature files to installation directory;
                            // the json result file is expected in AIRSYNC_MAIN_DIR
                            File pkgFileDest = new File(String.format("%s/%s-%s-%s", AgentOsgiGlobals.GE_INSTALLATIONS_DIR, info.getAssignmentId(), currTs, pkgFile.getName()));
                            log.debug(TAG + "Copying file: '{}' >> '{}'", pkgFile.getAbsolutePath(), pkgFileDest.getAbsolutePath());
                            FileUtils.copyFile(pkgFile, pkgFileDest);

                            if (sigFile != null && sigFile.exists()) {
                                File sigFileDest = new File(String.format("%s/%s-%s-%s", AgentOsgiGlobals.GE_INSTALLATIONS_DIR, info.getAssignmentId(), currTs, sigFile.getName()));
                                log.debug(TAG + "Copying file: '{}' >> '{}'", sigFile.getAbsolutePath(), sigFileDest.getAbsolutePath());
                                FileUtils.copyFile(sigFile, sigFileDest);
                            }

                            // This uses the same assignment id and currTs as the copied files,
                            // plus the package name without extension. For example, assignment 42
                            // and "pkg.zip" give "<mainDir>/42-<millis>-pkg.json". Whatever writes
                            // the result must use this exact name.
                            filepathToWatchdogJsonResult = String.format("%s/%s-%s-%s.json", AgentOsgiGlobals.AIRSYNC_MAIN_DIR, info.getAssignmentId(), currTs, pkgFilenameNoExt);
                            // The timeout is in seconds. For example, 3600 gives an expiry 3600000
                            // ms from now. It is saved right away so a restarted Agent keeps
                            // waiting for the same deadline.
                            packageExpirationTimestamp = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(AgentOsgiGlobals.getInstance().packageExpirationTimeout);
                            saveSerializedData();
                            break;
                    } // switch(type)

                    // Watchdog status is set later, from its json result file
                    if (info.getType() != GePackageType.WATCHDOG) {
                        // A WATCHDOG package stays IN_PROGRESS. The constructor leaves it that way
                        // after a restart, and checkForWatchdogFirmwareResultFile later sets the
                        // final status.
                        fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.OK, info.getAssignmentId(), "");
                    }

                    // save before possible start of post upgrade
                    saveSerializedData();

                    // The OK status is already saved at this point because this script may restart
                    // the Agent. The reported result therefore does not depend on the script's
                    // exit, which is never waited for.
                    if (startPostUpgrade) {
                        // Restart-allowed script is started without waiting for it to finish
                        ProcessBuilder ps = new ProcessBuilder(Arrays.asList(installFile.getAbsolutePath()));
                        ps.directory(unzipDir);
                        ps.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                        Process p = ps.start();
                        log.debug(TAG + "Started post upgrade: {}", p);
                        unzipDir = null; // kept: the running script still needs its unpacked files
                    }

                } catch(Exception e){
                    log.error(TAG + "Package upgrade failed: {}", e.getMessage());
                    fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, info.getAssignmentId(), "Upgrade failed: " + e.getMessage());
                    saveSerializedData();

                } finally {
                    // cleanup
                    if (unzipDir != null) {
                        try {
                            FileUtils.deleteDirectory(unzipDir);
                        } catch (IOException e) {
                            log.error(TAG + "Cannot delete unpacked package dir: {}", e.getMessage());
                        }
                    }
                }
                log.debug(TAG + "Package upgrade ended");
            }
        });
    }

    /**
     * Finds the installation script (sh, bat or py, in that order) in the given directory.
     * @param dir directory to search
     * @return the installation file
     * @throws Exception when no installation file exists
     */
    private File getInstallFile(File dir) throws Exception {
        // The order is sh, then bat, then py, and the first one that is a regular file wins. A
        // directory with one of these names is skipped.
        File installFile = new File(dir, INSTALL_FILE_BASH);
        if (installFile.exists() && installFile.isFile()) {
            return installFile;
        } else {
            installFile = new File(dir, INSTALL_FILE_BAT);
            if (installFile.exists() && installFile.isFile()) {
                return installFile;
            } else {
                installFile = new File(dir, INSTALL_FILE_PYTHON);
                if (installFile.exists() && installFile.isFile()) {
                    return installFile;
                } else {
                    throw new Exception("No install file (sh/bat/py)");
                }
            }
        }
    }

    /**
     * Calls downloadPackage with UAA-capable GE Http Client obtained from AgentOsgiGlobals.
     * @param url url of the file to download
     * @param fileDest output - destination file
     * @param filenameBuilder output - package filename obtained from downloading (not used if null)
     * @throws Exception
     */
    private void downloadPackageUaa(URL url, File fileDest, StringBuilder filenameBuilder) throws Exception {
        // Client is fetched from AgentOsgiGlobals on every call
        IHttpClient client = AgentOsgiGlobals.getInstance().httpClientUaa;
        // The client is looked up on every call, so a registration change between downloads is
        // picked up.
        if (client == null) {
            throw new Exception(String.format("Cannot download file %s; GE Http Client (with UAA) not registered", url.toString()));
        }

        downloadPackage(client, url, fileDest, filenameBuilder);
    }

    /**
     * Calls downloadPackage with non-UAA GE Http Client obtained from AgentOsgiGlobals.
     * @param url url of the file to download
     * @param fileDest output - destination file
     * @param filenameBuilder output - package filename obtained from downloading (not used if null)
     * @throws Exception
     */
    private void downloadPackageNoUaa(URL url, File fileDest, StringBuilder filenameBuilder) throws Exception {
        // Client is fetched from AgentOsgiGlobals on every call
        IHttpClient client = AgentOsgiGlobals.getInstance().httpClientNoUaa;
        if (client == null) {
            throw new Exception(String.format("Cannot download file %s; GE Http Client (without UAA) not registered", url.toString()));
        }

        downloadPackage(client, url, fileDest, filenameBuilder);
    }

    /**
     * Downloads file specified by url using given http client.
     * Download may take time, caller is blocked until it finishes.
     * @param client an http client object to use for downloading
     * @param url url of the file to download
     * @param fileDest output - destination file
     * @param filenameBuilder output - package filename obtained from downloading (not used if null)
     * @throws Exception
     */
    private void downloadPackage(IHttpClient client, URL url, File fileDest, StringBuilder filenameBuilder) throws Exception {
        log.debug(TAG + "Downloading file: url={} fileDest={}", url, fileDest);
        long startTime = System.currentTimeMillis();

        // Prepare HTTP GET
        RequestConfig requestConfig = RequestConfig
                .copy(client.getDefaultRequestConfig())
                .setConnectTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .setConnectionRequestTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .setSocketTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .build();

        // Prepare part file - data is appended to it; after a transfer error we try to continue using Range header
        File partFile = new File(fileDest.getAbsolutePath().concat(".part"));

        // Initialize auxiliary variables used during transfer
        boolean acceptRanges = false;
        // A size of -1 means no Content-Length was received. The part file length can never be
        // below it, so the loop test fails after one pass.
        long packageSize = -1;
        boolean isRetry = false;

        // The loop repeats only while the part file is shorter than the announced size, the server
        // sent "Accept-Ranges: bytes", and the backoff is above zero. A backoff of 0 turns
        // resuming off, and an unknown size (-1) means a single pass.
        do {
            // Delay until next retry
            if (isRetry) {
                // The backoff is configured in seconds.
                ProxMiscUtils.nonIntrusiveSleep(AgentOsgiGlobals.getInstance().packageDownloadRetryBackoff * 1000);
                log.debug(TAG + "Sending download request retry: url={}", url);
            }

            // Prepare request
            HttpGet request = new HttpGet(url.toString());
            request.setConfig(requestConfig);

            // Set Range header when ranges are accepted
            if (acceptRanges) {
                // The resume starts at the bytes already on disk. For example, with 1048576 bytes
                // held the header is "bytes=1048576-", and the 206 body is appended to the same
                // part file.
                request.setHeader("Range", String.format("bytes=%d-", (partFile.length())));
            }

            // Send request
            HttpResponse response;
            try {
                // A failed execute jumps to the loop's while test, not to its top. Before any
                // headers are read acceptRanges is still false, so a failed first request ends the
                // loop at once and the final check throws because the size is unknown and isRetry
                // is set.
                response = client.getHttpClient().execute(request);

            } catch (IOException e) {
                // Operation failed - try again
                isRetry = true;
                continue;
            }

            // Verify request
            // 200 == SUCCESS
            // 206 == PARTIAL_CONTENT (OK, when Range header is set)
            if (response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 206) {

                // The body is consumed before throwing so the connection is released. An
                // unexpected status is never retried.
                EntityUtils.consumeQuietly(response.getEntity());
                throw new Exception(String.format("Cannot download file %s; invalid status code %s", url.toString(), response.getStatusLine().getStatusCode()));
            }

            // Headers are read only from the first response. A 206 reply carries the
            // Content-Length of the remaining bytes only, so packageSize must keep the full length
            // taken from the first 200.
            if (!isRetry) {
                // Read headers - only on not-retry requests
                Header[] headers = response.getAllHeaders();
                for (Header hdr : headers) {
                    switch (hdr.getName()) {
                        case "Accept-Ranges":
                            // Ranges are used only when the value is exactly "bytes".
                            acceptRanges = hdr.getValue().equals("bytes");
                            break;
                        case "Content-Length":
                            packageSize = Long.parseLong(hdr.getValue());
                            break;
                        case "Content-Disposition":
                            // Sample header: Content-Disposition: inline; filename="ParkingRevenue.vm"
                            // Get filename attribute
                            if (filenameBuilder != null && validateContentDispositionHdr(hdr.getValue())) {
                                String newFilename = null;
                                try {
                                    newFilename = hdr.getValue().substring(hdr.getValue().indexOf("filename=") + "filename=".length());
                                } catch (IndexOutOfBoundsException e) {
                                }
                                // Only the first filename is kept, including across retries and
                                // across both signature attempts that share one builder.
                                if (newFilename != null && filenameBuilder.length() == 0) {
                                    filenameBuilder.append(newFilename);
                                }
                            }
                            break;
                    }
                }
            }

            // Download the file
            HttpEntity entity = response.getEntity();
            // A response without a body fails at once, with no retry.
            if (entity == null) {
                throw new Exception(String.format("Cannot download file %s; content not received", url.toString()));
            }

            BufferedInputStream bis = new BufferedInputStream(entity.getContent());
            // Append mode lets each retry continue the same part file instead of starting over.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(partFile, true));

            int inByte;
            try {
                while ((inByte = bis.read()) != -1) {
                    bos.write(inByte);
                }

            } catch (IOException e) {
                // Hm, transfer failed
                isRetry = true;

            } finally {
                bis.close();
                bos.close();
            }

        // Another retry when Range supported and file not downloaded fully;
        // Ranges may be broken when a) server does not support ranges or b) disabled by user
        } while (    partFile.length() < packageSize
                    && acceptRanges
                    && AgentOsgiGlobals.getInstance().packageDownloadRetryBackoff > 0
        );

        // Check if download successful; a failed transfer of unknown size cannot be complete
        if (partFile.length() < packageSize || (packageSize < 0 && isRetry)) {
            throw new Exception(String.format("Cannot download file %s; network connection is down", url.toString()));
        }

        long endTime = System.currentTimeMillis();
        log.debug(TAG + "File downloaded ({}s)", (endTime - startTime) / 1000);

        // If we are still here, download was successful. Replace destination file with part file.
        partFile.renameTo(fileDest);
    }

    /**
     * Checks if value of Content-Disposition is valid.
     * @param filename value of the Content-Disposition header
     * @return true if the value contains a filename that is not a path
     */
    private boolean validateContentDispositionHdr(String filename) {
        // Any '/' anywhere in the header value rejects it, so a path-like name never reaches new
        // File(destDir, name).
        if (!filename.contains("filename=")) {
            log.debug(TAG + "Content-Disposition header does not contain a filename");
            return false;
        }
        if (filename.contains("/")) {
            log.warn(TAG + "Filename retrieved from Content-Disposition header is a directory - discarding");
            return false;
        }
        return true;
    }

    /**
     * Calculates SHA256 sum of a given file and compares it with shaRcv.
     * @param shaRcv Hex string of sha256 sum string received from cloud
     * @param file a file to calculate sum for
     * @throws Exception thrown (with appropriate message) if shaRcv does not match the calculated sum
     */
    private void checkPackageSha256Sum(String shaRcv, File file) throws Exception {
         // A null or empty expected hash skips the check completely.
         if (StringUtil.isNullOrEmpty(shaRcv)) {
             log.debug(TAG + "Empty signature, skipping SHA256 check");
             return;
         }
         String shaCalc;
         try (InputStream in = new FileInputStream(file)) {
             shaCalc = DigestUtils.sha256Hex(in);
         }
         log.trace(TAG + "Comparing SHA256 sums: rcv={} calc={}", shaRcv, shaCalc);
         // The hex comparison ignores case, so upper-case hashes from the cloud also match.
         if (!shaCalc.equalsIgnoreCase(shaRcv)) {
             throw new Exception(String.format("SHA256 signature does not match: rcv=%s calc=%s", shaRcv, shaCalc));
         }
    }

    /**
     * Adds a new OTA firmware to OTA firmware repository (persistent + in-memory).
     * @param metadata associated metadata
     * @param srcFwFile a source firmware file (will be copied to storage directory)
     * @throws IOException when anything goes wrong
     */
    private void addNewOtaFirmware(OtaPackageMetadata metadata, File srcFwFile) throws IOException {
        String fwHash;
        try (InputStream in = new FileInputStream(srcFwFile)) {
            fwHash = DigestUtils.sha256Hex(in);
        }

        // Copy firmware file to OTA storage dir, rename uniquely
        File dstFwFile = new File(String.format("%s/%s-%s", AgentOsgiGlobals.OTA_FIRMWARES_STORAGE_DIR, metadata.getOtaFwDeviceType().toString(), fwHash));
        if (dstFwFile.exists()) {
            log.debug(TAG + "OTA firmware file already exist, replacing: {}", dstFwFile.getAbsolutePath());
            // will be replaced
        }
        log.debug(TAG + "Copying file '{}' to '{}'", srcFwFile.getAbsolutePath(), dstFwFile.getAbsolutePath());
        FileUtils.copyFile(srcFwFile, dstFwFile);

        // Create OtaFirmwareInfo object
        OtaFirmwareInfo fwInfo = new OtaFirmwareInfo(
                otaFwNextUniqueId,
                new OtaFirmwareFilter(metadata.getOtaFwDeviceType()),
                metadata.getOtaFwVersion(),
                dstFwFile,
                metadata.getDescription()
        );
        // The id increases even when the put below replaces an existing entry, so ids are never
        // reused.
        otaFwNextUniqueId++;

        synchronized (otaFirmwares) {
            log.info(TAG + "Adding new OTA firmware to repo: {}", fwInfo);
            // Just insert or rewrite
            otaFirmwares.put(fwInfo.getFilter(), fwInfo);

            // Save serialized data
            saveSerializedData();
        }
    }

    //--
    // Serialized data, used to maintain the persistent record of upgrade progress and OTA firmwares.

    private String getSerializedDataStringInfo() {
        return String.format("fwUpgradeStatus=%s lastPackageInfo=%s filepathToWatchdogJsonResult=%s packageExpirationTimestamp=%s otaFirmwares=%s",
                fwUpgradeStatus,
                lastPackageInfo,
                filepathToWatchdogJsonResult,
                packageExpirationTimestamp,
                otaFirmwares
        );
    }

    /**
     * Loads serialized data from persistent location and assigns it to variables. It is supposed to be called once, in a
     * constructor. If data file cannot be loaded (io, parse error) variables may be left partially assigned.
     * @return true if data loaded ok
     */
    private boolean loadSerializedData() {
        try (FileInputStream fileIn = new FileInputStream(AgentOsgiGlobals.PACKAGE_MANAGER_SER_FILE);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            // The read order must match the write order in saveSerializedData exactly. Adding a
            // field means changing both methods, and older files then fail to load.
            fwUpgradeStatus = (UpgradeStatusInfo) in.readObject();
            lastPackageInfo = (PackageInfo) in.readObject();
            filepathToWatchdogJsonResult = (String) in.readObject();
            packageExpirationTimestamp = in.readLong();
            otaFirmwares = (Map<OtaFirmwareFilter, OtaFirmwareInfo>) in.readObject();
            log.debug(TAG + "Loaded serialized data: {}", getSerializedDataStringInfo());

            // Force loading of all stored firmwares:
            for (OtaFirmwareInfo fw : otaFirmwares.values()) {
                try {
                    // A firmware whose file cannot be loaded stays in the map. The failure is only
                    // logged.
                    fw.loadFileData();
                } catch (IOException e) {
                    log.debug(TAG + "Cannot load file: {}", e.getMessage());
                }
            }

            return true;
        } catch (IOException e) {
            log.debug(TAG + "Cannot load serialized data: {}", e.getMessage());
        } catch (ClassNotFoundException e) {
            log.debug(TAG + "Cannot load serialized data: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Saves serialized data to persistent location.
     * @return true if save successful
     */
    public boolean saveSerializedData() {
        // Each call overwrites the whole file with the current state of all five fields.
        try (FileOutputStream fileOut = new FileOutputStream(AgentOsgiGlobals.PACKAGE_MANAGER_SER_FILE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(fwUpgradeStatus);
            out.writeObject(lastPackageInfo);
            out.writeObject(filepathToWatchdogJsonResult);
            out.writeLong(packageExpirationTimestamp);
            out.writeObject(otaFirmwares);
            log.debug(TAG + "Saved serialized data: {}", getSerializedDataStringInfo());
            return true;
        } catch (IOException e) {
            log.debug(TAG + "Cannot save serialized data: {}", e.getMessage());
            return false;
        }
    }

    //--
    // Watchdog specific tasks

    /**
     * Checks for watchdog package result file (actually it is json),
     * parses it and changes in-memory and serialized variables accordingly.
     * Method does the job when the watchdog result file exists or expiration time is reached.
     * The result file is deleted after it has been handled.
     */
    public void checkForWatchdogFirmwareResultFile() {
        // This does nothing unless the last package is WATCHDOG and a result path is still
        // pending.
        if (lastPackageInfo == null || lastPackageInfo.getType() != GePackageType.WATCHDOG) {
           return;
        }
        if (filepathToWatchdogJsonResult == null) {
            return;
        }
        File file = new File(filepathToWatchdogJsonResult);

        // Too late? Set status to error and reset the filepathToWatchdogJsonResult
        long timeLeft = packageExpirationTimestamp - System.currentTimeMillis();
        // Expiry is checked before the file. A result file that appears after the deadline is
        // never read, and the status becomes ERROR.
        if (timeLeft < 0) {
            log.error(TAG + "Time expired, stop looking for watchdog fw result file: {}", file.getAbsolutePath());
            fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, lastPackageInfo.getAssignmentId(), "Package expired, Json result file not received");
            filepathToWatchdogJsonResult = null;
            packageExpirationTimestamp = 0;
            saveSerializedData();
            return;
        }

        // check if file exists:
        log.debug(TAG + "Looking for watchdog fw result file (timeLeft={}ms) : {}", timeLeft, file.getAbsolutePath());
        if (file.exists() && file.isFile()) {
            try {
                // Read the file & parse as json
                String jsonStr = FileUtils.readFileToString(file);
                log.debug(TAG + "Got watchdog fw result: {}", jsonStr);
                JSONObject json = new JSONObject(jsonStr);
                String status = json.getString("status");
                // errorcode defaults to 0 when absent. status and message are required, and a
                // missing one ends as ERROR.
                int errorCode = json.optInt("errorcode");
                String message = json.getString("message");
                log.info(TAG + "Watchdog fw result: status={} errorCode={} message={}", status, errorCode, message);

                // takes status and errorCode
                switch (status.toLowerCase()) {
                    case "success":
                        fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.OK, lastPackageInfo.getAssignmentId(), "SUCCESS: " + message);
                        break;
                    case "delivered":
                        fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.OK, lastPackageInfo.getAssignmentId(), "DELIVERED: " + message);
                        break;
                    // FAILURE is reported together with an error code
                    case "failure":
                        fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, lastPackageInfo.getAssignmentId(), String.format("FAILURE [%d]: %s", errorCode, message));
                        break;
                    default:
                        log.error(TAG + "Invalid status in watchdog fw result file: {}", status);
                        fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, lastPackageInfo.getAssignmentId(), "Invalid status in json result file: " + status);
                        break;
                }

            } catch (IOException | JSONException e) {
                log.error(TAG + "Problem with reading watchdog fw result file: {}", e.getMessage());
                fwUpgradeStatus = new UpgradeStatusInfo(UpgradeStatus.ERROR, lastPackageInfo.getAssignmentId(), "Problem with reading json result file: " + e.getMessage());
            }
            // The path is cleared whether parsing succeeded or not, so each result is handled only
            // once. Later calls return at the null check.
            filepathToWatchdogJsonResult = null;
            packageExpirationTimestamp = 0;
            saveSerializedData();

            log.debug(TAG + "Deleting json result file: {}", file.getAbsolutePath());
            try {
                // Deletion happens after the save. If it fails, the file stays on disk, but with
                // the path cleared it is never read again.
                file.delete();
            } catch (Exception e) {
            }
        }
    }

}
