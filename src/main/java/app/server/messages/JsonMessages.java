package app.server.messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will be responsible to provide specific JSON message builders
 *
 */
public class JsonMessages {
	/**
     * This method will build the register JSON objects
     * 
     * 	{ "data" : "register_code" : "prrr", "phone_number" : "44..", "phone_serial" : "144", "gcm_reg_id" : "uqwuq.." } }
	 * 
	 * @param code - The register code
	 * @param phone - The phone number
	 * @param serial - The phone serial number
	 * @param regid - The GCM registration ID
	 * @return {@link JSONObject}
	 * @throws JSONException 
	 */
	public static JSONObject buildRegister(String code, String phone, String serial, String regid) throws JSONException {
		JSONObject objData = new JSONObject();
		
		objData.put("register_code", code);
		objData.put("phone_number", phone);
		objData.put("phone_serial", serial);
		objData.put("gcm_reg_id", regid);
		
		JSONObject objPaylod = new JSONObject();
		objPaylod.put("data", objData);
		
		return objPaylod;
	}
	/**
     * This method will build the token JSON objects
     * 
	 * 
	 * @param token - Received token
	 * @return {@link JSONObject}
	 * @throws JSONException 
	 */
	public static JSONObject buildToken(String token) throws JSONException {
		JSONObject objData = new JSONObject();
		
		objData.put("token", token);
		
		return objData;
	}
	/**
	 * This method will set the token on JSON message payload
	 * 
	 * @param json - Message payload
	 * @param token - Token to be set
	 * @throws JSONException 
	 */
	public static void setToken(JSONObject json, String token) throws JSONException {
		json.put("token", token);
	}

	/**
	 * This method will return all customers from received object 
	 * 
	 * {"customers" : [{"id":1,"name":"...","street":"...","number":"...",
	 * "zipcode":"...","observation":"...","updated_at":...,
	 * "state":...,"city":...,"lat":0.0,"lon":0.0,"telephone1":"...","telephone2":"..."}, {...} ] }
	 * 
	 * @param json - {@link JSONObject}
	 * @return {@link JSONArray} with the list of customers
	 * @throws JSONException 
	 */
	public static JSONArray parseCustomers(JSONObject json) throws JSONException {
		JSONArray customers = json.getJSONArray("customers");
		JSONObject object = null;
		
		for(int i = 0; i < customers.length(); i++) {
			object = (JSONObject)customers.get(i);

			if(!object.has("id") || !object.has("updated_at"))
        		throw new JSONException("Missing variables");
		}
		
		return customers;
	}
	
	/**
     * This method will build the trip message JSON objects
     * 
	 * @return {@link JSONObject}
	 * @throws JSONException 
	 */
	public static JSONObject buildTripMessage( 
			String type,
			long time,
			JSONArray locations,
			String id,
			String name,
			String car,
			String update_rate,
			double lat,
			double lon,
			float speed_start,
			float speed_end,
			float pa,
			float accuracy,
			double roll,
			double pitch,
			double yaw,
			int classification,
			String summary) throws JSONException {
		JSONObject objData = new JSONObject();
		
		objData.put("type", type);
		objData.put("time", time);
		objData.put("data", locations);
		objData.put("driver_id",id);
		objData.put("driver_name",name);
		objData.put("car_plate", car);
		objData.put("update_rate",update_rate);
		objData.put("location_lat", lat);
		objData.put("location_lon", lon);
		objData.put("location_speed_start", speed_start);
		objData.put("location_speed_end", speed_end);
		objData.put("location_peak_acceleration", pa);
		objData.put("location_accuracy", accuracy);
		objData.put("roll", roll);
		objData.put("pitch", pitch);
		objData.put("yaw", yaw);
		objData.put("classification", classification);
		objData.put("summary", summary);
		
		JSONObject objPaylod = new JSONObject();
		objPaylod.put("data", objData);

		return objPaylod;
	}
	
	/**
     * This method will set the visit data on the message payload
     * 
	 * @param objPayload - Message payload
	 * @return {@link JSONObject}
	 * @throws JSONException 
	 */
	public static JSONObject addVisitData(
			JSONObject objPayload,
			long id,
			int status,
			String obs,
			String visit,
			String closed,
			double lat,
			double lon) throws JSONException {
		JSONObject objData = new JSONObject();
		
		objData.put("id", id);
		objData.put("status", status);
		objData.put("lat_visit", lat);
		objData.put("lon_visit", lon);
		objData.put("visited_at", visit);
		objData.put("closed_at", closed);
		objData.put("observation", obs);
		
		objPayload.put("data", objData);

		return objPayload;
	}
	
	/**
	 * This method will return locations data from received object 
	 * 
	 * { "data" : {"type":"dtl", ... }
	 * 
	 * @param json - {@link JSONObject}
	 * @return {@link JSONObject} with the location data
	 * @throws JSONException 
	 */
	public static JSONObject parseLocationData(JSONObject json) throws JSONException {
		JSONObject object = (JSONObject)json.get("data");
		
		if(!object.has("car_plate") || !object.has("data") || !object.has("driver_id"))
    		throw new JSONException("Missing variables");
		
		if(!object.has("location_accuracy") || !object.has("location_lat"))
    		throw new JSONException("Missing variables");
		
		if(!object.has("location_lon") || !object.has("location_speed_start") || !object.has("location_speed_end"))
    		throw new JSONException("Missing variables");
		
		if(!object.has("location_peak_acceleration") || !object.has("time"))
    		throw new JSONException("Missing variables");
		
		if(!object.has("type") || !object.has("update_rate"))
    		throw new JSONException("Missing variables");

		if(!object.has("roll") || !object.has("yaw"))
    		throw new JSONException("Missing variables");

		if(!object.has("pitch") || !object.has("classification"))
    		throw new JSONException("Missing variables");
		
		if(!object.has("summary"))
    		throw new JSONException("Missing variables");
		
		return object;
	}
	
	
	/**
	 * This method will return a JSONObject with message information 
	 * 
	 * { "data" : {"name":"...", "message":"...", ... }
	 * 
	 * @param json - {@link JSONObject}
	 * @return {@link JSONObject} with the message data
	 * @throws JSONException 
	 */
	public static JSONObject parseMessage(JSONObject json) throws JSONException {
		JSONObject object = (JSONObject)json.get("data");
		
		if(!object.has("message") || !object.has("name"))
    		throw new JSONException("Missing variables");

		return object;
	}
	
	/**
	 * This method will return all agenda tasks from received object 
	 * 
	 * { "data" :
	 * 	{"tasks": [{"id":1,"customer_id":2051,"lat_visit":0.0,"lon_visit":0.0,"agenda_at":1330380000,
	 * "visited_at":null,"closed_at":null,"observation":"","description":"Checkin\/Checkout",
	 * "update":1330380060,"status":0,"upload_ack":true,"sms_alert":true,
	 * "work_todo":"{"customer_id":"2051","agenda_at":"2012-02-27 16:00"}"} ,{...} ] }
	 * 
	 * @param json - {@link JSONObject}
	 * @return {@link JSONArray} with the list of tasks
	 * @throws JSONException 
	 */
	public static JSONArray parseTasks(JSONObject json) throws JSONException {
		JSONArray tasks = json.getJSONArray("tasks");
		JSONObject object = null;
		
		for(int i = 0; i < tasks.length(); i++) {
			object = (JSONObject)tasks.get(i);
			
			if(!object.has("agenda_at") || !object.has("customer_id")
					|| !object.has("id"))
        		throw new JSONException("Missing variables");

			if(!object.has("lat_visit") || !object.has("lon_visit") || !object.has("description"))
        		throw new JSONException("Missing variables");

			if(!object.has("observation") || !object.has("status"))
        		throw new JSONException("Missing variables");

			if(!object.has("upload_ack") || !object.has("validate_position"))
        		throw new JSONException("Missing variables");

			if(!object.has("sms_alert") || !object.has("work_todo"))
				throw new JSONException("Missing variables");
		}
        
		return tasks;
	}
	
	/**
	 * Extract work_todo 
	 *
	 */
	public static final String getWorkTodo(JSONObject json) throws JSONException {
		return json.getString("work_todo");
	}

	/**
	 * Extract sms alert 
	 *
	 */
	public static final boolean getSmsAlert(JSONObject json) throws JSONException {
		return json.getBoolean("sms_alert");
	}
	
	/**
	 * Extract Validate Position of task
	 *
	 */
	public static final boolean getValidatePosition(JSONObject json) throws JSONException {
		return json.getBoolean("validate_position");
	}
	
	/**
	 * Extract upload ack 
	 *
	 */
	public static final boolean getUploadAck(JSONObject json) throws JSONException {
		return json.getBoolean("upload_ack");
	}
	
	/**
	 * Extract Status of task
	 *
	 */
	public static final int getStatus(JSONObject json) throws JSONException {
		return json.getInt("status");
	}
	
	/**
	 * Extract CustomerId
	 *
	 */
	public static final long getCustomerId(JSONObject json) throws JSONException {
		return json.getLong("customer_id");
	}
	
	/**
	 * Extract Id of task
	 *
	 */
	public static final long getId(JSONObject json) throws JSONException {
		return json.getLong("id");
	}
	
	/**
	 * Extract visited date of task
	 *
	 */
	public static final String getVisitedAt(JSONObject json) throws JSONException {
		return json.getString("visited_at");
	}
	
	/**
	 * Extract agenda date of task
	 *
	 */
	public static final String getAgendaAt(JSONObject json) throws JSONException {
		return json.getString("agenda_at");
	}
	
	/**
	 * Extract description of task
	 *
	 */
	public static final String getDescription(JSONObject json) throws JSONException {
		return json.getString("description");
	}
	
	/**
	 * Extract observation of task
	 *
	 */
	public static final String getObservation(JSONObject json) throws JSONException {
		return json.getString("observation");
	}
	
	/**
	 * Extract record id of task
	 *
	 */
	public static final long getRecordId(JSONObject json) throws JSONException {
		return json.getLong("id");
	}
	
	/**
	 * Extract updated date of task
	 *
	 */
	public static final String getUpdatedAt(JSONObject json) throws JSONException {
		return json.getString("updated_at");
	}
	
	/**
	 * Extract finished flag of task
	 *
	 */
	public static boolean getFinished(JSONObject json) throws JSONException {
		return json.getBoolean("finished");
	}
	
	/**
	 * Get upload data type 
	 *
	 */
	public static String getUploadDataType(JSONObject json) throws JSONException {
		return json.getString("upload_data_type");
	}
}
