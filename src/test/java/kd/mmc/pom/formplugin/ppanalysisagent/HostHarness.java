package kd.mmc.pom.formplugin.ppanalysisagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.ExampleHost;
import host.HostData;

/** Opens the plugin in the example host and collects the payloads that reach its control. */
public class HostHarness {

    public final List<JSONObject> payloads = new ArrayList<>();
    public final ExampleHost host;

    public HostHarness(String type, String rptPageId) {
        host = new ExampleHost(type, rptPageId, payloads::add);
        host.open();
    }

    /** Fires onQuery and returns the one payload it pushed, or null when it pushed none. */
    public JSONObject query(String request) {
        int before = payloads.size();
        host.query(request);
        if (payloads.size() > before + 1) {
            throw new AssertionError("more than one payload: " + payloads);
        }
        return payloads.size() > before ? payloads.get(before) : null;
    }

    /** The data of a "data" payload for a monthly request with this action and params. */
    public Object monthly(String action, String params) {
        return data(query("{\"type\":\"monthly\",\"action\":\"" + action + "\",\"params\":" + params + "}"));
    }

    public static Object data(JSONObject payload) {
        if (!"data".equals(payload.getString("type"))) {
            throw new AssertionError("not a data payload: " + payload);
        }
        return payload.getJSONObject("body").get("data");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Object value) {
        return (List<Map<String, Object>>) value;
    }

    /** Points the stand-ins at a copy of the sample data file changed by edit. */
    public static void useData(Consumer<JSONObject> edit) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("stubs/sample-data.json")));
        edit.accept(data);
        Path file = Files.createTempFile("ppanalysis-data", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
        System.setProperty(HostData.PROPERTY, file.toString());
    }

    public static void useSampleData() {
        System.clearProperty(HostData.PROPERTY);
    }

    /** The workbook that an "xlsx" payload carries. */
    public static XSSFWorkbook workbook(JSONObject payload) throws IOException {
        if (!"xlsx".equals(payload.getString("type"))) {
            throw new AssertionError("not an xlsx payload: " + payload);
        }
        return new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(payload.getString("body"))));
    }

    /** A sheet's cell texts, one line a row, cells joined by "|". */
    public static String text(Sheet sheet) {
        StringBuilder sb = new StringBuilder();
        for (Row row : sheet) {
            for (Cell cell : row) {
                sb.append(cell).append('|');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
