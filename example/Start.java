/*
 * The host's part, for trying the module as the platform would run it: loads a JSON data file into
 * the store, runs a scheduled job class through the scheduler with the given parameters, and prints
 * the rows of the entities asked for.
 *
 *   java -cp <module classes and dependencies> example/Start.java <data file> <job class> [name[:date]=value ...] [-- entity ...]
 *
 * The data file maps each entity to its rows; a row maps properties to values: references as ids,
 * entries as lists of rows, dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text. A parameter reaches
 * the job as text, or as a date where its name is marked so (startDate:date=2024-03-04), as the
 * job's schedule hands it.
 */

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class Start {

    public static void main(String[] args) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(args[0])));
        for (String entity : data.keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject object = helper.generateEmptyDynamicObject();
                fill(object, (JSONObject) row);
                helper.saveOne(object);
            }
        }
        Map<String, Object> params = new HashMap<>();
        List<String> entities = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if ("--".equals(args[i])) {
                entities.addAll(List.of(args).subList(i + 1, args.length));
                break;
            }
            String[] nameValue = args[i].split("=", 2);
            boolean date = nameValue[0].endsWith(":date");
            params.put(nameValue[0].replace(":date", ""), date ? value(nameValue[1]) : nameValue[1]);
        }
        ScheduleServiceHelper.dispatch(new JobInfo(args[1], params));
        for (String entity : entities) {
            DynamicObject[] rows = ORM.load(entity, null);
            System.out.println(entity + " (" + rows.length + ")");
            for (DynamicObject row : rows) {
                System.out.println("  " + text(row));
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (String property : row.keySet()) {
            Object value = row.get(property);
            if (value instanceof JSONArray) {
                DynamicObjectCollection entries = object.getDynamicObjectCollection(property);
                ((JSONArray) value).forEach(entry -> fill(entries.addNew(), (JSONObject) entry));
            } else {
                object.set(property, value(value));
            }
        }
    }

    private static Object value(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            return WTCDateUtils.str2Date(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        }
        return value;
    }

    private static String text(DynamicObject row) {
        return row.getValues().entrySet().stream().map(entry -> entry.getKey() + "=" + text(entry.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            return WTCDateUtils.date2Str((Date) value, "yyyy-MM-dd HH:mm:ss");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(Start::text).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }
}
