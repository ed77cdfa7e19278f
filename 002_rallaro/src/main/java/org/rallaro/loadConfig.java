package org.rallaro;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.dhaverdLogs.DhaverdLogs;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class loadConfig {

    public static JSONObject getJsonObjConfig() throws IOException, ParseException {
        File config = getConfigFile();

        // A missing file is created first with default content, so this reader always has a file
        // to open.
        FileReader reader = new FileReader(config);

        Object obj = new JSONParser().parse(reader);
        // The cast fails if the top-level JSON value is not an object.
        JSONObject jo = (JSONObject) obj;

        reader.close();

        return jo;
    }   //End getJsonObjConfig

    public static File getConfigFile() throws IOException {
        //FILE
        File config = new File("config/config.json");

        if(config.exists()) {
            return config;
        } else {
            createConfig(config);
        }
        // Points to the same path after creation.
        config = new File("config/config.json");

        return config;
    }

    // Writes a default config containing only the port
    public static void createConfig(File config) throws IOException {
        // The port is stored as a string; getSocketPort reads it through String.valueOf, so a
        // string or a number both parse.
        String[] props = new String[] {
                "{",
                "\t\"port\" : \"7458\"" ,
                "}"
        };

        File parent = config.getParentFile();
        if (parent != null) {
            // Creates config/ when it does not exist, so the writer can open the file.
            parent.mkdirs();
        }

        // Append mode writes to the end; this is reached only when the file did not exist.
        FileWriter writer = new FileWriter(config, true);

        for (int i = 0; i < props.length; i++) {
            writer.write(props[i] + "\n");
        }

        writer.close();
    }

    public static int getSocketPort() throws IOException, ParseException {
        JSONObject jo = getJsonObjConfig();
        // A missing key becomes the text "null", which then fails in parseInt.
        String result = String.valueOf(jo.get("port"));


        DhaverdLogs.setLog("Config Loading", "Port loaded: " + result, true, false);
        // Anything that is not a decimal integer throws NumberFormatException and stops startup.
        return Integer.parseInt(result);
    }

    public static List<String> getProxyList() throws IOException, ParseException {
        JSONObject jo = getJsonObjConfig();
        // JSON arrays parse as JSONArray, a List, so an array of strings fits this cast.
        List<String> result = (List<String>) jo.get("proxyList");

        DhaverdLogs.setLog("Config Loading", "Proxy list loaded. Items count: " + result.size(), true, false);
        for(String line : result) {
            // Items are logged one per line under the same context as the count.
            DhaverdLogs.setLog("Config Loading", "Proxy list item: " + line, false, true);
        }
        return result;
    }

}
