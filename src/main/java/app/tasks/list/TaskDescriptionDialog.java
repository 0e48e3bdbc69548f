/*
 * Builds a dialog that shows a task's description together with its customer's name, address and
 * telephone numbers, read by id from two stores. createDialog opens a CustomerDao and a
 * TaskDatabase, queries one task row and one customer row, and fills the dialog's text views from
 * them. Its finally block closes both cursors and both stores before returning. It returns null
 * when either row is missing or the query throws SQLException, so callers must check the result
 * before showing it.
 */
package app.tasks.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import com.prinovia.trekken.R;

import java.sql.SQLException;

import model.CustomerDao;
import model.TaskDatabase;

public class TaskDescriptionDialog{

    /**
     * The context opens the stores and resolves strings; the activity owns the dialog window and
     * supplies the font asset.
     */
    public Context context = null;
    public Activity activity = null;

    public TaskDescriptionDialog(Context tContext, Activity tActivity){
        this.context = tContext;
        this.activity = tActivity;
    }

    /**
     * Returns the dialog unshown; the caller decides when to show it.
     */
    public Dialog createDialog(long taskId, long customerId){
            Dialog dialog = null;

            CustomerDao customerDao = new CustomerDao(context);
            customerDao.open();

            TaskDatabase taskDatabase = new TaskDatabase(context);
            taskDatabase.open();

            Cursor cTaskRow = null;
            Cursor cCustomerRow = null;
            try{
                cTaskRow = taskDatabase.getTask(taskId);
                cCustomerRow = customerDao.getCustomer(customerId);

                //take a description of customer and a description of the task
                if(cTaskRow.moveToFirst() && cCustomerRow.moveToFirst()){

                    int descriptionIndex = cTaskRow.getColumnIndexOrThrow("description");
                    int nameIndex = cCustomerRow.getColumnIndexOrThrow("name");
                    int streetIndex = cCustomerRow.getColumnIndexOrThrow("street");
                    int numberIndex = cCustomerRow.getColumnIndexOrThrow("number");
                    int telephone1Index = cCustomerRow.getColumnIndexOrThrow("telephone1");
                    int telephone2Index = cCustomerRow.getColumnIndexOrThrow("telephone2");

                    String taskDescription = cTaskRow.getString(descriptionIndex);
                    String customerName = cCustomerRow.getString(nameIndex);
                    String customerStreet = cCustomerRow.getString(streetIndex);
                    String customerNumber = cCustomerRow.getString(numberIndex);
                    String customerTelephone1 = cCustomerRow.getString(telephone1Index);
                    String customerTelephone2 = cCustomerRow.getString(telephone2Index);

                    // Street S, number N and telephones T1 and T2 give "S, N, T2 T1", with the
                    // second telephone first.
                    String customerAddress = customerStreet+", "+customerNumber+", "+customerTelephone2+" " +customerTelephone1;


                    //dialog showing the customer and the task description
                    dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
                    // Must come before setContentView, since window features cannot be requested
                    // once content is set.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_tasks_description);

                    //setting font
                    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Montserrat_Regular.ttf");
                    TextView tvPlaceTitle = (TextView) dialog.findViewById(R.id.tasks_dialog_description_place_title);
                    tvPlaceTitle.setTypeface(typeface);
                    tvPlaceTitle.setText(customerName);

                    TextView tvPlaceDescription = (TextView) dialog.findViewById(R.id.tasks_dialog_description_place_description);
                    tvPlaceDescription.setTypeface(typeface);
                    tvPlaceDescription.setText(customerAddress);

                    TextView tvTextDescription = (TextView) dialog.findViewById(R.id.tasks_place_text_description);
                    tvTextDescription.setTypeface(typeface);


                    // An empty description is replaced by a fallback string resource, so the text
                    // area is not left blank.
                    if(taskDescription.length()>0){
                        tvTextDescription.setText(taskDescription);
                    }else{
                        tvTextDescription.setText(context.getString(R.string.tasks_notification_description_empty));
                    }
                }
            }catch (SQLException e){
                e.printStackTrace();
                // Discards any partly built dialog, so a failed query returns null.
                dialog = null;
            }finally {
                // Either query may throw before its cursor is assigned, hence the null checks.
                if(cTaskRow != null){
                    cTaskRow.close();
                }
                if(cCustomerRow != null){
                    cCustomerRow.close();
                }
                customerDao.close();
                taskDatabase.close();
                // The helper and its underlying database are both closed, along with the customer
                // store.
                taskDatabase.database.close();
            }

            return dialog;
    }
}
