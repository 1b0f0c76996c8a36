/*
 * Connects to SMB shares with NTLM credentials, lists what they hold and copies single remote
 * files to local storage. All state lives in static fields shared by every instance and by the
 * background threads: the share URL, the stored credentials, the NTLM auth object, the collected
 * path lists, and an error flag with its message that callers poll after starting a scan. pingSMB,
 * SMBListFiles or getFilesFromAllDirs must run first, because getSMBFile reuses the share URL and
 * credentials they store and getFilesFromPath reuses their auth object. A recursive walk fills
 * filePathList, which is then saved as JSON through ConfigUtils and kept as the audio or video
 * list.
 */
package com.zalvolor.miai.network;

import android.util.Log;

import com.zalvolor.miai.config.ConfigUtils;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

public class SMBUtils {
    final static String TAG = "SMBUtils";
    /**
     * Starts true, so the state reads as failed until some call succeeds; volatile so that writes
     * made on the scan threads are seen by the threads polling them.
     */
    public static volatile boolean gotSMBAccessError = true;
    public static volatile String smbAccessError = "";
    /**
     * Set by getSMBFile to outputDir, the platform separator and outputFile joined.
     */
    public static String smb_output_file = "";
    public static String smb_path = "";
    /**
     * Each scan assigns a new list rather than clearing this one, so a reference kept from an
     * earlier scan, such as fileAudioPathList, keeps its old contents.
     */
    public static ArrayList<String> filePathList = new ArrayList<>();
    public static ArrayList<String> fileAudioPathList = new ArrayList<>();
    public static String smbAudioPath = "";
    public static ArrayList<String> fileVideoPathList = new ArrayList<>();
    public static String smbVideoPath = "";
    public static boolean isAudioStream = true;
    /**
     * Holds the bare host after SMBListFiles, but host plus share with slashes turned into
     * underscores after getFilesFromAllDirs; persistNASFileShareList names its saved file from it.
     */
    public static String baseIpAddr = "";
    /**
     * Rebuilt by every connect call and reused by getFilesFromPath for each nested directory it
     * opens.
     */
    static NtlmPasswordAuthentication auth;
    static String myUsername = "", myPsswd = "";
    static ConfigUtils cutils = null;

    /**
     * Sets the flag and its message together so a poller never pairs a new flag with an old
     * message from this path.
     */
    public void setAccessState(boolean isAccessError, String errString) {
        SMBUtils.gotSMBAccessError = isAccessError;
        SMBUtils.smbAccessError = errString;
    }

    /**
     * Blocks the calling thread for the network round trip and returns the error flag, so true
     * means the share could not be listed and false means success; the credentials are kept for
     * later getSMBFile calls.
     */
    public boolean pingSMB(String ipAddr, String pathToAccess, String username, String psswd) {
        try {
            smb_path = "smb://" + ipAddr + "/" + pathToAccess + "/";
            auth = new NtlmPasswordAuthentication("", username, psswd);
            myUsername = username;
            myPsswd = psswd;
            SmbFile rdir = new SmbFile(smb_path, auth);

            // listFiles is what actually connects and authenticates, so an unreachable host, a bad
            // login or a missing share all end in the catch below.
            Log.i(TAG, "pingSMB()->number of files/dirs found at top level: " + rdir.listFiles().length);
            gotSMBAccessError = false;
            setAccessState(false, "");
        } catch (Exception ex) {
            ex.printStackTrace();
            gotSMBAccessError = true;
            smbAccessError = ex.getMessage();
            setAccessState(true, smbAccessError);
        }

        return (gotSMBAccessError);
    }

    /**
     * Returns before the listing finishes; filePathList then holds the share's top-level entries.
     * The flag is set to error up front, so it reads as failed until the thread reports success.
     */
    public void SMBListFiles(final String ipAddr, final String pathToAccess, final String username, final String psswd) {
        smb_path = "smb://" + ipAddr + "/" + pathToAccess + "/";
        baseIpAddr = ipAddr;
        myUsername = username;
        myPsswd = psswd;
        gotSMBAccessError = true;
        smbAccessError = "";

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    auth = new NtlmPasswordAuthentication("", username, psswd);
                    SmbFile rdir = new SmbFile(smb_path, auth);
                    // Only the top level is listed; subdirectories are added as entries without
                    // being entered, unlike getFilesFromAllDirs.
                    SmbFile[] fileArray = rdir.listFiles();
                    createFileList(fileArray);
                    gotSMBAccessError = false;
                    Log.i(TAG, "SMBListFiles()->number of files found: " + fileArray.length);
                    setAccessState(false, "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    gotSMBAccessError = true;
                    smbAccessError = ex.getMessage();
                    setAccessState(true, smbAccessError);
                }


            }
        });

        t.start();
    }

    /**
     * Returns the share URL last scanned for that media kind, or an empty string until
     * getFilesFromAllDirs has run for it.
     */
    public static String getSMBPath(boolean isAudio) {
        return isAudio ? smbAudioPath : smbVideoPath;
    }

    public static void createFileList(SmbFile[] files) {
        filePathList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            SmbFile file = files[i];
            try {
                filePathList.add(file.getPath());
            } catch (Exception ex) {
                smbAccessError = ex.getMessage();
                gotSMBAccessError = true;
                ex.printStackTrace();
            }
        } // for
    } // createFileList

    /**
     * Scans in the background and returns the running thread at once; filePathList is emptied now
     * and filled as the thread walks the share.
     */
    public static Thread getFilesFromAllDirs(final String ipAddr, final String pathToAccess, final String username, final String psswd, boolean isAudioStream) {
        // The thread reads this static copy, not the parameter, when deciding whether the finished
        // list becomes the audio or the video list.
        SMBUtils.isAudioStream = isAudioStream;
        filePathList = new ArrayList<>();
        smb_path = "smb://" + ipAddr + "/" + pathToAccess + "/";
        if (SMBUtils.isAudioStream) {
            smbAudioPath = smb_path;
        } else {
            smbVideoPath = smb_path;
        }
        // Host "nas" and path "media/music" give "nas_media_music"; persistNASFileShareList later
        // also turns dots into underscores.
        baseIpAddr = ipAddr + "_" + pathToAccess.replaceAll("/", "_");
        myUsername = username;
        myPsswd = psswd;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    auth = new NtlmPasswordAuthentication("", username, psswd);
                    SmbFile rdir = new SmbFile(smb_path, auth);
                    SmbFile[] fileArray = rdir.listFiles();
                    // Cleared once the top level lists; a failure on any later entry sets it again
                    // while the walk carries on.
                    gotSMBAccessError = false;
                    smbAccessError = "";
                    for (int i = 0; i < fileArray.length; i++) {
                        SmbFile file = fileArray[i];
                        try {
                            if (file.isDirectory()) {
                                // Directories expand into the files below them; directory paths
                                // themselves are never added.
                                filePathList.addAll(getFilesFromPath(file.getPath()));
                            } else {
                                filePathList.add(file.getPath());
                            }
                        } catch (Exception ex) {
                            smbAccessError = ex.getMessage();
                            gotSMBAccessError = true;
                            ex.printStackTrace();
                        }
                    } // for
                    // An empty result is neither saved nor stored, so the earlier audio or video
                    // list stays in place.
                    if (filePathList.size() > 0) {
                        // got files, persist it to storage
                        persistNASFileShareList();
                        if (SMBUtils.isAudioStream) {
                            // The same list object as filePathList; the next scan assigns a fresh
                            // filePathList, so this stored one is left untouched.
                            fileAudioPathList = filePathList;
                        } else {
                            fileVideoPathList = filePathList;
                        }
                    }

                } catch (Exception ex) {

                    // Failing at the top level leaves filePathList empty and nothing saved.
                    ex.printStackTrace();
                    gotSMBAccessError = true;
                    smbAccessError = ex.getMessage();
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Depth-first walk with the shared auth that returns the full paths of every file below
     * dirPath; a directory that cannot be listed gives an empty branch and sets the error flag
     * while its siblings are still walked. Recursion goes as deep as the share's nesting.
     */
    public static ArrayList<String> getFilesFromPath(String dirPath) {
        ArrayList<String> pathList = new ArrayList<>();
        SmbFile[] files = null;
        try {
            SmbFile rd = new SmbFile(dirPath, auth);
            files = rd.listFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
            gotSMBAccessError = true;
            smbAccessError = ex.getMessage();
        }
        // files stays null only when creating or listing the directory threw.
        if (files == null) {
            return pathList;
        }

        for (int i = 0; i < files.length; i++) {
            SmbFile file = files[i];
            try {
                if (file.isDirectory()) {
                    pathList.addAll(getFilesFromPath(file.getPath()));
                } else {
                    pathList.add(file.getPath());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                gotSMBAccessError = true;
                smbAccessError = ex.getMessage();
            }
        } // for
        return pathList;
    }

    /**
     * Blocks until the whole file is copied to outputDir/outputFile and returns that local File;
     * returns null when no share URL has been stored yet or the copy fails. A fresh auth is built
     * from the stored username and password rather than reusing the shared object.
     */
    public File getSMBFile(String filePath, String outputDir, String outputFile) {
        smb_output_file = outputDir + File.separator + outputFile;
        smbAccessError = "";

        InputStream in = null;
        OutputStream out = null;
        if (smb_path.length() > 0) {
            try {
                auth = new NtlmPasswordAuthentication("", myUsername, myPsswd);

                SmbFile fp = new SmbFile(smb_path + filePath, auth);
                gotSMBAccessError = false;
                in = fp.getInputStream();
                out = new FileOutputStream(outputDir + "/" + outputFile);
                // copyLarge counts bytes in a long, so files larger than 2 GB are copied in full.
                IOUtils.copyLarge(in, out);
                // The finally block runs and closes both streams before this value reaches the
                // caller.
                return new File(smb_output_file);
            } catch (Exception ex) {
                ex.printStackTrace();
                gotSMBAccessError = true;
                smbAccessError = ex.getMessage();
            } finally {
                try {
                    IOUtils.closeQuietly(in);
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Lists the domains on the network, the servers in each domain and
     * logs the shares of each server.
     */
    public void listDomains() {

        SmbFile[] domains;

        try {
            domains = new SmbFile("smb://").listFiles();

            for (int i = 0; i < domains.length; i++) {
                Log.d("debug", domains[i].getName() + " - domain, " + "Path = " + domains[i].getPath());
                Log.d("debug", "File Listing for " + domains[i].getName());

                try {

                    SmbFile[] servers = domains[i].listFiles();
                    if (servers != null) {
                        if (servers.length > 0) {
                            Log.i(TAG, "number of files in domain: " + servers.length);
                            for (int f = 0; f < servers.length; f++) {
                                Log.d("debug", servers[f].getName() + " - server, " + "Path = " + servers[f].getPath());
                                listShares(servers[f].getName());
                            }
                        } else {
                            // A domain that lists no servers has its own name passed on as if it
                            // were a host.
                            listShares(domains[i].getName());
                        }
                    } else {
                        listShares(domains[i].getName());
                    }

                    Log.d("debug", "Scan finished !");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    gotSMBAccessError = true;
                    smbAccessError = ex.getMessage();
                }
                Log.i(TAG, "number of domains found: " + domains.length);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves a NetBIOS name to an IP address and logs each share found there; a failed lookup,
     * listing or URL only logs "ERROR".
     */
    private void listShares(String serverName) {
        Log.d("debug", "File Listing for " + serverName);

        try {

            // The trailing slash that getName leaves on server and domain names is stripped so
            // only the bare name is looked up.
            if (serverName.endsWith("/")) {
                serverName = serverName.substring(0, serverName.length() - 1);
            }

            NbtAddress address = NbtAddress.getByName(serverName);
            SmbFile server = new SmbFile("smb://" + address.getHostAddress());

            SmbFile[] shares = server.listFiles();

            for (SmbFile share : shares) {
                Log.d("debug", share.getName());
            }

        } catch (UnknownHostException e) {
            Log.d("debug", "ERROR");
        } catch (SmbException e) {
            Log.d("debug", "ERROR");
        } catch (MalformedURLException e) {
            Log.d("debug", "ERROR");
        }
    }

    /**
     * Writes filePathList as a JSON array of path strings; ConfigUtils is created once, lazily,
     * from RecyclerViewActivity's base directory and context, so those must be set before the
     * first save.
     */
    public static void persistNASFileShareList() {
        JSONArray j = new JSONArray();
        for (int i = 0; i < filePathList.size(); i++) {
            j.put(filePathList.get(i));
        }
        if (cutils == null) {
            cutils = new ConfigUtils(RecyclerViewActivity.baseDir, false, RecyclerViewActivity.mContext);
        }
        // The regex "\\." matches a literal dot, so "nas.local_music" becomes the key
        // "nas_local_music".
        cutils.writeJobs(baseIpAddr.replaceAll("\\.", "_"), j.toString(), "json");
    }
}
