/*
 * Runs the program end to end inside this JVM. A single @BeforeAll writes a config with two list
 * entries and a fresh port, clears the log and the value file, and then calls Main.main. The
 * ordered tests then share that one running instance through Main's static fields. Each ordered
 * test depends on what the one before left behind, such as which worker thread is current, so the
 * @Order values fix the sequence. Results are read from line counts in the log and from the value
 * file. The two unordered tests instead start separate headless JVMs in temporary directories.
 */
package org.rallaro;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program once, as Main.main does, then uses its tray menu in order. Runs under
 * stubs/desktop, which gives the tray and puts stubs/reg on PATH.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    static final String A = "http://a.example/a.pac";
    static final String B = "http://b.example/b.pac";
    /**
     * This is the file the tests read back as the registry value. REG_ROOT must be set in the
     * environment, or building this path fails when the class loads.
     */
    static final Path VALUE = Path.of(System.getenv("REG_ROOT"), "HKCU", "Software", "Microsoft", "Windows",
            "CurrentVersion", "Internet Settings", "AutoConfigURL");
    static final Path LOG = Path.of("logs", "startup.log");
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * freePort picks this port once and it goes into the config. The Exit test binds it again to
     * show that the lock was released.
     */
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        Files.createDirectories(Path.of("config"));
        // The repeat time is written as a quoted string, and the first test still expects it to be
        // read as 300.
        Files.writeString(Path.of("config", "config.json"), "{\"port\": " + port
                + ", \"setRepeatTimeMs\": \"300\", \"proxyList\": [\"" + A + "\", \"" + B + "\"]}");
        // Deleting the old log and value file first keeps the line counts and the starting "proxy
        // is off" state free of earlier runs.
        Files.deleteIfExists(LOG);
        Files.deleteIfExists(VALUE);
        // Calling main in this JVM lets the tests reach Main's static fields and tray menu
        // directly.
        Main.main(new String[0]);
    }

    @Test
    @Order(1)
    void startBindsTheLockAndShowsTheMenu() throws Exception {
        assertTrue(Main.serverSocket.getInetAddress().isLoopbackAddress());
        assertEquals(port, Main.serverSocket.getLocalPort());
        assertEquals(300, Main.repeatTime);
        assertTrue(List.of(SystemTray.getSystemTray().getTrayIcons()).contains(Main.trayIcon));
        assertEquals("Current proxy: proxy is off", Main.trayIcon.getToolTip());
        PopupMenu menu = Main.trayIcon.getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) labels.add(menu.getItem(i).getLabel());
        assertEquals(List.of(A, B, "Stop", "Exit"), labels);
        assertTrue(log().contains("[BindSocket] Socket binded"));
    }

    @Test
    @Order(2)
    void aSecondCopySaysSoAndExits() throws Exception {
        // The second copy gets the same classpath and working directory, so it reads the same
        // config and tries to bind the same port.
        Process second = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "org.rallaro.Main")
                .inheritIO().start();
        // It waits on its message until the message is answered.
        assertFalse(second.waitFor(4, SECONDS));
        // The pointer is moved to the screen centre before Enter is pressed to answer the dialog.
        Robot robot = new Robot();
        robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2,
                Toolkit.getDefaultToolkit().getScreenSize().height / 2);
        // Up to ten Enter presses are sent one second apart, and the loop stops as soon as the
        // process has ended.
        for (int i = 0; i < 10 && second.isAlive(); i++) {
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            second.waitFor(1, SECONDS);
        }
        assertFalse(second.isAlive());
        assertEquals(0, second.exitValue());
        assertTrue(log().contains("[BindSocket] java.net.BindException"));
        // Exactly one "System tray launched" line shows that the second copy never reached the
        // tray.
        assertEquals(1, count("System tray launched"));
    }

    @Test
    @Order(3)
    void choosingAnEntryWritesItAgainAndAgain() throws Exception {
        click(A);
        // With a 300 ms period, three writes take about a second, and await allows roughly ten.
        await(() -> count("[setProxy] Proxy is set on: " + A) >= 3);
        assertEquals(A, Files.readString(VALUE));
        assertEquals("Current proxy: " + A, Main.trayIcon.getToolTip());
    }

    @Test
    @Order(4)
    void anInterruptedWorkerLogsTheTraceAndGoesOn() throws Exception {
        // Interrupting the worker from outside must log the exception with its trace and must not
        // end the loop. The count taken afterwards must still grow.
        Main.currentThread.interrupt();
        await(() -> log().contains("[" + A + "] java.lang.InterruptedException"));
        assertTrue(log().contains("\tat org.rallaro.Main$"));
        long written = count("Proxy is set on: " + A);
        await(() -> count("Proxy is set on: " + A) > written);
    }

    @Test
    @Order(5)
    void anotherEntryStopsTheFirstWorker() throws Exception {
        // The thread is captured before the click because clicking B replaces Main.currentThread.
        Thread first = Main.currentThread;
        click(B);
        first.join(2000);
        assertFalse(first.isAlive());
        long firstWritten = count("Proxy is set on: " + A);
        await(() -> count("Proxy is set on: " + B) >= 3);
        // A's count stays the same while B reaches three writes, which proves the first worker
        // stopped writing.
        assertEquals(firstWritten, count("Proxy is set on: " + A));
        assertEquals(B, Files.readString(VALUE));
    }

    @Test
    @Order(6)
    void stopEndsTheRewrites() throws Exception {
        Thread worker = Main.currentThread;
        click("Stop");
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertEquals("Current proxy: proxy is off", Main.trayIcon.getToolTip());
        long written = count("Proxy is set on: " + B);
        // One second covers more than three 300 ms periods, so any writer still running would have
        // added lines.
        Thread.sleep(1000);
        assertEquals(written, count("Proxy is set on: " + B));
    }

    @Test
    @Order(7)
    void fixedProxyOnAndOff() throws Exception {
        // The fixed-proxy listeners are called directly with a null event, so they must work
        // without reading it.
        Main.proxyOnListener().actionPerformed(null);
        assertEquals("http://proxy.corp.example:8080/array.dll?Get.Routing.Script", Files.readString(VALUE));
        Main.proxyOffListener().actionPerformed(null);
        assertEquals("http://gateway.corp.example/wpad.dat", Files.readString(VALUE));
    }

    @Test
    @Order(8)
    void exitFreesTheLockAndStopsTheWorker() throws Exception {
        // Clicking A first gives Exit a running worker to stop.
        click(A);
        Thread worker = Main.currentThread;
        int[] status = {-1};
        // The SecurityManager turns System.exit into a SecurityException that records the exit
        // code, so the JVM running the tests keeps going. checkPermission is left empty so that no
        // other action is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> click("Exit"));
        } finally {
            // The manager is removed in finally so later tests can exit normally even if the
            // assertion fails.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        worker.join(2000);
        assertFalse(worker.isAlive());
        // Binding the same loopback port succeeds only if Exit closed the lock socket. Closing it
        // at once frees the port again.
        new ServerSocket(port, 50, InetAddress.getByName("localhost")).close();
        assertTrue(log().contains("[Program] Exiting program"));
    }

    @Test
    void withoutATrayItLogsAndReturns(@TempDir Path dir) throws Exception {
        // A headless JVM has no tray, so the program must log this and return with exit code 0.
        Process run = headless(dir, "org.rallaro.Main").start();
        assertTrue(run.waitFor(20, SECONDS));
        assertEquals(0, run.exitValue());
        assertTrue(Files.readString(dir.resolve("logs/startup.log")).contains("[SystemTray] System tray is unsupported!"));
    }

    @Test
    void aRegThatCannotStartIsTriedOncePerPeriod(@TempDir Path dir) throws Exception {
        // This runs MainTest.main rather than Main.main, so an entry is chosen without a tray menu
        // and the child ends by itself.
        ProcessBuilder builder = headless(dir, MainTest.class.getName(), A);
        // No reg on this PATH.
        builder.environment().put("PATH", "/usr/bin:/bin");
        assertTrue(builder.start().waitFor(20, SECONDS));
        long tries = Files.readString(dir.resolve("logs/startup.log")).lines()
                .filter(line -> line.contains("[" + A + "] java.io.IOException")).count();
        // About five tries fit into 1.5 s at 300 ms each. The 2 to 10 range allows for timing but
        // fails if a failed start is retried without waiting, or only once.
        assertTrue(tries >= 2 && tries <= 10, tries + " tries in 1.5 s");
    }

    /** For the test above: starts the program, chooses args[0] and exits after 1.5 s. */
    public static void main(String[] args) throws Exception {
        // With a headless JVM and an empty list, Main.main returns, after which the proxy listener
        // is invoked directly.
        Main.main(args);
        Main.proxyListener(args[0]).actionPerformed(null);
        Thread.sleep(1500);
        // An explicit exit code of 0 ends the child after the fixed run, so the parent's waitFor
        // returns and the log can be read.
        System.exit(0);
    }

    /** A headless java running mainAndArgs in dir, which gets a config with an empty list. */
    static ProcessBuilder headless(Path dir, String... mainAndArgs) throws IOException {
        // Each call writes its own config with a new free port, so the child does not clash with
        // the lock held by the in-process instance.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/config.json"),
                "{\"port\": " + freePort() + ", \"setRepeatTimeMs\": 300, \"proxyList\": []}");
        List<String> command = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(mainAndArgs));
        // Using dir as the working directory puts the child's relative config and logs paths
        // inside it.
        return new ProcessBuilder(command).directory(dir.toFile()).inheritIO();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket closes before the method returns, so
        // the port is likely, but not certain, to stay free.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Calls every listener of each item with a matching label on the calling thread. An unknown
     * label does nothing.
     */
    static void click(String label) {
        PopupMenu menu = Main.trayIcon.getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.getLabel().equals(label)) continue;
            for (ActionListener listener : item.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
            }
        }
    }

    static String log() throws IOException {
        return Files.readString(LOG);
    }

    /**
     * Counts matching lines, so a line that contains the text twice counts once.
     */
    static long count(String text) throws IOException {
        return log().lines().filter(line -> line.contains(text)).count();
    }

    /**
     * Works like a boolean supplier but may throw, so checks can read the log.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds, then asserts once more so that
     * a timeout fails the test.
     */
    static void await(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.holds(); i++) Thread.sleep(100);
        assertTrue(check.holds());
    }
}
