/*
 * Base class for scripted UI tests. start merges the named JSON data sets into one and boots a
 * Launcher with it. run then feeds script lines to that launcher, and the value, shown and
 * messages helpers inspect its current view. Subclasses must call start first, because launcher
 * stays null until then.
 */
package kd.tmc.am.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormView;
import launcher.Launcher;

/** Jobs run through the launcher on data files of src/test/resources/data, merged entity by entity. */
public abstract class JobTest {

    protected Launcher launcher;

    protected Launcher start(String... dataFiles) {
        JSONObject data = new JSONObject(true);
        for (String name : dataFiles) {
            try (InputStream in = JobTest.class.getResourceAsStream("/data/" + name + ".json")) {
                // OrderedField keeps keys in file order, so merged records keep the order in which
                // the files list them.
                JSONObject part = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                part.forEach((k, v) -> {
                    // Arrays under the same key are appended; for example, two files that each
                    // list two rows of one entity give four rows. Any other value from a later
                    // file replaces the earlier one.
                    if (v instanceof JSONArray && data.containsKey(k)) {
                        data.getJSONArray(k).addAll((JSONArray) v);
                    } else {
                        data.put(k, v);
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        launcher = new Launcher(data.toJSONString());
        return launcher;
    }

    /** Runs script lines and returns what the user saw. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each line's output is appended in order, with no separator added.
            out.append(launcher.run(line));
        }
        return out.toString();
    }

    protected FormView view() {
        return launcher.current();
    }

    protected Object value(String key) {
        return view().getModel().getValue(key);
    }

    protected Object value(String key, int row) {
        return view().getModel().getValue(key, row);
    }

    /** The value as the user reads it (records as "id name"). */
    protected String shown(String key) {
        return Launcher.show(value(key));
    }

    protected List<String> messages() {
        return view().getMessages();
    }
}
