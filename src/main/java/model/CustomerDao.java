package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;

/**
 * The customers (delivery places) of Tasks.db, filled by CustomerSync from the server. It is its own
 * open helper on the same file as TaskDatabase, so call open before any other method, or it throws
 * SQLException. Cursors returned here are the caller's to close.
 */
public class CustomerDao extends TaskDatabase {

    public CustomerDao(Context context) {
        super(context);
    }

    /**
     * Customer by its server id; customer_id is UNIQUE, so the cursor holds at most one row.
     */
    public Cursor getCustomer(long customerId) throws SQLException {
        checkOpen();
        String[] selArgs = { String.valueOf(customerId) };
        return database.query("customers", null, "customer_id= ?", selArgs, null, null, null);
    }

    /**
     * Returns false when the insert fails, for example when customer_id already exists (UNIQUE).
     * observation is written only here, never by updateCustomer.
     */
    public boolean insertCustomer(long customerId, String name, String street, String number,
                                  String zipcode, String observation, String state, String city,
                                  double lat, double lon, String telephone1, String telephone2,
                                  String updatedAt) throws SQLException {
        checkOpen();
        ContentValues values = new ContentValues();
        values.put("customer_id", customerId);
        values.put("name", name);
        values.put("street", street);
        values.put("number", number);
        values.put("zipcode", zipcode);
        values.put("observation", observation);
        values.put("state", state);
        values.put("city", city);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("telephone1", telephone1);
        values.put("telephone2", telephone2);
        values.put("updated_at", updatedAt);
        return database.insert("customers", null, values) > -1;
    }

    /**
     * Matches on customer_id and returns the number of rows changed, 0 if the customer is unknown.
     */
    public int updateCustomer(long customerId, String name, String street, String number,
                              String zipcode, String state, String city, double lat, double lon,
                              String telephone1, String telephone2, String updatedAt) throws SQLException {
        checkOpen();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("street", street);
        values.put("number", number);
        values.put("zipcode", zipcode);
        values.put("state", state);
        values.put("city", city);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("telephone1", telephone1);
        values.put("telephone2", telephone2);
        values.put("updated_at", updatedAt);
        String[] selArgs = { String.valueOf(customerId) };
        return database.update("customers", values, "customer_id= ?", selArgs);
    }
}
