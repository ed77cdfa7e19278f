package org.rallaro;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.dhaverdLogs.DhaverdLogs;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class loadConfig {


    /**
     * The file is reread on every call, so each getter sees the current file contents.
     */
    public static JSONObject getJsonObjConfig() throws IOException, ParseException{

        File config = getConfigFile();

        // A missing file is created first with default content, so this reader always has a file
        // to open.
        FileReader reader = new FileReader(config);

        try {
            // The cast fails if the top-level JSON value is not an object.
            return (JSONObject) new JSONParser().parse(reader);
        } finally {
            reader.close();
        }

    }   //End getJsonObjConfig

    public static File getConfigFile() throws IOException {
        //FILE
        File config = new File("config/config.json");

        // An existing file is used as is and never merged with the defaults.
        if(config.exists()) return config;

        createConfig(config);

        return config;


    }

    // Записывает конфиг по умолчанию, в нём только порт
    // Writes a default config containing only the port
    public static void createConfig(File config) throws IOException {

        // The default holds only the port. Other keys have to be added by hand.
        // The port is stored as a string; getSocketPort reads it through String.valueOf, so a
        // string or a number both parse.
        String [] props = {"{","\t\"port\" : \"7458\"", "}"};

        File parent = config.getParentFile();
        if (parent != null) {
            // Creates config/ when it does not exist, so the writer can open the file.
            parent.mkdirs();
        }

        // Append mode only matters if the file appeared in the meantime. Normally the file is new.
        // This is reached only when the file did not exist.
        FileWriter writer = new FileWriter(config,true);

        for(int i = 0; i < props.length; i++)
            writer.write( props[i] + "\n");

        writer.close();
    }

    public static int getSocketPort() throws IOException, ParseException {

        JSONObject jo = getJsonObjConfig();
        // String.valueOf accepts both "7458" and 7458. A missing key becomes "null" and parseInt
        // throws NumberFormatException.
        String result = String.valueOf(jo.get("port"));

        DhaverdLogs.setLog("Config Loading", "Port loaded: " + result, true, false);

        // Anything that is not a decimal integer throws NumberFormatException and stops startup.
        return Integer.parseInt(result);

    }

    public static List<String> getProxyList() throws IOException, ParseException {

        JSONObject jo = getJsonObjConfig();
        // The JSON array is cast unchecked. Its elements are assumed to be strings.
        // JSON arrays parse as JSONArray, a List, so an array of strings fits this cast.
        // A missing key, as in the default config, gives an empty list.
        List<String> result = (List<String>)jo.getOrDefault("proxyList", new JSONArray());

        DhaverdLogs.setLog("Config Loading", "Proxy list loaded. Items count: " + result.size(), true, false);

        for(String line : result) {
            // Items are logged one per line under the same context as the count.
            DhaverdLogs.setLog("Config Loading", "Proxy list item: " + line, false, true);
        }

        return result;

    }

    public static int getRepeatTime() throws IOException, ParseException {
        JSONObject jo = getJsonObjConfig();
        // Same parsing rule as the port: a quoted or plain number works, and a missing key throws.
        String result = String.valueOf(jo.get("setRepeatTimeMs"));
        DhaverdLogs.setLog("Config Loading", "Repeat time loaded: " + result, true, false);

        return Integer.parseInt(result);


    }
}
