// Stand-in backend, challenge side (server.md sections 4 to 7): accounts made by SMS code, cipa (company) codes,
// the "door" bus (/door/in/requests stores and routes what users post; /door/out/requests pops each user's outbox,
// and answers the contacts and the ranking from what users uploaded), and the cached club missions and partners
// (operator's data in Backend.admin: "cipas", "missions", "partners"). SMS sent are kept in sms(phone).
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChallengeApi {

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    /** Users by phone: {phone, token, profile (the last data block), book [phones], driving?, cipa?}. */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();
    /** Per phone, per "return_*" request, the items waiting to be polled. */
    private final Map<String, Map<String, Deque<JSONObject>>> outboxes = new HashMap<>();
    /** Speed limits users reported, by rounded position. */
    private final Map<String, Integer> limits = new HashMap<>();

    ChallengeApi(Backend backend) {
        this.backend = backend;
    }

    /** The SMS texts sent to a phone, oldest first. */
    public synchronized List<String> sms(String phone) {
        return sms.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    public synchronized JSONObject user(String phone) {
        return users.get(phone);
    }

    private JSONObject byToken(String token) {
        for (JSONObject user : users.values())
            if (user.optString("token").equals(token) && !token.isEmpty())
                return user;
        return null;
    }

    private void push(String phone, String request, JSONObject item) {
        outboxes.computeIfAbsent(phone, p -> new HashMap<>()).computeIfAbsent(request, r -> new ArrayDeque<>()).add(item);
    }

    Backend.Reply handle(String path, JSONObject json) throws Exception {
        JSONObject data = json.optJSONObject("data") == null ? new JSONObject() : json.getJSONObject("data");
        JSONObject user = byToken(json.optString("token"));
        String phone = data.optString("phone_number");
        switch (path) {
            case "/mobile/authentication/request_code": {
                if (phone.length() < 10)
                    return Backend.status(404);
                int code = 1000 + random.nextInt(9000);
                codes.put(phone, code);
                sms(phone).add("<#> Trekken: " + code);
                return Backend.ok(new JSONObject().put("sms_code", code));
            }
            case "/mobile/authentication/register": {
                Integer code = codes.get(phone);
                if (code == null || code != data.optInt("sms_code"))
                    return Backend.status(404);
                codes.remove(phone);
                JSONObject old = users.get(phone);
                user = old == null ? new JSONObject().put("phone", phone).put("book", new JSONArray()) : old;
                users.put(phone, user.put("profile", data).put("token", UUID.randomUUID().toString()));
                JSONObject reply = new JSONObject().put("token", user.getString("token"));
                if (old != null && old.has("driving"))
                    reply.put("treks", old.getJSONObject("driving").optLong("treks")).put("avatar_id", old.getJSONObject("driving").optInt("avatar_id", 1));
                return Backend.ok(reply);
            }
        }
        if (user == null)
            return Backend.status(403);
        switch (path) {
            case "/mobile/authentication/refresh":
                user.put("profile", data);
                return Backend.ok(new JSONObject().put("token", user.put("token", UUID.randomUUID().toString()).getString("token")));
            case "/mobile/authentication/register_new_phone":
                if (users.containsKey(phone) && users.get(phone) != user)
                    return Backend.status(409);
                users.remove(user.getString("phone"));
                users.put(phone, user.put("phone", phone).put("profile", data).put("token", UUID.randomUUID().toString()));
                return Backend.ok(new JSONObject().put("token", user.getString("token")).put("phone_number", phone));
            case "/mobile/authentication/register_cpf":
                for (JSONObject other : users.values())
                    if (other != user && data.optString("cpf").equals(other.optString("cpf")))
                        return Backend.status(409);
                user.put("cpf", data.optString("cpf"));
                return Backend.ok(null);
            case "/mobile/authentication/register_email":
                user.put("email", data.optString("email"));
                return Backend.ok(null);
            case "/mobile/authentication/register_cipa":
            case "/mobile/authentication/refresh_cipa": {
                String cipa = json.optString("cipa_token", data.optString("cipa_token"));
                JSONObject policy = backend.section("cipas").optJSONObject(cipa);
                if (policy == null)
                    return Backend.status(404);
                user.put("cipa", cipa);
                return Backend.ok(new JSONObject(policy.toString()));
            }
            case "/mobile/authentication/remove_cipa":
                user.remove("cipa");
                return Backend.ok(new JSONObject().put("cipa_company_name", "").put("cipa_supervisor_name", ""));
            case "/door/in/requests":
                return in(user, json);
            case "/door/out/requests":
                return out(user, json);
            case "/door/cached":
                return cached(json);
        }
        return Backend.status(404);
    }

    private Backend.Reply in(JSONObject user, JSONObject json) throws JSONException {
        String request = json.getString("request"), me = user.getString("phone");
        backend.store(request, json);
        switch (request) {
            case "contact": {
                // Only the numbers new or changed since the last send come: they join the book.
                JSONArray sent = json.getJSONArray("contacts");
                for (int i = 0; i < sent.length(); i++)
                    if (!user.getJSONArray("book").toString().contains("\"" + sent.getString(i) + "\""))
                        user.getJSONArray("book").put(sent.getString(i));
                break;
            }
            case "block_contact":
            case "unblock_contact":
            case "add_contact":
            case "remove_contact":
                if (!users.containsKey(json.getString("contact")))
                    return Backend.status(404);
                push(json.getString("contact"), "return_" + request, new JSONObject().put("contact", me).put("request", request));
                break;
            case "message": {
                JSONObject message = json.getJSONObject("message_data");
                if (!users.containsKey(message.getString("to")))
                    return Backend.status(404);
                // To the addressee, and as the ACK to the sender.
                push(message.getString("to"), "return_message", new JSONObject().put("message_data", message));
                push(me, "return_message", new JSONObject().put("message_data", message));
                break;
            }
            case "update_driving_data":
            case "update_profile_data": {
                JSONObject driving = json.getJSONObject("driving_data");
                user.put("driving", driving);
                for (JSONObject other : users.values())
                    if (other != user && other.getJSONArray("book").toString().contains("\"" + me + "\""))
                        push(other.getString("phone"), "return_driving_data", new JSONObject().put("contact", me).put("driving_data", driving));
                break;
            }
            case "ask_maxspeed": {
                JSONObject ask = json.getJSONObject("maxspeed_data");
                String cell = Math.round(ask.getDouble("lat") * 1000) + "," + Math.round(ask.getDouble("lon") * 1000);
                String said = ask.optString("report_error_speed").replaceAll("\\D", "");
                if (ask.optBoolean("report_error") && !said.isEmpty())
                    limits.put(cell, Integer.parseInt(said));
                if (limits.containsKey(cell))
                    push(me, "return_ask_maxspeed", new JSONObject().put("maxspeed_data", new JSONObject().put("maxspeed", limits.get(cell))
                            .put("bearing", ask.optDouble("bearing", 0)).put("incident_id", ask.optLong("incident_id")).put("postcode", Math.floorMod(cell.hashCode(), 99999999) + 1).put("type", 2)));
                break;
            }
            case "ask_discount_club":
                push(me, "return_ask_discount_club", new JSONObject().put("discount_data", voucher(json.getJSONObject("club_data"))));
                break;
        }
        return Backend.ok(null);
    }

    /** Grants a voucher while the mission runs and has vouchers left (limit_voucher_number, when limit_voucher). */
    private JSONObject voucher(JSONObject club) throws JSONException {
        long id = club.getLong("mission_id");
        JSONObject mission = mission(id);
        int granted = 0;
        for (JSONObject asked : backend.stored("voucher"))
            if (asked.getLong("mission_id") == id)
                granted++;
        boolean ok = mission != null && mission.getString("date_end").compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())) > 0
                && !(mission.optBoolean("limit_voucher") && granted >= mission.optInt("limit_voucher_number"));
        JSONObject result = new JSONObject().put("mission_id", id).put("success", ok).put("error_code", ok ? 0 : mission == null ? 1 : 2)
                .put("voucher_key", ok ? Long.toString(Math.abs(random.nextLong()), 36).toUpperCase() : JSONObject.NULL);
        if (ok)
            backend.store("voucher", new JSONObject(result.toString()));
        return result;
    }

    private JSONObject mission(long id) throws JSONException {
        JSONArray missions = backend.admin.optJSONArray("missions");
        for (int i = 0; missions != null && i < missions.length(); i++)
            if (missions.getJSONObject(i).getLong("mission_id") == id)
                return missions.getJSONObject(i);
        return null;
    }

    private Backend.Reply out(JSONObject user, JSONObject json) throws JSONException {
        String request = json.getString("request");
        if (request.equals("return_contact")) {
            JSONArray book = user.getJSONArray("book"), found = new JSONArray();
            for (int i = 0; i < book.length(); i++)
                if (users.containsKey(book.getString(i)))
                    found.put(book.getString(i));
            return found.length() == 0 ? Backend.status(404) : Backend.ok(new JSONObject().put("contacts", found).put("eof", false));
        }
        if (request.equals("return_ranking"))
            return ranking(user, json);
        Deque<JSONObject> box = outboxes.computeIfAbsent(user.getString("phone"), p -> new HashMap<>()).get(request);
        if (box == null || box.isEmpty())
            return Backend.status(404);
        JSONObject item = box.poll();
        if (request.equals("return_ask_discount_club"))
            return Backend.ok(item);
        return Backend.ok(new JSONObject(item.toString()).put("eof", !box.isEmpty()));
    }

    /** The users who allow the ranking, in the caller's cipa if any, by their last 30-day score, and the caller. */
    private Backend.Reply ranking(JSONObject me, JSONObject json) throws JSONException {
        String cipa = me.optString("cipa");
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject user : users.values())
            if (user.has("driving") && user.getJSONObject("driving").optBoolean("ranking_enabled") && cipa.equals(user.optString("cipa")))
                ranked.add(user);
        ranked.sort((a, b) -> Double.compare(b.optJSONObject("driving").optDouble("score_30", 0), a.optJSONObject("driving").optDouble("score_30", 0)));
        // The caller's own row is always in the reply: last, from his profile, while he has no ranked driving.
        if (!ranked.contains(me))
            ranked.add(me);
        int limit = json.optInt("limit", 3);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject driving = ranked.get(i).has("driving") ? ranked.get(i).getJSONObject("driving") : ranked.get(i).getJSONObject("profile");
            if (i < limit || ranked.get(i) == me)
                rows.put(new JSONObject().put("name", driving.optString("name", driving.optString("user_name"))).put("avatar_id", driving.optInt("avatar_id", 1))
                        .put("points", driving.optDouble("score_30", 0)).put("ranking", i + 1).put("my_position", ranked.get(i) == me));
        }
        String league = cipa.isEmpty() ? me.getJSONObject("profile").optString("country_code") : backend.section("cipas").getJSONObject(cipa).optString("cipa_company_name");
        return Backend.ok(new JSONObject().put("ranking_data", rows).put("league", league).put("offset", limit).put("eof", false));
    }

    private Backend.Reply cached(JSONObject json) throws JSONException {
        String request = json.getString("request");
        JSONArray missions = backend.admin.optJSONArray("missions"), partners = backend.admin.optJSONArray("partners"), out = new JSONArray();
        switch (request) {
            case "cached_get_club_list_country":
            case "cached_get_club_list_area": {
                JSONObject where = json.getJSONObject("club_data");
                for (int i = 0; missions != null && i < missions.length(); i++) {
                    JSONObject m = missions.getJSONObject(i);
                    if (m.getInt("country_code") == where.getInt("country_code") && (m.getInt("area_code") == 0 || m.getInt("area_code") == where.getInt("area_code")))
                        out.put(new JSONObject().put("mission_id", m.get("mission_id")).put("updated_at", m.get("updated_at")).put("category", m.get("category")));
                }
                return Backend.ok(new JSONObject().put("club_data", out));
            }
            case "cached_get_club_data":
                return Backend.ok(new JSONObject().put("club_data", pick(missions, "mission_id", json.getJSONObject("club_data").getJSONArray("ids"), null)));
            case "cached_get_partner_list":
                return Backend.ok(new JSONObject().put("partner_list", pick(partners, "partner_id", json.getJSONObject("partner_list").getJSONArray("ids"), "updated_at")));
            case "cached_get_partner_data": {
                JSONArray picked = pick(partners, "partner_id", json.getJSONObject("partner_list").getJSONArray("ids"), null);
                for (int i = 0; i < picked.length(); i++)
                    picked.getJSONObject(i).remove("logo");
                return Backend.ok(new JSONObject().put("partner_list", picked));
            }
        }
        return Backend.status(404);
    }

    /** Copies of the items whose key is in ids, whole or with only the key and field. */
    private static JSONArray pick(JSONArray items, String key, JSONArray ids, String field) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (ids.toString().matches(".*[\\[,]\"?" + item.getLong(key) + "\"?[,\\]].*"))
                out.put(field != null ? new JSONObject().put(key, item.get(key)).put(field, item.get(field))
                        : key.equals("partner_id") ? new JSONObject(item.toString()).put("logo_url", "http://api.example/logos/" + item.getLong(key))
                        : new JSONObject(item.toString()));
        }
        return out;
    }

    /** A partner's logo (its "logo" text in the operator's data), served over http with a length. */
    byte[] logo(String partnerId) throws JSONException {
        JSONArray partners = backend.admin.optJSONArray("partners");
        for (int i = 0; partners != null && i < partners.length(); i++)
            if (partners.getJSONObject(i).optString("partner_id").equals(partnerId) && partners.getJSONObject(i).has("logo"))
                return partners.getJSONObject(i).getString("logo").getBytes(StandardCharsets.UTF_8);
        return null;
    }
}
