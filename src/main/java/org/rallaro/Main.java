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
    // Проверка на ОС)
    /**
     * Decides the tray font, the icon sizing and the image path branch; any OS name containing
     * "linux" in any case counts.
     */
    public static boolean isLinux = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux");

    /**
     * Created unbound at class load, so main can bind it later and the exit item can close it from
     * any thread. Binding it to a fixed local port in bindSocket makes it a lock, so
     * only one copy of the program runs at a time.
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

    public static int repeatTime;
    public static TrayIcon trayIcon = null;

    public static Thread currentThread = null;

    public Main() throws IOException {}

    /**
     * The socket is bound before anything else, so a second copy exits before it reads the rest of
     * the config or builds a tray icon.
     */
    public static void main(String[] args) throws IOException, ParseException {
        // LOGS
        DhaverdLogs.setLogDir("logs");
        // Set before binding so the duplicate-instance message and the bind logs go to this log.
        DhaverdLogs.setLogName("startup");
        // END LOGS

        // При запуске программы сначала связываем сокет ServerSocket с портом из настроек.
        bindSocket();

        // Repeat period in milliseconds between registry rewrites. It is read once, so changing it
        // in the config needs a restart.
        repeatTime = loadConfig.getRepeatTime();

        // Runs only when the bind succeeded, since a failed bind exits the process first.
        systemTray();

        }

    /**
     * Only BindException ends the program here. Other IOExceptions, and config errors, propagate
     * out of main.
     */
    public static void bindSocket() throws IOException, ParseException {
        // LOGS
        String context = "BindSocket";
        // END LOGS

        // SOCKET
        // Bound to the loopback address only, so the port works purely as a per-machine lock and
        // is not reachable from other hosts.
        InetAddress inetAddress = InetAddress.getByName("localhost");

        // Reading the port may create config/config.json with the default port 7458 when it does
        // not exist.
        int port = loadConfig.getSocketPort();
        SocketAddress endPoint = new InetSocketAddress(inetAddress, port);

        // В следущих случаях:
        // когда порт в настройках уже занят
        // когда приложение уже запущено
        // BindException -> просто закрываем прилу.
        // A port already in use means another instance is running
        try {
            // The socket is never accepted on; holding the port is what marks this instance as
            // running.
            serverSocket.bind(endPoint);
        } catch (BindException e) {
            JOptionPane.showMessageDialog(null, "Приложение уже запущено");

            DhaverdLogs.exeptionActions(context, e);

            // Exit code 0 because a copy already running is treated as a normal outcome.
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
            // Without tray support no menu is created, so no proxy can be chosen.
            if (!SystemTray.isSupported()) {
                DhaverdLogs.setLog(context, "System tray is unsupported!", true, false);
                // Without a tray there is no menu and no Exit item; main returns, and whether the
                // process stays alive depends on the logger and AWT threads.
                return;
            }

            Font trayFont;

            if (isLinux) {
                trayFont = new Font("Tempora LGC Uni", Font.PLAIN, 16);
            } else {
                trayFont = new Font("Arial", Font.PLAIN, 12);
            }
            // Reads the "proxyList" key, which the generated default config does not contain.
            List<String> proxyList = loadConfig.getProxyList();




            PopupMenu trayMenu = new PopupMenu();

            // Накидываем на меню все действия - смену прокси, стоп, и завершение работы.
            // One menu item per config entry, in list order; each item's label is also the value
            // written to the registry.
            for(String prox : proxyList) {
                MenuItem proxy = new MenuItem(prox);
                proxy.setFont(trayFont);
                proxy.addActionListener(proxyListener(prox));
                trayMenu.add(proxy);



            }

            MenuItem stopbutton = new MenuItem("Stop");
            stopbutton.setFont(trayFont);
            stopbutton.addActionListener(stopListener());
            trayMenu.add(stopbutton);

            // Added after the proxy items so Exit is always the last menu entry.
            MenuItem trayExit = new MenuItem("Exit");
            trayExit.setFont(trayFont);
            trayExit.addActionListener(trayExitListener());
            trayMenu.add(trayExit);

            Image icon;

            if (isLinux) {
                icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon.png");
            } else {
                icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon.png");
            }

            // The same text is restored by stopListener.
            trayIcon = new TrayIcon(icon, "Current proxy: proxy is off", trayMenu);
            if (isLinux) {
                // Auto-size is off on Linux, so the image is shown at its own size there.
                trayIcon.setImageAutoSize(false);
            } else {
                trayIcon.setImageAutoSize(true);
            }

            SystemTray tray = SystemTray.getSystemTray();

            // A failed add is logged only. The method still logs success afterwards.
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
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
                        // Closing the socket frees the lock port before the process ends.
                        // A new instance can start while this one is exiting.
                        serverSocket.close();
                    } catch (IOException ex) {
                        DhaverdLogs.exeptionActions("TrayExitListener", ex);
                    }
                    // The worker is stopped before exit so no registry write is left half-done by
                    // a still-running loop.
                    closeThread();
                    // Runs even when closing failed, so Exit always ends the process.
                    System.exit(0);
                }
            };

            return listener;

        }

        public static ActionListener stopListener() {

            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closeThread();
                trayIcon.setToolTip("Current proxy: proxy is off");

                }
            };

            return listener;
        }

        /**
         * Safe to call when nothing is running. The field is cleared either way.
         */
        public static void closeThread() {
            // Thread.stop() - устаревший метод
            if(currentThread!=null) {
                currentThread.stop();
            }

            currentThread = null;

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

                    // Only one worker runs at a time. The previous one is halted before a new
                    // proxy takes over.
                    if(currentThread!=null) {
                        currentThread.stop();
                    }

                    currentThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop never ends by itself. Exceptions, including interrupts, are
                            // logged and the next round runs after the pause, so only Thread.stop
                            // ends it. The setting is rewritten every repeatTime ms, for example
                            // 5000 gives one rewrite every 5 seconds.
                            while(true) {

                                try {
                                    setProxy(proxyStr);
                                } catch (InterruptedException | IOException ex) {
                                    DhaverdLogs.exeptionActions(proxyStr, ex);
                                }
                                try {
                                    Thread.sleep(repeatTime);
                                } catch (InterruptedException ex) {
                                    DhaverdLogs.exeptionActions(proxyStr, ex);
                                }

                            }


                        }
                    });

                    currentThread.start();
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

        // The old value is deleted before the new one is added. Exit codes are not checked, so a
        // delete of a missing value does not stop the add.
        // The delete comes first so the add never meets an existing value; /f suppresses the
        // confirmation prompt.
        execute("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /f");
        // The entry is placed inside quotes in a single command line and must not contain a quote
        // of its own.
        execute("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /t REG_SZ /d \"" + proxyStr + "\"");

        DhaverdLogs.setLog("setProxy", "Proxy is set on: " + proxyStr, true, false);

        // Tooltip updates on every rewrite, from the worker thread.
        trayIcon.setToolTip("Current proxy: " + proxyStr);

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
            // Waiting makes each reg command finish before the next starts, which keeps the
            // delete-then-add order.
            proc.waitFor();
            proc.destroy();


        }



    }
