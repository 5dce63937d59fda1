/*
 * Collects a name and a date range for a new travel plan, asks the server whether the range is
 * free, and on success hands the plan to ChooseCreatePlanActivity. The plan arrives as the "plan"
 * extra with its city set, which feeds the title and the default name. Each date changes only
 * through the confirm button of its own picker popup, and buildTravelPlan copies the screen's
 * values into the plan when the create button is pressed; a start after the end is rejected before
 * any request is sent.
 */
package com.alvidex.travel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfoProvider;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 创建计划活动
 *
 */
public class CreatePlanActivity extends AppCompatActivity {

    private static final String TAG = CreatePlanActivity.class.getSimpleName();

    private Context context;

    private EditText travelNameView;

    private DateTime startTime;

    private DateTime endTime;

    private TextView startDateTextView;

    private TextView endDateTextView;

    private DatePickerPopupWindow startDatePopupWindow;
    private DatePickerPopupWindow endDatePopupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_plan);
        context = this;
        // Opening the screen at any time on the 10th defaults the range to midnight on the 10th
        // through midnight on the 11th.
        startTime = DateTime.now().withTimeAtStartOfDay();
        endTime = startTime.plusDays(1);

        TravelPlan plan = (TravelPlan) getIntent().getSerializableExtra("plan");

        String title = String.format("前往%s的旅行", plan.getCity());
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(title);

        travelNameView = findViewById(R.id.travel_name);
        travelNameView.setText(title);

        // 开始时间区域
        View beginDate = findViewById(R.id.begin_date);
        startDateTextView = findViewById(R.id.begin_date_content);
        // Inflated once and shared by every popup built on click, so the wheel keeps whatever it
        // last showed between openings.
        View popupView = DatePickerPopupWindow.wheelDateView(context, startTime);

        beginDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new window per click, seeded with the current startTime, so confirming without
                // scrolling leaves the start unchanged.
                startDatePopupWindow = new DatePickerPopupWindow(popupView, startTime);
                startDatePopupWindow.setConfirmListener(new DatePickerPopupWindow.OnConfirmListener() {
                    @Override
                    public void onConfirmListener(DateTime date) {
                        // Only confirm reaches here; cancelling leaves startTime and its label as
                        // they were.
                        startTime = date;
                        startDateTextView.setText(formatDateDesc(startTime));
                    }
                });
                int[] location = new int[2];
                //获取在整个屏幕内的绝对坐标
                beginDate.getLocationOnScreen(location);
                // Screen coordinates with NO_GRAVITY place the popup's top-left corner just under
                // the row's left edge.
                startDatePopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + beginDate.getHeight());
            }
        });

        // 结束时间区域
        View endDate = findViewById(R.id.end_date);
        endDateTextView = findViewById(R.id.end_date_content);
        View endDatePopupView = DatePickerPopupWindow.wheelDateView(context, endTime);

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the start picker, seeded with endTime and using its own inflated
                // view.
                endDatePopupWindow = new DatePickerPopupWindow(endDatePopupView, endTime);
                endDatePopupWindow.setConfirmListener(new DatePickerPopupWindow.OnConfirmListener() {
                    @Override
                    public void onConfirmListener(DateTime date) {
                        endTime = date;
                        endDateTextView.setText(formatDateDesc(endTime));
                    }
                });
                int[] location = new int[2];
                //获取在整个屏幕内的绝对坐标
                endDate.getLocationOnScreen(location);
                endDatePopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + endDate.getHeight());
            }
        });

        View createPlanButton = findViewById(R.id.btn_create_plan);
        createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final TravelPlan plan = buildTravelPlan();


                // Only a start strictly after the end fails, so a plan that starts and ends on the
                // same day passes.
                if(plan.getStartDate().compareTo(plan.getEndDate()) > 0) {
                    Toast.makeText(view.getContext(), "开始时间不能大于结束时间", Toast.LENGTH_LONG).show();
                    return;
                }

                TravelPlanService travelPlanService = RetrofitUtil.get().create(TravelPlanService.class);
                Call<ResponseWrapper<Boolean>> call = travelPlanService.checkPlan(plan);

                call.enqueue(new Callback<ResponseWrapper<Boolean>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseWrapper<Boolean>> call, @NonNull Response<ResponseWrapper<Boolean>> response) {
                        ResponseWrapper<Boolean> responseWrapper = response.body();

                        // Continuing needs a body, a success flag and data true; anything else,
                        // including data false, shows the existing-plan message.
                        if(responseWrapper != null && responseWrapper.isSuccess() && responseWrapper.getData()) {
                            Intent intent = new Intent(context, ChooseCreatePlanActivity.class);
                            intent.putExtra("plan", plan);
                            startActivity(intent);
                            // Finishing removes this form from the back stack once the plan moves
                            // on.
                            finish();
                        }else {
                            Log.e(TAG, new Gson().toJson(responseWrapper));
                            Toast.makeText(CreatePlanActivity.this, "您选择的时间段内已经存在计划", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseWrapper<Boolean>> call, @NonNull Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(CreatePlanActivity.this, "校验失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private TravelPlan buildTravelPlan() {
        // Re-reads the extra on each press and overwrites user id, name and both dates, keeping
        // the other fields the caller set, such as the city.
        TravelPlan plan = (TravelPlan) getIntent().getSerializableExtra("plan");
        plan.setUserId(UserInfoProvider.instance(getBaseContext()).getUserId());
        String travelName = travelNameView.getText().toString();
        plan.setName(travelName);
        plan.setStartDate(startTime.toDate());
        plan.setEndDate(endTime.toDate());
        return plan;
    }

    /**
     * 格式化日期描述
     *
     * @param date 日期
     * @return 日期描述
     */
    private String formatDateDesc(DateTime date) {

        // Counts whole calendar days from today, ignoring time of day; today the 10th and a date
        // on the 12th gives 2.
        int days = Days.daysBetween(new DateTime().toLocalDate(), date.toLocalDate()).getDays();

        String dateDesc = "";
        if (days == 0) {
            dateDesc = "今天";
        } else if (days == 1) {
            dateDesc = "明天";
        } else if(days == 2) {
            dateDesc = "后天";
        } else if(days == -1) {
            dateDesc = "昨天";
        } else {
            // Any other offset, such as three days ahead or two back, shows the weekday name
            // indexed by Joda's day of week (1 for Monday to 7 for Sunday), then year, month and
            // day.
            dateDesc += Constants.WEEK_DAY[date.getDayOfWeek()];
            dateDesc += date.getYear() + "年";
            dateDesc += date.getMonthOfYear() + "月";
            dateDesc += date.getDayOfMonth() + "日";
        }
        return dateDesc;
    }

}
