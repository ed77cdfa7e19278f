/*
 * Checks how loadConfig reads config/config.json from the working directory. The first test
 * removes the file and its folder and expects a new file holding only the default port. The second
 * writes a full config and reads each value back.
 */
package org.rallaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class loadConfigTest {

    static final Path CONFIG = Path.of("config", "config.json");

    @Test
    void aMissingConfigIsWrittenWithTheDefaultPortOnly() throws Exception {
        Files.deleteIfExists(CONFIG);
        // The folder can be deleted only after the file is gone, because deleteIfExists refuses a
        // non-empty directory.
        Files.deleteIfExists(CONFIG.getParent());
        assertEquals(7458, loadConfig.getSocketPort());
        assertEquals(Set.of("port"), loadConfig.getJsonObjConfig().keySet());
        // A missing repeat time stops the start with an error; a missing list is empty.
        assertThrows(NumberFormatException.class, loadConfig::getRepeatTime);
        assertEquals(List.of(), loadConfig.getProxyList());
    }

    @Test
    void numbersReadPlainOrQuotedAndTheListInOrder() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"port\": 7459, \"setRepeatTimeMs\": \"250\", \"proxyList\": [\"b\", \"a\"]}");
        assertEquals(7459, loadConfig.getSocketPort());
        assertEquals(250, loadConfig.getRepeatTime());
        // The list keeps the order it has in the file and is not sorted.
        assertEquals(List.of("b", "a"), loadConfig.getProxyList());
    }
}
