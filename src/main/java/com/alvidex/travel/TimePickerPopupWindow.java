/*
 * Wraps a cyclic wheel time picker in a popup and reports the chosen time on confirm.
 * wheelTimeView builds the content view, and callers pass it to the constructor, which looks up
 * wheel_time, txt_cancel and txt_confirm in it. The constructor seeds the wheel and keeps hour and
 * minute in step with every scroll. setConfirmListener wires the confirm button to hand those two
 * values to the caller and close the popup.
 */
package com.alvidex.travel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.aigestudio.wheelpicker.widgets.WheelTimePicker;

public class TimePickerPopupWindow extends PopupWindow {

  private WheelTimePicker pickerTime;


  private View popupView;

  /**
   * These hold the wheel's latest selection: they are seeded in the constructor, overwritten on
   * each scroll and read on confirm.
   */
  private int hour;
  private int minute;


  public static View wheelTimeView(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.view_wheel_popup_time, null);
    WheelTimePicker picker = view.findViewById(R.id.wheel_time);
    picker.setCyclic(true); // enable cyclic effect

    // additional functions
    picker.setAtmospheric(true);
    picker.setIndicator(true);
    picker.setIndicatorColor(context.getResources().getColor(R.color.default_blue));
    return view;
  }

  /**
   * Passing -1 for hour or minute leaves the wheel at its default. If the user then confirms
   * without scrolling, the listener gets the value the wheel shows for that field.
   */
  public TimePickerPopupWindow(View wheelTimeView, int hour, int minute) {
    super(wheelTimeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    this.hour = hour;
    this.minute = minute;
    this.popupView = wheelTimeView;

    pickerTime = popupView.findViewById(R.id.wheel_time);
    if (hour != -1) {
      pickerTime.setSelectedHour(hour);
    }
    if (minute != -1) {
      pickerTime.setSelectedMinute(minute);
    }
    // This runs after seeding, so a -1 argument is replaced by whatever the wheel currently shows.
    if (hour == -1) {
      this.hour = pickerTime.getCurrentHour();
    }
    if (minute == -1) {
      this.minute = pickerTime.getCurrentMinute();
    }
    //设置弹出窗口的背景
    setBackgroundDrawable(ContextCompat.getDrawable(wheelTimeView.getContext(), R.drawable.ic_pop_bg));

    popupView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    pickerTime.setOnTimeSelectedListener(new WheelTimePicker.OnTimeSelectedListener() {
      @Override
      public void onTimeSelected(WheelTimePicker picker, int h, int m) {
        TimePickerPopupWindow.this.hour = h;
        TimePickerPopupWindow.this.minute = m;
      }
    });

  }

  public interface OnConfirmListener {
    void onConfirmListener(int hour, int minute);
  }

  /**
   * Until this is called, the confirm button does nothing. A later call replaces the earlier
   * listener. hour and minute are read at click time, so they reflect the last scroll.
   */
  public void setConfirmListener(final OnConfirmListener onConfirmListener) {
    popupView.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onConfirmListener.onConfirmListener(hour, minute);
        dismiss();
      }
    });
  }
}
