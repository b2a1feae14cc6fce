/*
 * Example host, a stand-in for the host program that loads the plugin (not the platform's code).
 * It creates the real PpAnalysisAgentPlugin and gives it a view holding a CustomControl under the
 * key "customcontrolap" and a show parameter (form id, and type and rptPageId when given), calls
 * preOpenForm, then fires customEvent "onQuery" with each line of standard input as the event
 * arguments. Every payload that the control receives is printed as one JSON line, and an "xlsx"
 * payload is also saved under its filename.
 *
 * Usage: ExampleHost [type [rptPageId]] < requests
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.mmc.pom.formplugin.ppanalysisagent.PpAnalysisAgentPlugin;

public class ExampleHost implements IFormView {

    public static final String FORM_ID = "pom_ppanalysisagent";

    private final FormShowParameter showParameter = new FormShowParameter(FORM_ID);
    private final Map<String, Object> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final PpAnalysisAgentPlugin plugin = new PpAnalysisAgentPlugin();

    /** received gets every payload that the custom control is given. */
    public ExampleHost(String type, String rptPageId, Consumer<JSONObject> received) {
        if (type != null) {
            showParameter.setCustomParam("type", type);
        }
        if (rptPageId != null) {
            showParameter.setCustomParam("rptPageId", rptPageId);
        }
        controls.put("customcontrolap", new CustomControl(data -> received.accept((JSONObject) data)));
        plugin.setView(this);
    }

    public void open() {
        plugin.preOpenForm(new PreOpenFormEventArgs(showParameter));
    }

    public void query(String eventArgs) {
        plugin.customEvent(new CustomEventArgs("onQuery", eventArgs));
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
        System.err.println("tip: " + msg);
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost(args.length > 0 ? args[0] : null,
                args.length > 1 ? args[1] : null, ExampleHost::print);
        host.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.query(line);
        }
    }

    private static void print(JSONObject payload) {
        System.out.println(JSON.toJSONString(payload, SerializerFeature.DisableCircularReferenceDetect));
        if ("xlsx".equals(payload.getString("type"))) {
            Path file = Path.of(payload.getString("filename"));
            try {
                Files.write(file, Base64.getDecoder().decode(payload.getString("body")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.err.println("saved " + file.toAbsolutePath());
        }
    }
}
