package com.apps.ips.teachernotes3;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class LogDatePickerFragment extends DialogFragment {                                 //this class provides a DatePickerDialog and reports the chosen date to a callback.

    /**
     * These fields are static and shared by all instances. The latest newInstance call decides the
     * callback, context and date.
     */
    static LogUI.LogDateCallback callback;
    static Context context;

    static int selectedYear;
    static int selectedMonth;
    static int selectedDay;

    public static LogDatePickerFragment newInstance(Context conA, LogUI.LogDateCallback dateCallback, Calendar dPFCal) {

        LogDatePickerFragment frag = new LogDatePickerFragment();                           //create a fragment
        context = conA;                                                                             //capture context
        callback = dateCallback;
        selectedYear = dPFCal.get(Calendar.YEAR);
        selectedMonth = dPFCal.get(Calendar.MONTH);
        selectedDay = dPFCal.get(Calendar.DAY_OF_MONTH);
        Bundle args = new Bundle();                                                                 //store any arguments for the fragment

        args.putString("title", "Set Date");

        frag.setArguments(args);                                                                    //put the arguments in the fragment

        return frag;
    }//end newInstance()



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation or a restore the system recreates this fragment, but the screen
        // that asked for the date (and the static context and callback) is gone: close it.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments bundle is not used. The start date comes from the static fields, and the
        // month is zero-based.
        DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, selectedYear, selectedMonth, selectedDay);
        dialog.getDatePicker().setCalendarViewShown(true);
        dialog.getDatePicker().setSpinnersShown(false);
        // setFirstDayOfWeek needs API 21 or higher.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        }
        return dialog;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            // The month passed on is zero-based, and callback must not be null.
            callback.onDateSelected(year, month, day);

        }//end onDateSet()


    };//end OnDateSetListener()

}//end LogDatePickerFragment
