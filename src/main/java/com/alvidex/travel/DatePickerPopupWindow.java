/*
 * Shows a wheel date picker in a full-width popup with cancel and confirm actions. wheelDateView
 * inflates the content and presets the wheel; the constructor tracks the wheel's latest selection
 * in date and wires cancel to dismiss; setConfirmListener makes confirm pass that date to the
 * caller and then dismiss.
 */
package com.alvidex.travel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;

import java.util.Date;

import org.joda.time.DateTime;

public class DatePickerPopupWindow extends PopupWindow {

    /**
     * Starts as the date given to the constructor and is replaced on each wheel selection; confirm
     * reports whatever it holds.
     */
    private DateTime date;

    private WheelDatePicker pickerDate;


    private View popupView;

    public static View wheelDateView(Context context, DateTime date) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_popup_date, null);
        // 时间选择器
        WheelDatePicker pickerDate = view.findViewById(R.id.wheel_date);
        pickerDate.setSelectedYear(date.getYear());
        // Joda months run 1 to 12 and are passed to the picker as is.
        pickerDate.setSelectedMonth(date.getMonthOfYear());
        pickerDate.setSelectedDay(date.getDayOfMonth());
        pickerDate.setCyclic(true);
        pickerDate.setAtmospheric(true);
        pickerDate.setIndicator(true);
        pickerDate.setIndicatorColor(context.getResources().getColor(R.color.default_blue));
        return view;
    }

    public DatePickerPopupWindow(View contentView, DateTime date) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.date = date;
        this.popupView = contentView;
        this.pickerDate = popupView.findViewById(R.id.wheel_date);
        setBackgroundDrawable(ContextCompat.getDrawable(contentView.getContext(),R.drawable.ic_pop_bg));
        popupView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        pickerDate.setOnDateSelectedListener(new WheelDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(WheelDatePicker picker, Date selectedDate) {
                // Wraps the wheel's java.util.Date so confirm can hand a Joda DateTime to the
                // caller.
                DatePickerPopupWindow.this.date = new DateTime(selectedDate);
            }
        });
    }

    public void setConfirmListener(final OnConfirmListener onConfirmListener) {
        // A View holds one click listener, so a later call replaces the earlier confirm handler.
        popupView.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmListener.onConfirmListener(date);
                dismiss();
            }
        });
    }

    public interface OnConfirmListener {
        void onConfirmListener(DateTime date);
    }
}
