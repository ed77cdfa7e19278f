// Stand-in for org.dhaverdLogs.DhaverdLogs, the maker's logging library, which can't be had: only the members this program calls.
package org.dhaverdLogs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DhaverdLogs {

    public static String osSeparator = File.separator;

    private static String logDir = "logs";
    private static String logName = "log";

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setLogName(String name) {
        logName = name;
    }

    // Appends "[context] message" to <logDir>/<logName>.log: withTime puts the date and time
    // before it, indented puts it under the line before.
    public static synchronized void setLog(String context, String message, boolean withTime, boolean indented) {
        String line = "[" + context + "] " + message;
        if (withTime) line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " " + line;
        if (indented) line = "\t" + line;

        File dir = new File(logDir);
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, logName + ".log"), true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes the exception with its stack trace.
    public static void exeptionActions(String context, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        setLog(context, trace.toString().trim(), true, false);
    }
}
