// Stand-in backend, fleet side (server.md section 3): device registration and sessions, driver sign-in/out, the
// driver's tasks and customers, and the fleet uploads (positions, incidents, summaries, event reports, task files).
// Companies, their drivers, vehicles, tasks and customers are the operator's data in Backend.admin ("companies").
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FleetApi {

    /** The company settings a sign-in answers with when the company names none. */
    private static final String DEFAULT_SETTINGS = "{login_baixa_on_time:'false',control_incident:1,vehicle_type:'car',block_logout:false,"
            + "notification_enabled:true,hide_icon:false,force_login:false,force_login_code:'',show_score:true,local_settings_enabled:true,"
            + "upload_data_type:'any',time_zone:'America/Sao_Paulo',working_hours_start:'',working_hours_end:'',"
            + "working_days:'1234567'}"; // days as Calendar.DAY_OF_WEEK digits, 1 = Sunday

    private final Backend backend;
    /** The stand-in's own clock, whose time the admin sync answers with; a test may set it apart from the phone's. */
    public Clock clock = Clock.systemUTC();
    /** Registered devices by session token: {code, serial, phone, driver?, plate?, login_key?}. */
    private final Map<String, JSONObject> devices = new HashMap<>();

    FleetApi(Backend backend) {
        this.backend = backend;
    }

    /** Adds a company with its register code (at least 9 characters), drivers (id to name) and vehicle plates. */
    public JSONObject addCompany(String code, String name, Map<String, String> drivers, String... plates) throws JSONException {
        JSONObject company = new JSONObject().put("name", name).put("drivers", new JSONObject(drivers))
                .put("vehicles", new JSONArray(plates)).put("tasks", new JSONArray()).put("customers", new JSONObject());
        backend.section("companies").put(code.toUpperCase(), company);
        return company;
    }

    /** The device that holds this session token, or null. */
    public JSONObject device(String token) {
        return devices.get(token);
    }

    Backend.Reply handle(String path, JSONObject json) throws Exception {
        JSONObject data = json.optJSONObject("data");
        if (path.equals("/mobile/authentication/register"))
            return register(data);
        if (path.equals("/mobile/authentication/create_session"))
            return createSession(data);
        JSONObject device = devices.get(json.optString("token"));
        if (device == null)
            return Backend.status(401);
        JSONObject company = backend.section("companies").getJSONObject(device.getString("code"));
        switch (path) {
            case "/mobile/authentication/sign_in":
                return signIn(device, company, data);
            case "/mobile/authentication/sign_out":
                if (!device.has("login_key") || !device.getString("login_key").equals(json.optString("login_key")))
                    return Backend.status(404);
                backend.store("summary", json);
                device.remove("login_key");
                device.remove("driver");
                device.remove("plate");
                return Backend.ok(null);
            case "/mobile/administration/sync_data":
                return Backend.ok(new JSONObject().put("remove_app_set", company.optJSONArray("remove_app_set") == null ? new JSONArray() : company.getJSONArray("remove_app_set"))
                        .put("server_time", clock.millis()));
            case "/mobile/administration/report_situation":
                return keep("report", device, json);
            case "/door/in/incident":
                return keep("incident", device, json);
            case "/door/in/summary":
                return keep("summary", device, json);
        }
        // The rest belongs to the driver signed in on this device.
        if (!device.has("driver"))
            return Backend.status(403);
        String driver = device.getString("driver");
        switch (path) {
            case "/door/in/position":
                return keep("position", device, json);
            case "/mobile/tasks/new":
                return newTasks(company, driver);
            case "/mobile/tasks/ack": {
                JSONArray ids = json.getJSONArray("tasks");
                for (int i = 0; i < ids.length(); i++)
                    if (task(company, driver, ids.getLong(i)) == null)
                        return Backend.status(404);
                for (int i = 0; i < ids.length(); i++)
                    task(company, driver, ids.getLong(i)).put("delivered", true);
                return keep("ack", device, json);
            }
            case "/mobile/tasks/customer": {
                JSONArray ids = json.getJSONArray("customers"), out = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject customer = company.getJSONObject("customers").optJSONObject(ids.getString(i));
                    if (customer != null)
                        out.put(customer);
                }
                return Backend.ok(new JSONObject().put("customers", out));
            }
            case "/mobile/tasks/sync": {
                JSONObject visit = json.getJSONObject("data"), task = task(company, driver, visit.getLong("id"));
                if (task == null)
                    return Backend.status(404);
                for (String key : new String[] { "status", "observation", "lat_visit", "lon_visit", "visited_at", "closed_at" })
                    task.put(key, visit.opt(key));
                return keep("task_sync", device, json);
            }
        }
        return Backend.status(404);
    }

    private Backend.Reply register(JSONObject data) throws JSONException {
        String code = data.getString("register_code").toUpperCase();
        JSONObject company = backend.section("companies").optJSONObject(code);
        if (code.length() < 9 || company == null)
            return Backend.status(404);
        String phone = data.optString("phone_number"), serial = data.getString("phone_serial");
        for (Iterator<Map.Entry<String, JSONObject>> it = devices.entrySet().iterator(); it.hasNext(); ) {
            JSONObject other = it.next().getValue();
            if (other.getString("serial").equals(serial))
                it.remove();
            else if (!phone.isEmpty() && other.getString("phone").equals(phone))
                return Backend.status(406);
        }
        return Backend.ok(new JSONObject().put("token", session(new JSONObject().put("code", code).put("serial", serial).put("phone", phone)))
                .put("company", company.getString("name")));
    }

    private Backend.Reply createSession(JSONObject data) throws JSONException {
        String code = data.getString("register_code").toUpperCase(), serial = data.getString("phone_serial");
        for (Iterator<JSONObject> it = devices.values().iterator(); it.hasNext(); ) {
            JSONObject device = it.next();
            if (device.getString("code").equals(code) && device.getString("serial").equals(serial)) {
                it.remove();
                return Backend.ok(new JSONObject().put("token", session(device)));
            }
        }
        return Backend.status(404);
    }

    private String session(JSONObject device) {
        String token = UUID.randomUUID().toString();
        devices.put(token, device);
        return token;
    }

    private Backend.Reply signIn(JSONObject device, JSONObject company, JSONObject data) throws JSONException {
        String driver = data.getString("driver_id").toUpperCase(), plate = data.getString("vehicle_registration_plate").toUpperCase();
        String name = company.getJSONObject("drivers").optString(driver, null);
        if (name == null || !company.getJSONArray("vehicles").toString().contains("\"" + plate + "\""))
            return Backend.status(404);
        for (JSONObject other : devices.values())
            if (other != device && driver.equals(other.optString("driver")))
                return Backend.status(409);
        String loginKey = UUID.randomUUID().toString();
        device.put("driver", driver).put("plate", plate).put("login_key", loginKey);
        JSONObject reply = new JSONObject(DEFAULT_SETTINGS);
        JSONObject settings = company.optJSONObject("settings");
        for (Iterator<String> keys = settings == null ? null : settings.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, settings.get(key));
        }
        // The current app version is the company's, else the one this phone runs: no update is offered.
        return Backend.ok(reply.put("login_key", loginKey).put("login_name", name).put("app_version", company.optString("app_version", data.optString("app_version"))));
    }

    private static JSONObject task(JSONObject company, String driver, long id) throws JSONException {
        JSONArray tasks = company.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++)
            if (tasks.getJSONObject(i).getLong("id") == id && driver.equals(tasks.getJSONObject(i).optString("driver_id")))
                return tasks.getJSONObject(i);
        return null;
    }

    /** The driver's tasks not yet acknowledged, 20 a page, with the customers they name. */
    private Backend.Reply newTasks(JSONObject company, String driver) throws JSONException {
        JSONArray tasks = company.getJSONArray("tasks"), page = new JSONArray(), customers = new JSONArray();
        int pending = 0;
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (!driver.equals(task.optString("driver_id")) || task.optBoolean("delivered"))
                continue;
            if (++pending > 20)
                continue;
            page.put(task);
            JSONObject customer = company.getJSONObject("customers").optJSONObject(task.getString("customer_id"));
            if (customer != null)
                customers.put(new JSONObject().put("id", customer.get("id")).put("updated_at", customer.getString("updated_at")));
        }
        return Backend.ok(new JSONObject().put("tasks", page).put("customers", customers).put("finished", pending <= 20));
    }

    private Backend.Reply keep(String kind, JSONObject device, JSONObject json) throws JSONException {
        backend.store(kind, json.put("device", device.getString("serial")).put("driver_id", device.optString("driver")));
        return Backend.ok(null);
    }

    /** multipart/form-data with the parts token, task_id and archive: the file is kept against the task. */
    Backend.Reply taskUpload(String contentType, byte[] body) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        String fileName = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (head < 0 || !name.find())
                continue;
            parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
            if (name.group(3) != null)
                fileName = name.group(3);
        }
        JSONObject device = devices.get(String.valueOf(parts.get("token")).trim());
        if (device == null)
            return Backend.status(401);
        JSONObject company = backend.section("companies").getJSONObject(device.getString("code"));
        if (!device.has("driver") || task(company, device.getString("driver"), Long.parseLong(parts.get("task_id").trim())) == null)
            return Backend.status(404);
        backend.store("task_file", new JSONObject().put("task_id", Long.parseLong(parts.get("task_id").trim())).put("file_name", fileName)
                .put("device", device.getString("serial")));
        return Backend.ok(null);
    }

    Backend.Reply file(byte[] bytes) {
        return bytes == null ? Backend.status(404) : new Backend.Reply(200, bytes, "application/octet-stream");
    }
}
