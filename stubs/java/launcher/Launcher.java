// Stand-in for the host's client: opens forms by id and replays a user's actions, printing what the user sees.
package launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.Store;

/**
 * Script lines (one user action each):
 * open FORM [new|edit PK|view PK|copy PK] [{custom params}] · set FIELD[#ROW] VALUE · click KEY · op KEY [{option}]
 * · f7 FIELD[#ROW] · pick ID... · confirm Yes|No|Cancel · return FORM DATA · close · link FIELD[#ROW]
 * · cell ENTRY FIELD ROW · select ENTRY ROW... · node TREE ID · addrow ENTRY · switch FORM · list · user ID · org ID
 */
public class Launcher {

    private final List<FormView> views = new ArrayList<>();
    private final Map<FormView, Map<String, String>> seen = new LinkedHashMap<>();
    private final Map<FormView, int[]> counts = new LinkedHashMap<>();
    private FormView current;

    /** Starts on a data file's text: the store and the request context come from it. */
    public Launcher(String data) {
        Store.clear();
        DB.reset();
        Store.load(data);
    }

    public FormView current() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.print(launcher.run(line));
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
        }
    }

    /** Runs one action and returns what the user sees change, one line each. */
    public String run(String line) {
        String[] t = line.trim().split("\\s+", 2);
        String rest = t.length > 1 ? t[1].trim() : "";
        String[] a = rest.split("\\s+");
        StringBuilder out = new StringBuilder();
        FormView acting = current;
        switch (t[0]) {
            case "open":
                acting = open(a[0], rest.substring(a[0].length()).trim());
                break;
            case "set":
                current.userSetValue(field(a[0]), row(a[0]), value(rest.substring(a[0].length()).trim()));
                break;
            case "click":
                FormView.Picker was = current.getPicker();
                current.userClick(a[0]);
                // A click may open a picker (a field's editor): the user sees what it offers.
                if (current.getPicker() != null && current.getPicker() != was) {
                    out.append("  offered: " + labels(current.getPicker().offered) + "\n");
                }
                break;
            case "op":
                current.userOperation(a[0], option(rest.substring(a[0].length()).trim()));
                break;
            case "f7":
                List<DynamicObject> offered = current.userOpenPicker(field(a[0]), row(a[0]));
                out.append(offered == null ? "  picker cancelled\n" : "  offered: " + labels(offered) + "\n");
                break;
            case "pick":
                current.userPick(new ArrayList<>(Arrays.asList(a)));
                break;
            case "confirm":
                current.userConfirm(MessageBoxResult.valueOf(a[0]));
                break;
            case "return":
                Object data = JSON.parse(rest.substring(a[0].length()).trim(), Feature.OrderedField);
                current.childReturn(a[0], data instanceof String ? data : dates(data));
                break;
            case "close":
                current.userClose();
                break;
            case "link":
                current.userHyperLink(field(a[0]), row(a[0]));
                break;
            case "cell":
                current.userCellClick(a[0], a[1], Integer.parseInt(a[2]));
                break;
            case "select":
                current.selectRows(a[0], Arrays.stream(a).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "node":
                current.userTreeNodeClick(a[0], a[1]);
                break;
            case "addrow":
                current.userAddRow(a[0]);
                break;
            case "switch":
                for (FormView v : views) {
                    if (v.getFormShowParameter().getFormId().equals(a[0]) && !v.isClosed()) {
                        current = v;
                    }
                }
                return "";
            case "list":
                return "  rows: " + labels(current.listRows("billlistap")) + "\n";
            case "user":
                RequestContext.get().setUserId(Long.parseLong(a[0]));
                return "";
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(a[0]));
                return "";
            default:
                throw new IllegalArgumentException("Unknown action " + t[0]);
        }
        follow(acting);
        report(out);
        return out.toString();
    }

    private FormView open(String formId, String args) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(formId);
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+", 3);
        String mode = a.length > 0 && !a[0].startsWith("{") ? a[0] : "new";
        int at = "new".equals(mode) ? (a.length > 0 && "new".equals(a[0]) ? 1 : 0) : 2;
        String params = a.length > at ? String.join(" ", Arrays.copyOfRange(a, at, a.length)) : "";
        FormShowParameter param = "list".equals(meta.getKind()) ? new ListShowParameter()
                : "base".equals(meta.getKind()) ? new BaseShowParameter()
                : "bill".equals(meta.getKind()) ? new BillShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        if (!params.isEmpty()) {
            param.setCustomParams(JSON.parseObject(params, Feature.OrderedField));
        }
        Object copyFrom = null;
        if ("edit".equals(mode) || "view".equals(mode)) {
            param.setStatus("edit".equals(mode) ? OperationStatus.EDIT : OperationStatus.VIEW);
            ((BillShowParameter) param).setPkId(Long.parseLong(a[1]));
        } else if ("copy".equals(mode)) {
            copyFrom = Long.parseLong(a[1]);
        }
        FormView view = FormView.open(param, null, copyFrom);
        views.add(view);
        if (!view.isCancelled()) {
            current = view;
        }
        return view;
    }

    /** The current form follows what the action opened or closed. */
    private void follow(FormView acting) {
        for (FormView v : new ArrayList<>(views)) {
            for (FormView child : v.getChildren()) {
                if (!views.contains(child) && !seen.containsKey(child)) {
                    views.add(child);
                    if (child.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer && !child.isCancelled()) {
                        current = child;
                    }
                }
            }
        }
        while (current != null && current.isClosed()) {
            current = current.getParent();
        }
    }

    /** Prints, per form, the new messages, the forms shown and every value or control state that changed. */
    private void report(StringBuilder out) {
        for (FormView v : views) {
            String tag = v == current ? "  " : "  [" + v.getFormShowParameter().getFormId() + "] ";
            int[] count = counts.computeIfAbsent(v, k -> new int[3]);
            List<String> messages = v.getMessages();
            for (; count[0] < messages.size(); count[0]++) {
                out.append(tag).append(messages.get(count[0])).append('\n');
            }
            for (; count[2] < v.getOperations().size(); count[2]++) {
                out.append(tag).append("ran ").append(v.getOperations().get(count[2])).append('\n');
            }
            List<FormShowParameter> shown = v.getShownForms();
            for (; count[1] < shown.size(); count[1]++) {
                FormShowParameter p = shown.get(count[1]);
                Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
                out.append(tag).append("shown ").append(p.getFormId()).append(pk == null ? "" : " pk=" + pk)
                        .append(p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId() : "")
                        .append(" (").append(p.getOpenStyle().getShowType()).append(") ")
                        .append(JSON.toJSONString(p.getCustomParams(),
                                (com.alibaba.fastjson.serializer.ValueFilter) (o, k, val) -> val instanceof DynamicObject ? show(val) : val))
                        .append('\n');
                if (p instanceof ListShowParameter && EntityMetadataCache.exists(((ListShowParameter) p).getBillFormId())) {
                    out.append(tag).append("  rows: ").append(labels(FormView.listed((ListShowParameter) p, List.of()))).append('\n');
                }
            }
            if (v.isCancelled()) {
                continue;
            }
            Map<String, String> now = snapshot(v);
            Map<String, String> before = seen.getOrDefault(v, Map.of());
            now.forEach((k, val) -> {
                if (!val.equals(before.getOrDefault(k, ""))) {
                    out.append(tag).append(k).append(" = ").append(val).append('\n');
                }
            });
            before.forEach((k, val) -> {
                if (!now.containsKey(k) && !val.isEmpty()) {
                    out.append(tag).append(k).append(" = \n");
                }
            });
            seen.put(v, now);
            if (v.isClosed()) {
                out.append(tag).append("closed").append(v.getReturnData() == null ? "" : ", returned " + show(v.getReturnData())).append('\n');
            }
        }
        views.removeIf(FormView::isClosed);
    }

    private static Map<String, String> snapshot(FormView v) {
        Map<String, String> snap = new LinkedHashMap<>();
        DynamicObject data = v.getModel().getDataEntity();
        for (IDataEntityProperty p : v.getMeta().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                snap.put(p.getName() + ".rows", String.valueOf(rows.size()));
                for (int i = 0; i < rows.size(); i++) {
                    for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                        if (!"seq".equals(f.getName())) {
                            snap.put(p.getName() + "[" + i + "]." + f.getName(), show(rows.get(i).get(f.getName())));
                        }
                    }
                }
            } else {
                snap.put(p.getName(), show(data.get(p.getName())));
            }
        }
        snap.putAll(v.getState());
        if ("billlist".equals(v.getMeta().getControlTypes().get("billlistap"))) {
            snap.put("billlistap", labels(v.listRows("billlistap")));
        }
        return snap;
    }

    /** A value as the user reads it: records by id and name, dates as dates. */
    public static String show(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
            }
            return "[" + labels(items) + "]";
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            String name = obj.containsProperty("name") ? obj.getString("name") : null;
            String number = obj.containsProperty("number") ? obj.getString("number") : null;
            return obj.getPkValue() + (name != null && !name.isEmpty() ? " " + name : number != null && !number.isEmpty() ? " " + number : "");
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    private static String labels(List<?> items) {
        List<String> labels = new ArrayList<>();
        items.forEach(i -> labels.add(show(i)));
        return String.join(", ", labels);
    }

    private static String field(String token) {
        return token.split("#")[0];
    }

    private static int row(String token) {
        return token.contains("#") ? Integer.parseInt(token.split("#")[1]) : -1;
    }

    /** A typed value: JSON (lists, quoted text, null, true/false) or else the text as typed. */
    private static Object value(String text) {
        if (text.startsWith("[") || text.startsWith("\"") || text.equals("null") || text.equals("true") || text.equals("false")) {
            return JSON.parse(text);
        }
        return text;
    }

    private static OperateOption option(String json) {
        OperateOption option = OperateOption.create();
        if (!json.isEmpty()) {
            JSON.parseObject(json).forEach((k, v) -> option.setVariableValue(k, v == null ? null : v.toString()));
        }
        return option;
    }

    /** Data a dialog returns: JSON, with "yyyy-MM-dd[ HH:mm:ss]" texts inside it as dates; a text answer stays text. */
    private static Object dates(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, dates(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(dates(v)));
            return list;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return new kd.bos.entity.property.DateProp("").convert(null, value);
        }
        return value;
    }
}
