/*
 * Requests customers from the tasks service and copies the returned customers into the local
 * customer table. The constructor parses the JSON text, requires a customers key and stamps the
 * object with time_tag. send posts that object and, on HTTP 200, checks the reply with
 * JsonMessages.parseCustomers and upserts each entry by id through CustomerDao. The DAO is opened
 * before the request and closed on every exit path.
 */
package app.server.messages;

import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.CustomerDao;
import app.network.error.NetworkException;

public class CustomerSync {
    public Context context = null;
    public JSONObject json = null;
    public String getURL = "http://api.example/mobile/tasks/customer";

    /**
     * Throws JSONException when the text is not a JSON object or has no customers key.
     */
    public CustomerSync(Context ctx, String json, long time) throws JSONException {
    	context = ctx;
    	
        JSONObject object = new JSONObject(json);
        if(!object.has("customers")) {
        	throw new JSONException("Missing variables - " + json);
        }
        
        this.json = object;
        this.json.put("time_tag", time);
    }

    public int send() throws NetworkException {
        RequestSender request = new RequestSender(getURL);
        request.init(context);

        String newTask = " Json send: " + json.toString();
        
        int code = 0;
        int i = 0;
        String s;

        CustomerDao customer = new CustomerDao(context);
        customer.open();
        
        try {
        	code = request.send(json);
                        
            // With no response body the code is returned at once, and the finally block still
            // closes the DAO.
            if(request.response == null) {
            	return code;
            }
        	
            s = "Message received" + request.response.toString();  
            if (code == 200) {
            	JSONArray taskList = JsonMessages.parseCustomers(request.response);
            	JSONObject task = null;
            	
            	Cursor t = null;
            	for(i = 0; i < taskList.length(); i++) {
            		task = (JSONObject)taskList.get(i);            		
            		
            		long id = task.getLong("id");
            		String name = task.getString("name");
            		            		
            		String street = task.getString("street");
            		String number = task.getString("number");
            		String zipcode = task.getString("zipcode");
            		String obs = task.getString("observation");
            		String state = task.getString("state");
            		String city = task.getString("city");

            		// Each coordinate falls back to 0.0 when lat or lon is null or absent.
            		double lat = 0.0, lon = 0.0;
            		if(!task.isNull("lat"))
            			lat = task.getDouble("lat");
            		if(!task.isNull("lon"))
            			lon = task.getDouble("lon");
            		
            		String phone1 = task.getString("telephone1");
            		String phone2 = task.getString("telephone2");
            		
            		String update = task.getString("updated_at");
            		
            		// A row found for the id is updated, otherwise a new one is inserted;
            		// observation is passed only on insert. The cursor is closed after each entry.
            		t = customer.getCustomer(id);
            		try {
            			if(t.moveToFirst()) {
            				customer.updateCustomer(id, name, street, number, zipcode, state, city, lat, lon, phone1, phone2, update);
            			} else {
            				customer.insertCustomer(id, name, street, number, zipcode, obs, state, city, lat, lon, phone1, phone2, update);
            			}
            		} finally {
            			t.close();
            		}
            	}
            }
    	} catch (NetworkException e) {
    		e.printStackTrace();
            throw e;
    	} catch (JSONException e) {
    		e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
			
			return code;
		} finally {
			// Runs on every exit, including the early returns.
			customer.close();
			customer.database.close();
		}
            
        s = "Customer request send, code received: " + Integer.toString(code) + " / json send: " + json.toString();
        return code;
    }
}
