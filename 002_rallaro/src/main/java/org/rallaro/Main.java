package org.rallaro;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.dhaverdLogs.DhaverdLogs;
import org.json.simple.parser.ParseException;

public class Main {

    /**
     * Decides the tray font, the icon sizing and the image path branch; any OS name containing
     * "linux" in any case counts.
     */
    public static boolean isLinux = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux");

    /**
     * Created unbound at class load, so main can bind it later and the exit item can close it from
     * any thread.
     */
    public static ServerSocket serverSocket;

    static {
        try {
            serverSocket = new ServerSocket();
        } catch (IOException e) {
            // An unchecked exception here fails class initialization, so no static member of Main
            // is usable afterwards.
            throw new RuntimeException(e);
        }
    }

    public Main() throws IOException {}


    public static void main(String[] args) throws IOException, ParseException {
        // LOGS
        DhaverdLogs.setLogDir("logs");
        // Set before binding so the duplicate-instance message and the bind logs go to this log.
        DhaverdLogs.setLogName("startup");
        // END LOGS

        bindSocket();
        // Runs only when the bind succeeded, since a failed bind exits the process first.
        systemTray();

    }


    public static void bindSocket() throws IOException, ParseException {
        // LOGS
        String context = "BindSocket";
        // END LOGS

        // SOCKET
        InetAddress inetAddress = InetAddress.getByName("localhost");

        // Reading the port may create config/config.json with the default port 7458 when it does
        // not exist.
        int port = loadConfig.getSocketPort();

        SocketAddress endPoint = new InetSocketAddress(inetAddress, port);

        // A port already in use means another instance is running
        try {
            // The socket is never accepted on; holding the port is what marks this instance as
            // running.
            serverSocket.bind(endPoint);
        } catch (BindException e) {
            JOptionPane.showMessageDialog(null, "Приложение уже запущено");
            DhaverdLogs.exeptionActions(context, e);
            // Status 0 makes a second launch exit as a normal outcome after the user sees the
            // message.
            System.exit(0);
        }

        DhaverdLogs.setLog(context, "Socket binded", true, false);
        DhaverdLogs.setLog(context, "Local Socket Address: " + serverSocket.getLocalSocketAddress(), true, false);
        // END SOCKET
    }


    public static void systemTray() throws IOException, ParseException {
        //LOGS
        String context = "SystemTray";
        //END LOGS

        //TRAY
        if (!SystemTray.isSupported()) {
            DhaverdLogs.setLog(context, "System tray is unsupported!", true, false);
            // Without a tray there is no menu and no Exit item; main returns, and whether the
            // process stays alive depends on the logger and AWT threads.
            return;
        }

        Font trayFont;

        if( isLinux ) {
            trayFont = new Font("Tempora LGC Uni", Font.PLAIN, 16);
        } else {
            trayFont = new Font("Arial", Font.PLAIN, 12);
        }

        // Reads the "proxyList" key, which the generated default config does not contain.
        List<String> proxyList = loadConfig.getProxyList();

        int counter = 1;

        PopupMenu trayMenu = new PopupMenu();

        // One menu item per config entry, in list order; each item's label is also the value
        // written to the registry.
        for (String prox : proxyList) {
            MenuItem proxy = new MenuItem(prox);
            counter++;
            proxy.setFont(trayFont);
            proxy.addActionListener(proxyListener(prox));
            trayMenu.add(proxy);
        }

        // Added after the proxy items so Exit is always the last menu entry.
        MenuItem trayExit = new MenuItem("Exit");
        trayExit.setFont(trayFont);
        trayExit.addActionListener(trayExitListener());
        trayMenu.add(trayExit);

        Image icon;

        if(isLinux) {
            icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon.png");
        } else {
            icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon.png");
        }

        TrayIcon trayIcon = new TrayIcon(icon, "Proxy", trayMenu);

        if( isLinux ) {
            // Auto-size is off on Linux, so the image is shown at its own size there.
            trayIcon.setImageAutoSize(false);
        } else {
            trayIcon.setImageAutoSize(true);
        }

        SystemTray tray = SystemTray.getSystemTray();
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            // A failed add is only logged; the "launched" line below is still written.
            DhaverdLogs.exeptionActions(context, e);
        }
        DhaverdLogs.setLog(context, "System tray launched", true, false);
        //END TRAY
    }

    public static ActionListener trayExitListener() {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    DhaverdLogs.setLog("Program", "Closing server socket...", true, false);
                    DhaverdLogs.setLog("Program", "Exiting program", true, false);
                    // Closing the socket frees the port so a new instance can start while this one
                    // is exiting.
                    serverSocket.close();
                } catch (IOException ex) {
                    DhaverdLogs.exeptionActions("TrayExitListener", ex);
                }
                // Runs even when closing failed, so Exit always ends the process.
                System.exit(0);
            }
        };

        return listener;
    }

    public static ActionListener proxyOnListener() {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    setProxyOn();
                } catch (IOException | InterruptedException ex) {
                    DhaverdLogs.exeptionActions("ProxyOn", ex);
                }
            }
        };

        return listener;
    }


    /**
     * The string is captured per listener, so each menu item applies its own entry.
     */
    public static ActionListener proxyListener(String proxyStr) {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    setProxy(proxyStr);
                } catch (IOException | InterruptedException ex) {
                    DhaverdLogs.exeptionActions("ProxyOn", ex);
                }
            }
        };

        return listener;
    }

    public static ActionListener proxyOffListener() {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    setProxyOff();
                } catch (IOException | InterruptedException ex) {
                    DhaverdLogs.exeptionActions("ProxyOff", ex);
                }
            }
        };

        return listener;
    }


    // Replaces the user's proxy auto-config URL in the registry
    public static void setProxy(String proxyStr) throws IOException, InterruptedException {
        // The delete comes first so the add never meets an existing value; /f suppresses the
        // confirmation prompt.
        execute("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /f");
        // The entry is placed inside quotes in a single command line and must not contain a quote
        // of its own.
        execute("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /t REG_SZ /d \"" + proxyStr + "\"");
    }


    public static void setProxyOn() throws IOException, InterruptedException {
        execute("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /f");
        execute("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /t REG_SZ /d \"http://proxy.corp.example:8080/array.dll?Get.Routing.Script\"");
    }


    public static void setProxyOff() throws IOException, InterruptedException {
        execute("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /f");
        execute("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /t REG_SZ /d \"http://gateway.corp.example/wpad.dat\"");
    }


    public static void execute(String command) throws IOException, InterruptedException {
        // Runs the command directly without a shell and splits it on whitespace.
        Process proc = Runtime.getRuntime().exec(command);
        // Waiting makes the delete finish before the following add starts.
        proc.waitFor();
        proc.destroy();
    }

}
