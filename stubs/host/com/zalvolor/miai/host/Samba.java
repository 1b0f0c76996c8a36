package com.zalvolor.miai.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a NAS's media shares: starts Debian's real Samba server (smbd) on loopback with
 * stubs/smb/smb.conf, sharing the folders stubs/smb/music and stubs/smb/video to the user
 * {@link #USER}. Its lock, state and password files go to target/smb. It listens on port 445 when
 * that is free, else on a free port, which then goes into the host setting ("127.0.0.1:port",
 * as jcifs reads a port from the smb: URL). Runs until the JVM ends. Used by the tests and the
 * start. NetBIOS name queries, which jcifs broadcasts to find a network's master browser
 * (SMBUtils.listDomains), go to this machine; Samba's name server nmbd serves no loopback
 * interface, so no browse list answers them here.
 */
public class Samba {
    public static final String USER = "miai";

    public static final String PASSWORD = "shares4miai";

    static String host = null;

    /** Starts smbd once for this JVM; returns the host the share settings name. */
    public static synchronized String start() throws Exception {
        if (host != null) {
            return host;
        }
        System.setProperty("jcifs.netbios.baddr", "127.0.0.1");
        File run = new File("target/smb").getAbsoluteFile();
        for (String dir : new String[]{"private", "lock", "state", "cache", "ncalrpc"}) {
            new File(run, dir).mkdirs();
        }
        int port = 445;
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress("127.0.0.1", 445));
        } catch (IOException e) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        String conf = new String(Files.readAllBytes(new File("stubs/smb/smb.conf").toPath()), StandardCharsets.UTF_8)
                .replace("@PORT@", "" + port).replace("@RUN@", run.getPath())
                .replace("@SHARES@", new File("stubs/smb").getAbsolutePath());
        File confFile = new File(run, "smb.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // Samba logs in system accounts only: the user is made once on this machine.
        if (run("id", "-u", USER) != 0) {
            run("/usr/sbin/useradd", "--system", "--no-create-home", "--shell", "/usr/sbin/nologin", USER);
        }
        Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.getPath(), "-a", "-s", USER)
                .redirectErrorStream(true).redirectOutput(new File(run, "smbpasswd.log")).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        passwd.waitFor();
        final Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout",
                "-s", confFile.getPath()).redirectErrorStream(true).redirectOutput(new File(run, "smbd.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                smbd.destroy();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (!smbd.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("smbd did not start, see " + run + "/smbd.log");
                }
                Thread.sleep(100);
            }
        }
        host = port == 445 ? "127.0.0.1" : "127.0.0.1:" + port;
        return host;
    }

    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
