package com.apps.ips.teachernotes3;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class OverallDatePickerFragment extends DialogFragment {                                 //this class provides a DatePickerDialog and reports the chosen date to a callback.

    /**
     * These fields are static, so all instances share them. Each newInstance call replaces the
     * callback, context and date of any earlier dialog.
     */
    static LogOverallUI.OverallDateCallback callback;
    static Context context;

    static int selectedYear;
    static int selectedMonth;
    static int selectedDay;

    public static OverallDatePickerFragment newInstance(Context conA, LogOverallUI.OverallDateCallback dateCallback, Calendar dPFCal) {

        OverallDatePickerFragment frag = new OverallDatePickerFragment();                           //create a fragment
        context = conA;                                                                             //capture context
        callback = dateCallback;
        selectedYear = dPFCal.get(Calendar.YEAR);                                                             //set date variables to the given calendar's date.
        // The month is zero-based, as Calendar gives it, and DatePickerDialog expects the same.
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

        // The dialog is built from the static fields, not from the arguments bundle. The "title"
        // argument is never read here.
        DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, selectedYear, selectedMonth, selectedDay);
        dialog.getDatePicker().setCalendarViewShown(true);
        dialog.getDatePicker().setSpinnersShown(false);
        // setFirstDayOfWeek only exists from API 21 onward, so the check is greater than 20.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        }
        return dialog;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            // Storing the chosen date here means a new dialog that is not given a fresh date opens
            // on this one.
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            // callback must have been set by newInstance, or this call throws. The month is still
            // zero-based.
            callback.onDateSet(year, month, day);

        }//end onDateSet()


    };//end OnDateSetListener()

}//end OverallDatePickerFragment
