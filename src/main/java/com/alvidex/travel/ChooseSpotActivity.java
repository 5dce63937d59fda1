/*
 * Lets the user pick the spots for one day of a travel plan, then either moves on to the next day
 * or submits the whole plan. The plan and the picks so far arrive together as an intent extra,
 * along with the day to fill. Each screen hides spots with no image or already in the daily list,
 * and tallies checks and linger minutes as the selectors are tapped. On confirm the checked spots
 * join the daily list; before the end date the activity relaunches itself for the next day,
 * otherwise it posts everything to the server and announces the result on the event bus.
 */
package com.alvidex.travel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.SpotService;
import com.alvidex.travel.service.TravelPlanService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseSpotActivity extends AppCompatActivity {

    private static final String TAG = ChooseSpotActivity.class.getSimpleName();

    /**
     * Carries the plan and every day's picks from screen to screen; it is sent on to the next
     * day's screen and is the body of the final create request.
     */
    private TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan;
    private TravelPlan plan;
    /**
     * The day this screen fills, taken from the "day" extra; it stamps each new daily pick and is
     * compared with the plan's end date to decide whether this is the last screen.
     */
    private DateTime currentDay;
    private List<DailySpotPlan> dailySpotPlanList;

    private RecyclerView recyclerView;

    /**
     * Count of checked spots, changed only by the selector clicks; while it is zero the create
     * button only shows a toast.
     */
    private int chooseNum;

    /**
     * Sum of the linger minutes of the checked spots, kept in step with chooseNum and shown as
     * hours and minutes.
     */
    private int costTime;

    /**
     * Stays null until the spot request succeeds; chooseNum cannot rise above zero before then, so
     * addDailySpotPlan never reads it unset.
     */
    private List<Spot> spotList;

    private Button createPlanButton;

    private TextView chooseSpotNumView;
    private TextView costTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_spot);
        // Order matters: setupSpotList reads plan and recyclerView, and initListeners reads
        // createPlanButton, all of which initViews sets.
        initViews();
        setupSpotList();
        initListeners();
    }

    private void initViews() {
        // Both extras are required; they come from the screen that starts the flow or from this
        // activity relaunching itself for the next day.
        travelPlanAndDailySpotPlan = (TravelPlanAndDailySpotPlan) getIntent().getSerializableExtra("travelPlanAndDailySpotPlan");
        Date day = (Date) getIntent().getSerializableExtra("day");
        plan = travelPlanAndDailySpotPlan.getTravelPlan();
        dailySpotPlanList = travelPlanAndDailySpotPlan.getDailySpotPlanList();
        currentDay = new DateTime(day);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy年MM月dd日");
        String title = currentDay.toString(formatter) + "-" + plan.getCity();
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(title);

        recyclerView = findViewById(R.id.spot_list);

        createPlanButton = findViewById(R.id.btn_create_plan);

        chooseSpotNumView = findViewById(R.id.choose_spot_num);

        costTimeView = findViewById(R.id.cost_time);

        costTime = 0;

        chooseNum = 0;
    }

    private void initListeners() {
        createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chooseNum > 0) {
                    addDailySpotPlan();
                    // Compares full instants: with an end date of the 3rd, the screens for the 1st
                    // and 2nd relaunch, and the screen for the 3rd or any later day submits.
                    if(currentDay.toDate().compareTo(plan.getEndDate()) >= 0) {
                        createPlanAndDailyPlan();
                    }else {
                        // Relaunches this same activity for the next day with the updated plan
                        // object, and finishes this one so back does not return to a day already
                        // filled.
                        Intent intent = new Intent(ChooseSpotActivity.this, ChooseSpotActivity.class);
                        intent.putExtra("day", currentDay.plusDays(1).toDate());
                        intent.putExtra("travelPlanAndDailySpotPlan", travelPlanAndDailySpotPlan);
                        startActivity(intent);
                        finish();
                    }
                }else {
                    Toast.makeText(getBaseContext(), "您未选择任何景点", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Adds one DailySpotPlan for each checked spot, in list order. Priorities count only checked
     * spots and start at 1. For example, checked spots at positions 0, 3 and 5 get priorities 1, 2
     * and 3. Picks already added for this day (a retried last day) are replaced, not repeated.
     */
    private void addDailySpotPlan() {
        dailySpotPlanList.removeIf(dailySpotPlan -> dailySpotPlan.getDay().equals(currentDay.toDate()));
        int priority = 0;
        for(Spot spot : spotList) {
            if(spot.isChecked()) {
                DailySpotPlan dailySpotPlan = new DailySpotPlan();
                dailySpotPlan.setUserId(plan.getUserId());
                dailySpotPlan.setPlanId(plan.getId());
                dailySpotPlan.setSpotId(spot.getId());
                dailySpotPlan.setSpotImage(spot.getImageSrc());
                dailySpotPlan.setSpotName(spot.getName());
                dailySpotPlan.setDay(currentDay.toDate());
                dailySpotPlan.setLingerMinutes(spot.getLingerMinutes());
                priority++;
                dailySpotPlan.setPriority(priority);
                dailySpotPlan.setCreateTime(new Date());
                dailySpotPlan.setUpdateTime(new Date());

                dailySpotPlanList.add(dailySpotPlan);
            }
        }
    }

    private void createPlanAndDailyPlan() {
        TravelPlanService travelPlanService = RetrofitUtil.get().create(TravelPlanService.class);
        Call<ResponseWrapper<TravelPlan>> call = travelPlanService.createPlanAndDailyPlan(travelPlanAndDailySpotPlan);
        call.enqueue(new Callback<ResponseWrapper<TravelPlan>>() {
            @Override
            public void onResponse(@NonNull Call<ResponseWrapper<TravelPlan>> call, @NonNull Response<ResponseWrapper<TravelPlan>> response) {
                ResponseWrapper<TravelPlan> travelPlanResponseWrapper = response.body();
                // A null body, as Retrofit gives for a non-2xx status, or a wrapper that reports
                // failure both fall to the error branch.
                if(travelPlanResponseWrapper != null && travelPlanResponseWrapper.isSuccess()) {
                    // Bus subscribers receive the server's saved plan; on any failure the screen
                    // stays open so the user can press the button again.
                    OttoBusProvider.getInstance().post(new OttoBusEvent.CreatePlanEvent(travelPlanResponseWrapper.getData()));
                    finish();
                }else {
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


    private void setupSpotList() {
        SpotService spotService = RetrofitUtil.get().create(SpotService.class);
        Call<ResponseWrapper<List<Spot>>> call = spotService.list(plan.getCity(), 0, 100);
        call.enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
            @Override
            public void onResponse(@NonNull Call<ResponseWrapper<List<Spot>>> call, @NonNull Response<ResponseWrapper<List<Spot>>> response) {
                ResponseWrapper<List<Spot>> spotListResponseWrapper = response.body();
                if( spotListResponseWrapper != null && spotListResponseWrapper.isSuccess()) {
                    // Ids of spots already in the daily list, so a spot chosen on an earlier day
                    // is not offered again.
                    Set<Long> previousSelected = new HashSet<>();
                    for(DailySpotPlan dailySpotPlan : dailySpotPlanList) {
                        previousSelected.add(dailySpotPlan.getSpotId());
                    }

                    spotList = spotListResponseWrapper.getData();

                    // Removing through the iterator avoids ConcurrentModificationException while
                    // filtering. For example, spots 1, 2 and 3, where 2 has an empty image and 3
                    // was picked earlier, leave only spot 1.
                    for (Iterator<Spot> iterator = spotList.iterator(); iterator.hasNext(); ) {
                        Spot spot = iterator.next();
                        if (spot.getImageSrc() == null || spot.getImageSrc().equals("") || previousSelected.contains(spot.getId())) {
                            iterator.remove();
                        }
                    }

                    // The adapter is attached only on success; after a failure the list stays
                    // empty, nothing can be checked and the button only shows its toast.
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ChooseSpotActivity.this);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    SpotAdapter adapter = new SpotAdapter(spotList);
                    recyclerView.setAdapter(adapter);
                }else {
                    Log.e(TAG, new Gson().toJson(spotListResponseWrapper));
                    Toast.makeText(getBaseContext(), "查询景点列表失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseWrapper<List<Spot>>> call, @NonNull Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(getBaseContext(), "查询景点列表失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds each spot row and handles its selector taps, writing the check state into the Spot
     * objects and updating the outer activity's counters and summary views.
     */
    private class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.ViewHolder> {

        /**
         * The same list object as the activity's spotList, so the checked flags set here are the
         * ones addDailySpotPlan reads.
         */
        List<Spot> spotList;


        class ViewHolder extends RecyclerView.ViewHolder {

            TextView spotNameView;
            TextView spotDescView;
            CircleImageView spotImageView;
            ImageView spotSelectorView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                spotNameView = itemView.findViewById(R.id.spot_name);
                spotDescView = itemView.findViewById(R.id.spot_desc);
                spotImageView = itemView.findViewById(R.id.spot_image);
                spotSelectorView = itemView.findViewById(R.id.spot_selector);

                spotSelectorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        Spot spot = spotList.get(position);
                        spot.setChecked(!spot.isChecked());
                        if(spot.isChecked()) {
                            chooseNum++;
                            costTime = costTime + spot.getLingerMinutes();
                        }else {
                            chooseNum--;
                            costTime = costTime  - spot.getLingerMinutes();
                        }

                        chooseSpotNumView.setText(String.valueOf(chooseNum));
                        // For example, 150 minutes shows as 2 hours 30 minutes, by integer
                        // division and remainder.
                        costTimeView.setText(String.format("%d小时%d分钟", costTime / 60, costTime % 60));

                        // Rebinding the row runs onBindViewHolder, which copies the new flag into
                        // the selector's selected state.
                        notifyItemChanged(position);
                    }
                });
            }
        }


        SpotAdapter(List<Spot> spotList) {
            this.spotList = spotList;
        }

        @NonNull
        @Override
        public SpotAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_spot_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SpotAdapter.ViewHolder holder, int position) {
            Spot spot = spotList.get(position);
            holder.spotNameView.setText(spot.getName());
            holder.spotDescView.setText(spot.getSpotDesc());
            holder.spotImageView.showImage(spot.getImageSrc(), 40);
            // Set on every bind so a recycled row never shows the previous spot's state.
            holder.spotSelectorView.setSelected(spot.isChecked());
        }

        @Override
        public int getItemCount() {
            return spotList.size();
        }

    }
}
