/*
 * Lets the user pick one of two ways to create the TravelPlan that arrives in the "plan" extra.
 * One way hands the plan, with an empty daily list, to ChooseSpotActivity, starting at the plan's
 * first day. The other sends the plan to the server as it is. On success it posts CreatePlanEvent
 * with the plan the server returned and closes. Both ways finish this screen once they move on; on
 * failure the screen stays open.
 */
package com.alvidex.travel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 选择创建旅行计划的方式：逐天挑选景点，或先创建一个空的计划
 */
public class ChooseCreatePlanActivity extends AppCompatActivity {

    private static final String TAG = ChooseCreatePlanActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_create_plan);
        // The starting intent must carry a TravelPlan under "plan", because its name is read
        // straight away.
        final TravelPlan plan = (TravelPlan) getIntent().getSerializableExtra("plan");
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(plan.getName());

        findViewById(R.id.btn_choose_spot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 从计划的第一天开始逐天挑选，各天的选择都加入这个列表
                Intent intent = new Intent(ChooseCreatePlanActivity.this, ChooseSpotActivity.class);
                intent.putExtra("travelPlanAndDailySpotPlan", new TravelPlanAndDailySpotPlan(plan, new ArrayList<DailySpotPlan>()));
                // "day" is the plan's start Date; ChooseSpotActivity begins picking from this day.
                intent.putExtra("day", plan.getStartDate());
                startActivity(intent);
                // Finishing here means that going back from spot picking does not land on this
                // choice screen again.
                finish();
            }
        });

        findViewById(R.id.btn_empty_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is posted as it is. The event below carries the plan from the answer,
                // not the local object.
                RetrofitUtil.get().create(TravelPlanService.class).createTravelPlan(plan).enqueue(new Callback<ResponseWrapper<TravelPlan>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseWrapper<TravelPlan>> call, @NonNull Response<ResponseWrapper<TravelPlan>> response) {
                        ResponseWrapper<TravelPlan> travelPlanResponseWrapper = response.body();
                        if (travelPlanResponseWrapper != null && travelPlanResponseWrapper.isSuccess()) {
                            // Subscribers of CreatePlanEvent, such as the calendar and the travel
                            // list, update from the server's copy of the plan.
                            OttoBusProvider.getInstance().post(new OttoBusEvent.CreatePlanEvent(travelPlanResponseWrapper.getData()));
                            // The screen closes only on success. After either failure branch it
                            // stays, so the button can be pressed again.
                            finish();
                        } else {
                            Log.e(TAG, new Gson().toJson(travelPlanResponseWrapper));
                            Toast.makeText(getBaseContext(), "创建旅行计划失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseWrapper<TravelPlan>> call, @NonNull Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(getBaseContext(), "创建旅行计划失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
