/*
 * Lists upcoming payments and gives each one a switch that adds or removes a calendar reminder for
 * it. The adapter keeps one JSON map from each payment's time value, as a string, to the id of the
 * calendar event made for it. The constructor loads that map from shared preferences, and it is
 * written back after every add or remove. Binding reads the map to set each switch and label.
 * Turning a switch on asks for calendar permissions, lets the user pick a calendar, and inserts an
 * event with a reminder; turning it off deletes the event and its map entry.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.ComingPayment;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FechasAdapter  extends RecyclerView.Adapter<FechasAdapter.MyViewHolder> {
    /**
     * Raw list: onBindViewHolder casts each element to ComingPayment, so any other element type
     * fails at bind time.
     */
    private ArrayList mDataset;
    private Context context;
    /**
     * Keys are String.valueOf(getSrttotime()), values are calendar event ids. All rows share this
     * in-memory copy and read only it, so preference changes made elsewhere are seen only by a
     * newly built adapter.
     */
    private JSONObject dates = null;
    /**
     * When true, the ciclo column is shown with each payment's cycle text; when false, it is
     * removed from the layout.
     */
    private boolean cicloCol=false;
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Assigned from the adapter's context on every bind.
         */
        public Context context;
        TextView payment_concept;
        TextView payment_value;
        TextView payment_switch_label;
        Switch payment_switch;
        View holder_value;
        TextView ciclo;

        public MyViewHolder(View v) {
            super(v);
            payment_concept = v.findViewById(R.id.payment_concept);
            payment_value=v.findViewById(R.id.payment_value);
            payment_switch_label=v.findViewById(R.id.payment_switch_label);
            payment_switch=v.findViewById(R.id.payment_switch);
            holder_value=v.findViewById(R.id.view_holder);
            ciclo=v.findViewById(R.id.ciclo);
        }
    }
    public FechasAdapter(Context context, ArrayList myDataset, boolean cicloCol) {
        this.context=context;
        // getSavedDates reads this.context, so the context must be assigned first.
        dates=getSavedDates();
        mDataset = myDataset;
        this.cicloCol=cicloCol;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fechas_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final ComingPayment payment=(ComingPayment)mDataset.get(position);
        holder.payment_concept.setText(payment.getConcept());
        // The label and switch state both come from whether the map already holds an event for
        // this payment's time.
        holder.payment_switch_label.setText(dates.has(String.valueOf(payment.getSrttotime()))?"Recordatorio activo":"Recordatorio inactivo");
        holder.payment_switch.setChecked(dates.has(String.valueOf(payment.getSrttotime())));
        holder.payment_value.setText(payment.getDate());
        // Only active payments get a listener; inactive ones keep whatever checked state the map
        // gives but cannot be toggled.
        if(payment.isActive()){
            holder.payment_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching on creates an event only when none is recorded; every other change
                    // goes to the removal branch.
                    if(isChecked  && !dates.has(String.valueOf(payment.getSrttotime()))) {
                        addToCalendar(payment.getSrttotime(), payment.getConcept(), holder.payment_switch,holder.payment_switch_label);
                    } else {
                        // When the switch is reset to off after a cancelled or failed add, no
                        // entry exists, so getString throws JSONException, which is caught and
                        // logged, and nothing is deleted.
                        try {
                            String eventId=dates.getString(String.valueOf(payment.getSrttotime()));
                            removeDateToCalendar(eventId);
                            dates.remove(String.valueOf(payment.getSrttotime()));
                            // The map is persisted right after the entry is removed, so the saved
                            // copy matches the calendar.
                            updateSavedDates(dates);
                            holder.payment_switch_label.setText("Recordatorio inactivo");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{
            holder.payment_switch.setEnabled(false);
        }
        if(cicloCol){
            holder.ciclo.setVisibility(View.VISIBLE);
            holder.ciclo.setText(payment.getCiclocol());
        }else{
            holder.ciclo.setVisibility(View.GONE);
        }
        holder.context=this.context;
        // Even rows get the blue border style and odd rows keep the layout default. This is safe
        // without resetting odd rows, because getItemViewType gives every position its own view
        // type, so a holder styled for one row is never bound to another.
        if(position%2==0){
            holder.holder_value.setBackgroundResource(R.drawable.border_white_blue);
            holder.payment_concept.setBackgroundResource(R.drawable.border_white_blue);
            // Context.getColor(int) exists from API 23 (M); older devices get the same kind of
            // background from a fixed color literal.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.payment_value.setBackgroundColor(context.getColor(R.color.light_blue));
            }else{
                holder.payment_value.setBackgroundColor(Color.parseColor("#DCEAF7"));
            }
            holder.payment_switch.setBackgroundResource(R.drawable.border_white_blue);
            holder.ciclo.setBackgroundResource(R.drawable.border_white_blue);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns an empty map when the preference is missing or empty; otherwise it parses the stored
     * string through JsonBuilder.
     */
    private JSONObject getSavedDates(){
        JSONObject result=new JSONObject();
        SharedPreferences sharedPreferences=context.getSharedPreferences("CalbevanSP_81",Context.MODE_PRIVATE);
        String datesString=sharedPreferences.getString("comingDatePayments","");
        if(!datesString.equals("")) result=JsonBuilder.stringToJson(datesString);
        return result;
    }

    /**
     * A null snapshot is ignored. apply() writes in the background, so the in-memory dates object
     * stays the source of truth for this adapter.
     */
    private void updateSavedDates(JSONObject newSnapshot){
        if(newSnapshot!=null){
            SharedPreferences sharedPreferences=context.getSharedPreferences("CalbevanSP_81",Context.MODE_PRIVATE);
            String datesString=JsonBuilder.jsonToString(newSnapshot);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("comingDatePayments", datesString);
            editor.apply();
        }
    }

    /**
     * The lint check is suppressed because the calendar queries and inserts run only inside
     * onGranted.
     */
    @SuppressLint("MissingPermission")
    private void addToCalendar(final Integer time, final String concept, Switch payment_switch,TextView payment_label){
        final Switch payment_switch_ref=payment_switch;
        final TextView payment_label_ref=payment_label;
        String [] permissions=new String[]{
          Manifest.permission.READ_CALENDAR,
          Manifest.permission.WRITE_CALENDAR
        };
        // Asks for both calendar permissions, then runs onGranted or onDenied. The switch has
        // already turned on at this point, so every path that adds no event sets it back off.
        Permissions.check(context, permissions, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                String[] nameCalendar;
                int[] idcalendario;

                ContentResolver cr = context.getContentResolver();
                Cursor c = null;
                // Build.VERSION.SDK is the API level as a string. From FROYO on, the
                // com.android.calendar provider paths are used; older releases use the calendar
                // authority with its own column names.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
                    c = cr.query(Uri.parse("content://com.android.calendar/calendars"), new String[]{CalendarContract.Calendars._ID, "calendar_displayName"}, null, null, null);
                else
                    c = cr.query(Uri.parse("content://calendar/calendars"), new String[]{"_id", "displayname"}, null, null, null);

                // moveToFirst returns false when the device has no calendars, which leads to the
                // branch that turns the switch back off.
                if (c != null && c.moveToFirst()) {
                    nameCalendar = new String[c.getCount()];
                    idcalendario = new int[c.getCount()];
                    // The ids and names are copied into parallel arrays, so the index the user
                    // picks in the dialog is also the index into idcalendario.
                    for (int i = 0; i < nameCalendar.length; i++) {
                        idcalendario[i] = c.getInt(0);
                        nameCalendar[i] = c.getString(1);
                        c.moveToNext();
                    }

                    Calendar cal = Calendar.getInstance();
                    // time is in seconds; multiplying by 1000L makes the product a long before it
                    // can overflow an int. For example, 86400 becomes 86,400,000 ms, and the next
                    // line moves the start 10 hours later.
                    cal.setTimeInMillis(time * 1000L);
                    cal.add(Calendar.HOUR, 10);
                    final long startDate = cal.getTimeInMillis();
                    // 5*60*60*1000 is 18,000,000 ms, which still fits in an int, so each event
                    // lasts five hours.
                    final long endDate =(5*60*60*1000)+ cal.getTimeInMillis();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Selecciona un calendario");
                    // -1 leaves no calendar preselected; tapping a name inserts the event at once,
                    // without a confirm button.
                    builder.setSingleChoiceItems(nameCalendar, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues values = new ContentValues();
                            values.put(CalendarContract.Events.CALENDAR_ID, idcalendario[which]);
                            values.put(CalendarContract.Events.TITLE, concept);
                            values.put(CalendarContract.Events.DTSTART, startDate);
                            values.put(CalendarContract.Events.HAS_ALARM, 1);
                            values.put(CalendarContract.Events.DTEND, endDate);
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                            Uri uri = null;
                            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO){
                                uri = cr.insert(Uri.parse("content://com.android.calendar/events"), values);
                            }else{
                                uri = cr.insert(Uri.parse("content://calendar/events"), values);
                            }

                            if(uri != null){
                                // The provider returns the new event's URI, and its last segment
                                // is the event id that removeDateToCalendar later uses to delete
                                // it.
                                long eventID = Long.parseLong(uri.getLastPathSegment());
                                ContentValues reminders = new ContentValues();
                                reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                                // The reminder alerts 15 minutes before the event starts. The map
                                // entry is saved before the reminder row is inserted.
                                reminders.put(CalendarContract.Reminders.MINUTES, 15);
                                try {
                                    dates.put(String.valueOf(time),eventID);
                                    updateSavedDates(dates);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
                                    cr.insert(Uri.parse("content://com.android.calendar/reminders"), reminders);
                                else
                                    cr.insert(Uri.parse("content://calendar/reminders"), reminders);

                                Toast.makeText(context, "Insertado en el calendario", Toast.LENGTH_SHORT).show();
                                payment_label_ref.setText("Recordatorio activo");
                            }

                            // The dialog closes after any selection. When the insert returns no
                            // URI, nothing is saved and the label is left unchanged.
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without picking a calendar turns the switch
                            // off. That fires the row's listener with isChecked false, and it
                            // finds no entry to remove.
                            payment_switch_ref.setChecked(false);
                            payment_label_ref.setText("Recordatorio inactivo");
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // No calendar to put the reminder in: the switch goes back off.
                    payment_switch_ref.setChecked(false);
                    payment_label_ref.setText("Recordatorio inactivo");
                    Toast.makeText(context, "No hay calendarios en el dispositivo", Toast.LENGTH_SHORT).show();
                }

                // The cursor can be closed here even while the dialog is still showing, because
                // the names and ids were already copied into arrays.
                if (c != null) {
                    c.close();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                // Denial leaves no event, so the switch and label go back to inactive.
                payment_switch_ref.setChecked(false);
                payment_label_ref.setText("Recordatorio inactivo");
            }
        });
    }

    private void removeDateToCalendar(String id){
        // Builds the events URI for this id and deletes that row through the content resolver. The
        // id string is the event id stored by addToCalendar.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(id));
        context.getContentResolver().delete(uri, null, null);
        Toast.makeText(context,"Desactivado del calendario",Toast.LENGTH_SHORT).show();
    }

    /**
     * A distinct view type per position means RecyclerView never reuses a holder across different
     * rows, so listeners and background styling stay with the row that set them.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
