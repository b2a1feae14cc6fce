/*
 * Part of the example host, a stand-in (not the platform's code): reads the data file that the
 * host platform's stand-ins answer from. The system property ppanalysis.data names its path; the
 * default is the sample stubs/sample-data.json. The file is parsed anew on every call, so each
 * reply is a fresh copy.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HostData {

    public static final String PROPERTY = "ppanalysis.data";

    private HostData() {
    }

    /** The whole data file: currentUserId, permissions, services and entities. */
    public static JSONObject read() {
        Path path = Path.of(System.getProperty(PROPERTY, "stubs/sample-data.json"));
        try {
            return JSON.parseObject(Files.readString(path));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read data file " + path, e);
        }
    }

    /** The data file's section under key, or an empty object when it has none. */
    public static JSONObject section(String key) {
        JSONObject section = read().getJSONObject(key);
        return section != null ? section : new JSONObject();
    }
}
