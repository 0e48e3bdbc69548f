/*
 * Binds club partner entries to list rows that show each partner's logo and a checkbox, and writes
 * checkbox changes straight to the partner table. Each getView call inflates a new row and loads
 * the logo file from the app's internal files directory. It then attaches a listener that updates
 * both the database and the ClubPartner object.
 */
package app.club.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import app.club.db.PartnerDao;

import com.prinovia.trekken.R;

import java.io.File;
import java.sql.SQLException;

/**
 * Adaptador dos parceiros do clube para visualizacao em listas
 */
public class ClubPartnerAdapter extends ArrayAdapter<ClubPartner> {
    public Context context;

    public ClubPartnerAdapter(Context context,Activity activity) {
        super(context, R.layout.row_club_partners);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ClubPartner partner = getItem(position);

        convertView = inflater.inflate(R.layout.row_club_partners, parent, false);

        ImageView logoImage = convertView.findViewById(R.id.club_partner_pic);

        String imagePath = partner.logoFileName;
        // logoFileName is resolved against the internal files directory; when no such file exists
        // the image view keeps its layout default.
        File fileImg = new File(context.getFilesDir(), imagePath);

        if (fileImg.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
            logoImage.setImageBitmap(bitmap);
        }

        CheckBox checkBox = convertView.findViewById(R.id.club_partner_checkbox);

        // The saved state is applied before the listener is attached, so binding a row does not
        // trigger a database write.
        if(partner.checked)
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A new DAO is opened for each change and closed in the finally block, whether or
                // not the write succeeds.
                PartnerDao partnerDao = new PartnerDao(context);
                partnerDao.database = partnerDao.getWritableDatabase();

                try {
                    partnerDao.setPartnerShown(partner.id, isChecked);
                    // The model changes only after setPartnerShown returns, so a SQLException
                    // leaves partner.checked as it was.
                    partner.checked = isChecked;
                    if(!isChecked)
                        Toast.makeText(context, context.getString(R.string.club_partner_removed_message_toast) + " " + partner.name, Toast.LENGTH_SHORT).show();

                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    partnerDao.database.close();
                    partnerDao.close();
                }
            }
        });

        return convertView;
    }
}
