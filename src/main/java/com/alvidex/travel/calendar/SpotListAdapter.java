/*
 * Binds a list of planned spot visits to RecyclerView rows, showing each stop's name, image and
 * stay length, plus the estimated distance and travel time to the next stop. fillData stores the
 * plan list, then fetches the matching Spot records by id, because the coordinates for the
 * distance estimate come only from those records. Each row's menu button opens a popup with
 * actions to change the visit day, change the stay length, move up, move down or delete. Each
 * action calls a server service first, and it changes the shared plan list and notifies the
 * adapter only when the reply is a successful true. Every successful action except the stay-length
 * change also posts an event on the Otto bus.
 */
package com.alvidex.travel.calendar;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.alvidex.travel.DatePickerPopupWindow;
import com.alvidex.travel.R;
import com.alvidex.travel.TimePickerPopupWindow;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.DailySpotPlanService;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.SpotService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps two lists that are matched by spot id. dailySpotPlanList gives the row order and is edited
 * in place by the row actions. spotList is only a lookup table, so its order does not matter.
 */
public class SpotListAdapter extends RecyclerView.Adapter<SpotListAdapter.ViewHolder> {
    // Empty until the first spot query answers, so rows bound before then show no distance.
    private List<Spot> spotList = new ArrayList<>();
    /**
     * Null until fillData runs, which is why getItemCount and onBindViewHolder check for null. The
     * list is stored by reference, so the remove and set calls made by the row actions also change
     * the caller's list.
     */
    private List<DailySpotPlan> dailySpotPlanList;
    /**
     * Not used for display; it is only passed into the click and day-change events.
     */
    private TravelPlan travelPlan;

    /**
     * Replaces the rows and starts an asynchronous query for their spots. Distance and time
     * estimates can only appear after that query succeeds.
     */
    public void fillData(List<DailySpotPlan> dailySpotPlanList, TravelPlan travelPlan) {
        this.dailySpotPlanList = dailySpotPlanList;
        this.travelPlan = travelPlan;
        // With no rows there are no ids to ask for, so the spot table is reset and no request is
        // made.
        if(dailySpotPlanList.size() <= 0) {
            notifyDataSetChanged();
            spotList = new ArrayList<>();
            return;
        }
        // Ids are collected in row order, one per plan, so a spot visited twice is sent twice.
        List<Long> spotIdList = new ArrayList<>();
        for(DailySpotPlan dailySpotPlan: dailySpotPlanList) {
            spotIdList.add(dailySpotPlan.getSpotId());
        }
        RetrofitUtil.get().create(SpotService.class)
                .queryBySpotIdList(spotIdList)
                .enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
                    @Override
                    public void onResponse(Call<ResponseWrapper<List<Spot>>> call, Response<ResponseWrapper<List<Spot>>> response) {
                        ResponseWrapper<List<Spot>> wrapper = response.body();
                        if(wrapper != null && wrapper.isSuccess()) {
                            // Replaces the lookup table wholesale. In the non-empty path this
                            // notify is the only rebind, so rows bound earlier keep blank
                            // estimates until now.
                            spotList = wrapper.getData();
                            notifyDataSetChanged();
                        } else {
                            // On an error reply spotList keeps its previous contents, so the shown
                            // estimates do not change.
                            Log.e("Constraints", new Gson().toJson(wrapper));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<List<Spot>>> call, Throwable t) {
                        // String.valueOf turns a null message into the text "null" rather than
                        // throwing.
                        Log.e("Constraints", String.valueOf(t.getMessage()));
                    }
                });
    }

    @NonNull
    @Override
    public SpotListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row the parent's layout params while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.plan_spot_item, parent, false
        );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(dailySpotPlanList != null) {
            holder.events_title.setText(dailySpotPlanList.get(position).getSpotName());
            holder.spot_view.showImage(dailySpotPlanList.get(position).getSpotImage(), 10);
            // The stay is shown as hours and minutes. For example, 135 gives "2小时15分钟", 120 gives
            // "2小时" and 45 gives "45分钟", while 0 yields an empty string.
            int lingerMinutes = dailySpotPlanList.get(position).getLingerMinutes();
            StringBuilder spotPeriodBuilder = new StringBuilder();

            // Integer division drops the remainder, so 135 / 60 is 2.
            if(lingerMinutes >= 60) {
                spotPeriodBuilder.append(lingerMinutes/60).append("小时");
            }
            // The minutes part is skipped when it is zero, so whole hours show no trailing "0分钟".
            if(lingerMinutes%60 > 0) {
                spotPeriodBuilder.append(lingerMinutes%60).append("分钟");
            }
            holder.spotPeriod.setText(spotPeriodBuilder.toString());

            // 预计
            estimateNextStop(holder, position);
        }
    }

    /**
     * Estimates the leg from this row's spot to the spot in the following row, using the
     * coordinates from spotList.
     */
    private void estimateNextStop(@NonNull ViewHolder holder, int index) {
        // The last row has no next stop. Its text is cleared rather than left alone because
        // holders are recycled and could still show another row's values.
        if(index >= dailySpotPlanList.size() - 1 || dailySpotPlanList.size() <= 1) {
            holder.nextStopTimeView.setText("");
            holder.nextStopDistanceView.setText("");
            return;
        }
        // Both lookups go through findSpot, so a spot missing from the fetched table yields null
        // instead of an exception.
        Spot spot1 = findSpot(dailySpotPlanList.get(index).getSpotId());
        Spot spot2 = findSpot(dailySpotPlanList.get(index+1).getSpotId());
        // This also covers the time before the spot query answers, when spotList is empty.
        if(spot1 == null || spot2 == null) {
            holder.nextStopTimeView.setText("");
            holder.nextStopDistanceView.setText("");
            return;
        }
        // The result is treated as meters, as the 1000 threshold below shows. It is rounded to a
        // whole number before formatting.
        long distance = Math.round(DistanceUtil.getDistance(
                new LatLng(spot1.getLat().doubleValue(), spot1.getLng().doubleValue()),
                new LatLng(spot2.getLat().doubleValue(), spot2.getLng().doubleValue())
        ));
        // For example, 850 shows "850米", while 2345 shows "2.3千米" because %.1f rounds 2.345 to one
        // decimal.
        if(distance < 1000) {
            holder.nextStopDistanceView.setText(distance + "米");
        } else {
            holder.nextStopDistanceView.setText(String.format("%.1f千米", distance/1000.0));
        }

        // getTime expects kilometers, so the rounded meters are divided by 1000.0 to keep the
        // fraction.
        int totalMinutes = getTime(distance/1000.0);
        // Only totals over 60 are split into hours. For example, 200 shows "3小时20分钟", while
        // exactly 60 stays "60分钟".
        if(totalMinutes > 60) {
            holder.nextStopTimeView.setText(String.format("%d小时%d分钟", totalMinutes/60, totalMinutes%60));
        } else {
            holder.nextStopTimeView.setText(String.format("%d分钟", totalMinutes));
        }
    }

    /**
     * Linear search by id over the fetched spots. It returns null when the id is absent, including
     * while spotList is still empty.
     */
    private Spot findSpot(Long spotId) {
        for(Spot spot : spotList) {
            // equals compares Long values; == would compare object identity for boxed ids.
            if(spot.getId().equals(spotId)) {
                return spot;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until fillData supplies a list.
        return dailySpotPlanList != null ? dailySpotPlanList.size() : 0;
    }

    /**
     * An inner class so its listeners can reach the adapter's lists and notify methods. Every
     * action reads the row index with getAdapterPosition when it fires, not when the row was
     * bound.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView spot_view;
        TextView events_title;
        TextView spotPeriod;
        ImageView spinner;
        TextView nextStopTimeView;
        TextView nextStopDistanceView;

        // 5种操作的弹出框
        View changeDatePopupView;
        /**
         * Like the other action views below, this is filled in only when the menu popup is
         * inflated, so it is null until the spinner is first tapped.
         */
        View changePeriodView;
        View moveUpView;
        View moveDownView;
        View deleteView;
        View changeDateView;

        /**
         * Recreated on every change-date tap; the field only holds the latest picker.
         */
        DatePickerPopupWindow changeDatePopupWindow;

        /**
         * Inflated anew on each spinner tap, so these action views always belong to the popup
         * currently shown.
         */
        View opPopupView;

        /**
         * Replaced on each spinner tap. Every action dismisses it before doing its own work.
         */
        PopupWindow opPopupWindow;

        /**
         * The child views are looked up before initListeners runs, because it attaches a listener
         * to spinner.
         */
        ViewHolder(View viewItem) {
            super(viewItem);
            spot_view = viewItem.findViewById(R.id.spot_image);
            events_title = viewItem.findViewById(R.id.events_title);
            spotPeriod = viewItem.findViewById(R.id.spot_period);
            spinner = viewItem.findViewById(R.id.spot_spinner);
            nextStopTimeView = viewItem.findViewById(R.id.next_stop_time);
            nextStopDistanceView = viewItem.findViewById(R.id.next_stop_distance);
            initListeners();

            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the plan by its current position, so the event matches the row even
                    // after moves or deletes. The spot can be null if the spot query has not
                    // succeeded.
                    DailySpotPlan dailySpotPlan = dailySpotPlanList.get(getAdapterPosition());
                    OttoBusProvider.getInstance().post(new OttoBusEvent.ClickSpotEvent(travelPlan, dailySpotPlan.getDay(), findSpot(dailySpotPlan.getSpotId()), true));
                }
            });
        }

        /**
         * The popup is built lazily on each tap, so rows that are never opened create no popup
         * views.
         */
        private void initListeners() {
            spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inflated with a null parent because a PopupWindow's content has no parent
                    // view to attach to.
                    opPopupView = LayoutInflater.from(view.getContext()).inflate(
                        R.layout.view_popup_spot_op, null
                    );

                    // Created focusable, together with outside-touchable below, so a tap outside
                    // the popup closes it.
                    opPopupWindow = new PopupWindow(opPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    opPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(opPopupView.getContext(), R.drawable.ic_pop_bg));

                    //点击外部关掉
                    opPopupWindow.setOutsideTouchable(true);
                    opPopupWindow.setFocusable(true);
                    opPopupWindow.showAtLocation(
                            view,
                            Gravity.BOTTOM,
                            0, 0
                    );
                    // The action views must be found after inflation and before
                    // initPopupWindowListeners, which dereferences all five of them.
                    changeDateView = opPopupView.findViewById(R.id.spot_change_date);
                    changePeriodView = opPopupView.findViewById(R.id.spot_change_period);
                    moveUpView = opPopupView.findViewById(R.id.spot_move_up);
                    moveDownView = opPopupView.findViewById(R.id.spot_move_download);
                    deleteView = opPopupView.findViewById(R.id.spot_delete);
                    initPopupWindowListeners();
                }
            });
        }

        /**
         * Wires the five menu actions. Each one checks the Boolean reply and changes local state
         * only when the server returns true.
         */
        private void initPopupWindowListeners() {
            changeDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    opPopupWindow.dismiss();
                    // The date picker starts from the current date, not from the plan's existing
                    // day.
                    DateTime dateTime = new DateTime();
                    changeDatePopupView = DatePickerPopupWindow.wheelDateView(view.getContext(), dateTime);
                    changeDatePopupWindow = new DatePickerPopupWindow(changeDatePopupView, dateTime);
                    changeDatePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                    changeDatePopupWindow.setConfirmListener(new DatePickerPopupWindow.OnConfirmListener() {
                        @Override
                        public void onConfirmListener(DateTime dateTime) {
                            // The position is captured at confirm time and reused inside the
                            // network callback to remove the row.
                            final int position = getAdapterPosition();
                            DailySpotPlan dailySpotPlan = dailySpotPlanList.get(position);
                            // Both sides are compared at day precision. Picking the plan's current
                            // day returns early and makes no request.
                            if(dateTime.withTimeAtStartOfDay().toDate().compareTo(dailySpotPlan.getDay()) == 0) {
                                return;
                            }
                            // The new day is sent as a yyyy-MM-dd string.
                            RetrofitUtil.get().create(DailySpotPlanService.class)
                                    .changeDay(dailySpotPlan.getId(), OtherUtils.formatDate(dateTime.toDate(), "yyyy-MM-dd"))
                                    .enqueue(new Callback<ResponseWrapper<Boolean>>() {
                                            @Override
                                            public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                                ResponseWrapper<Boolean> wrapper = response.body();
                                                if(wrapper != null && wrapper.isSuccess() && wrapper.getData()) {
                                                    // The plan leaves this list. The row above is
                                                    // refreshed because its next-stop estimate pointed
                                                    // at the removed spot.
                                                    dailySpotPlanList.remove(position);
                                                    notifyItemRemoved(position);
                                                    if(position - 1 >= 0) {
                                                        notifyItemChanged(position-1);
                                                    }
                                                    // The event carries both the old day and the new day
                                                    // at start of day, with the plan itself.
                                                    OttoBusProvider.getInstance().post(
                                                            new OttoBusEvent.ChangeVisitDayEvent(dailySpotPlan.getDay(),dateTime.withTimeAtStartOfDay().toDate(),travelPlan,dailySpotPlan));
                                                } else {
                                                    Log.e("Constraints", new Gson().toJson(wrapper));
                                                    // This message is shown for any unsuccessful reply,
                                                    // including a false result.
                                                    Toast.makeText(changeDateView.getContext(), "您选择的游玩日期不在原计划日期范围内" , Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                                Log.e("Constraints", String.valueOf(t.getMessage()));
                                                Toast.makeText(changeDateView.getContext(), "修改游玩日期失败" , Toast.LENGTH_LONG).show();
                                            }
                                        });
                        }
                    });
                }
            });

            changePeriodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    opPopupWindow.dismiss();
                    TimePickerPopupWindow popupWindow
                            = new TimePickerPopupWindow(TimePickerPopupWindow.wheelTimeView(view.getContext()), -1, -1);
                    popupWindow.setConfirmListener(new TimePickerPopupWindow.OnConfirmListener() {
                        @Override
                        public void onConfirmListener(int hours, int mins) {
                            // The picked hours and minutes become total minutes. For example, 1
                            // hour 30 gives 90.
                            int lingerMinutes = hours*60 + mins;
                            DailySpotPlan dailySpotPlan = dailySpotPlanList.get(getAdapterPosition());
                            RetrofitUtil
                                    .get()
                                    .create(DailySpotPlanService.class)
                                    .changeLingerMinutes(dailySpotPlan.getId(), lingerMinutes)
                                    .enqueue(new Callback<ResponseWrapper<Boolean>>() {
                                        @Override
                                        public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                            ResponseWrapper<Boolean> responseWrapper = response.body();
                                            if(responseWrapper != null && responseWrapper.isSuccess()
                                                    && responseWrapper.getData()) {
                                                // The model is updated only after the server
                                                // confirms, then the row is rebound so the new
                                                // duration shows.
                                                dailySpotPlan.setLingerMinutes(lingerMinutes);
                                                notifyItemChanged(getAdapterPosition());
                                            } else {
                                                Log.e("Constraints", new Gson().toJson(responseWrapper));
                                                Toast.makeText(changeDateView.getContext(), "修改游玩时长失败" , Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                            Log.e("Constraints", String.valueOf(t.getMessage()));
                                            Toast.makeText(changeDateView.getContext(), "修改游玩时长失败" , Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
                    // The listener is attached before the picker is shown, so a confirm cannot be
                    // missed.
                    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                }
            });

            moveUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    opPopupWindow.dismiss();
                    final int position = getAdapterPosition();
                    final DailySpotPlan dailySpotPlan1 = dailySpotPlanList.get(position);
                    // On the top row there is nothing to swap with, so the tap only closes the
                    // menu.
                    if(position > 0) {
                        DailySpotPlan dailySpotPlan2 = dailySpotPlanList.get(position - 1);
                        RetrofitUtil
                                .get()
                                .create(DailySpotPlanService.class)
                                .swapPriority(dailySpotPlan2.getId(), dailySpotPlan1.getId())
                                .enqueue(new Callback<ResponseWrapper<Boolean>>() {
                                    @Override
                                    public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                        ResponseWrapper<Boolean> responseWrapper = response.body();
                                        if(responseWrapper != null && responseWrapper.isSuccess()
                                                && responseWrapper.getData()) {
                                            // The two list slots and their priority values are
                                            // swapped together, so list order and priority stay
                                            // consistent.
                                            dailySpotPlanList.set(position-1, dailySpotPlan1);
                                            dailySpotPlanList.set(position, dailySpotPlan2);
                                            int tmp = dailySpotPlan2.getPriority();
                                            dailySpotPlan2.setPriority(dailySpotPlan1.getPriority());
                                            dailySpotPlan1.setPriority(tmp);
                                            // Refreshes from two rows above through the moved row.
                                            // For example, position 3 refreshes rows 1 to 3, since
                                            // row 1's next stop was row 2, which changed.
                                            int startPosition = Math.max(position - 2, 0);
                                            notifyItemRangeChanged(startPosition, position - startPosition + 1);
                                            OttoBusProvider.getInstance().post(
                                                    new OttoBusEvent.SwapPriorityEvent(dailySpotPlan2.getSpotId(), dailySpotPlan1.getSpotId()));
                                        } else {
                                            Log.e("Constraints", new Gson().toJson(responseWrapper));
                                            Toast.makeText(changeDateView.getContext(), "向上交换游玩顺序失败" , Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                        Log.e("Constraints", String.valueOf(t.getMessage()));
                                        Toast.makeText(changeDateView.getContext(), "向上交换游玩顺序失败" , Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
            });

            moveDownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    opPopupWindow.dismiss();
                    final int position = getAdapterPosition();
                    final DailySpotPlan dailySpotPlan1 = dailySpotPlanList.get(position);

                    // On the last row there is nothing below to swap with, so the tap only closes
                    // the menu.
                    if(position + 1 < getItemCount()) {
                        final DailySpotPlan dailySpotPlan2 = dailySpotPlanList.get(position+1);
                        RetrofitUtil
                                .get()
                                .create(DailySpotPlanService.class)
                                .swapPriority(dailySpotPlan1.getId(), dailySpotPlan2.getId())
                                .enqueue(new Callback<ResponseWrapper<Boolean>>() {
                                    @Override
                                    public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                        ResponseWrapper<Boolean> responseWrapper = response.body();
                                        if(responseWrapper != null && responseWrapper.isSuccess()
                                                && responseWrapper.getData()) {
                                            dailySpotPlanList.set(position, dailySpotPlan2);
                                            dailySpotPlanList.set(position+1, dailySpotPlan1);
                                            int tmp = dailySpotPlan2.getPriority();
                                            dailySpotPlan2.setPriority(dailySpotPlan1.getPriority());
                                            dailySpotPlan1.setPriority(tmp);
                                            // Refreshes from the row above through the row below.
                                            // For example, position 2 refreshes rows 1 to 3, and
                                            // position 0 refreshes rows 0 and 1.
                                            int startIndex = Math.max(0, position - 1);
                                            notifyItemRangeChanged(startIndex, position+2-startIndex);
                                            OttoBusProvider.getInstance().post(
                                                    new OttoBusEvent.SwapPriorityEvent(dailySpotPlan1.getSpotId(), dailySpotPlan2.getSpotId()));
                                        } else {
                                            Log.e("Constraints", new Gson().toJson(responseWrapper));
                                            Toast.makeText(changeDateView.getContext(), "向下交换游玩顺序失败" , Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                        Log.e("Constraints", String.valueOf(t.getMessage()));
                                        Toast.makeText(changeDateView.getContext(), "向下交换游玩顺序失败" , Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    opPopupWindow.dismiss();
                    final int position = getAdapterPosition();
                    // The plan is captured before the request so the callback removes and reports
                    // the same row.
                    final DailySpotPlan dailySpotPlan = dailySpotPlanList.get(position);
                    RetrofitUtil
                            .get()
                            .create(DailySpotPlanService.class)
                            .delete(dailySpotPlan.getId())
                            .enqueue(new Callback<ResponseWrapper<Boolean>>() {
                                @Override
                                public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                    ResponseWrapper<Boolean> responseWrapper = response.body();
                                    if(responseWrapper != null && responseWrapper.isSuccess()
                                            && responseWrapper.getData()) {
                                        // The removed row's neighbor above is refreshed because
                                        // its next stop is now the following spot.
                                        dailySpotPlanList.remove(position);
                                        notifyItemRemoved(position);
                                        if(position - 1 >= 0) {
                                            notifyItemChanged(position-1);
                                        }
                                        // The event carries only the spot id of the deleted plan.
                                        OttoBusProvider.getInstance().post(new OttoBusEvent.DeleteDaySpotEvent(dailySpotPlan.getSpotId()));
                                    } else {
                                        Log.e("Constraints", new Gson().toJson(responseWrapper));
                                        Toast.makeText(changeDateView.getContext(), "删除失败" , Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                    Log.e("Constraints", String.valueOf(t.getMessage()));
                                    Toast.makeText(changeDateView.getContext(), "删除失败" , Toast.LENGTH_LONG).show();
                                }
                            });
                }
            });

        }
    }

    /**
     * 根据两点间的距离计算预计用时
     * @param distance 公里单位
     * @return 交通时长，单位为分钟
     */
    public static int  getTime(double distance) {
        int time;
        // Minutes come from 60 * distance / divisor, so each divisor acts as a speed in kilometers
        // per hour for its band. For example, 3 km gives 40 minutes.
        if(distance <= 4) {
            time = (int) (60*distance/4.5);
        } else if(distance <= 15) {
            // For example, 10 km gives 40 minutes.
            time = (int) (60*distance/15.0);
        } else if(distance <= 200) {
            // For example, 100 km gives 200 minutes, which is shown as "3小时20分钟".
            time = (int) (60*distance/30.0);
        } else {
            // For example, 300 km gives 225 minutes.
            time = (int) (60*distance/80.0);
        }
        // The int cast truncates. For example, 0.05 km gives 0.67, which becomes 0, so very short
        // legs show "0分钟".
        return time;
    }

}
