/*
 * Shows the signed-in user's travel plans in a list and lets each row be renamed, have its start
 * or end date changed, or be deleted. The plan list is fetched from TravelPlanService with the
 * user id from UserInfoProvider when the view is created, and again whenever a CreatePlanEvent
 * arrives on the Otto bus; each load replaces the adapter's list and redraws it. A row's more icon
 * opens an operations popup whose items open their own popups or pickers and send one request
 * each, and only a reply whose wrapper reports success with true data updates the local plan. The
 * fragment posts bus events for the create button, row clicks, date changes and deletions. After a
 * load the create button shows only when the list is empty, and a delete that empties the list
 * shows it again.
 */
package com.alvidex.travel;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfoProvider;
import com.squareup.otto.Subscribe;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that owns the plan list UI; its fields are filled in onCreateView and then shared by
 * the network callbacks and the adapter's row handlers.
 */
public class UserPageFragment extends Fragment {
    /**
     * Tag used for every Log.e call in this class, including those made from the adapter and row
     * callbacks.
     */
    private static final String TAG = "UserPageFragment";
    /**
     * Hidden after a load that returns plans, shown after an empty load and after the last plan is
     * deleted.
     */
    private Button createPlanButton;
    private RecyclerView recyclerView;
    /**
     * Created once in initMembers and kept for the fragment's life; each reload swaps its data
     * list rather than creating a new adapter.
     */
    private TravelPlanAdapter travelPlanAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_user_page, container, false);
        // initMembers must run before setupPlanList, since the load callback uses the adapter, the
        // create button and the recycler view that it assigns.
        initMembers(contentView);
        setupPlanList();
        // Registers after setup so the CreatePlanEvent handler never runs before the adapter
        // exists.
        OttoBusProvider.getInstance().register(this);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Removes this fragment from the bus so onCreatePlan is no longer called once the fragment
        // is destroyed.
        OttoBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Otto calls this for each posted CreatePlanEvent, matched by parameter type; it reloads the
     * whole list from the server rather than inserting one row.
     */
    @Subscribe
    public void onCreatePlan(OttoBusEvent.CreatePlanEvent event) {
        setupPlanList();
    }

    /**
     * Wires the list to a vertical LinearLayoutManager and an empty adapter, so the list shows
     * zero rows until the first load returns.
     */
    private void initMembers(View contentView) {
        createPlanButton = contentView.findViewById(R.id.btn_create_plan);
        recyclerView = contentView.findViewById(R.id.plan_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(contentView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        travelPlanAdapter = new TravelPlanAdapter();
        recyclerView.setAdapter(travelPlanAdapter);
        createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create button does not build a plan here; it only posts
                // ResumeCreatePlanEvent on the bus.
                OttoBusProvider.getInstance().post(new OttoBusEvent.ResumeCreatePlanEvent());
            }
        });
    }

    /**
     * Starts an asynchronous query and returns at once; Retrofit on Android delivers onResponse
     * and onFailure on the main thread, so the callbacks can touch views directly.
     */
    private void setupPlanList() {
        Long userId = UserInfoProvider.instance(getContext()).getUserId();
        RetrofitUtil.get().create(TravelPlanService.class).query(userId).enqueue(
                new Callback<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>>() {
                    @Override
                    public void onResponse(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Response<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> response) {
                        ResponseWrapper<List<TravelPlanAndDailySpotPlan>> responseWrapper = response.body();
                        // A null body, for example from a non-2xx HTTP reply, or a wrapper whose
                        // isSuccess is false both take the error branch.
                        if (responseWrapper != null && responseWrapper.isSuccess()) {
                            // The adapter keeps the returned list itself, and notifyDataSetChanged
                            // redraws every row because the old and new lists are not compared.
                            travelPlanAdapter.setData(responseWrapper.getData());
                            travelPlanAdapter.notifyDataSetChanged();
                            // A reply with three plans hides the button; a reply with an empty
                            // list shows it.
                            if (responseWrapper.getData().size() > 0) {
                                createPlanButton.setVisibility(View.GONE);
                            } else {
                                createPlanButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Gson writes a null wrapper as the text null, so the log line still
                            // appears when there was no body.
                            Log.e(TAG, new Gson().toJson(responseWrapper));
                            Toast.makeText(recyclerView.getContext(), "查询旅行计划失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Throwable t) {
                        // String.valueOf turns a null exception message into the text null before
                        // logging.
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(recyclerView.getContext(), "查询旅行计划失败", Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Adapter over a list of plan-plus-daily-spots pairs; rows read the pair's TravelPlan for text
     * and its daily spot list for the cover image.
     */
    private class TravelPlanAdapter extends RecyclerView.Adapter<TravelPlanAdapter.ViewHolder> {
        /**
         * Starts as an empty list so getItemCount returns zero before any data has been loaded.
         */
        private List<TravelPlanAndDailySpotPlan> planListData = new ArrayList<>();

        /**
         * Stores the caller's list by reference, so deletes later remove from that same list;
         * callers must notify the adapter themselves after calling this.
         */
        public void setData(List<TravelPlanAndDailySpotPlan> planListData) {
            this.planListData = planListData;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row inflates plan_item against the parent without attaching it; the
            // RecyclerView attaches it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            // The click listener is set once per holder and reads getAdapterPosition at click
            // time, so a recycled holder reports the row it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan = planListData.get(holder.getAdapterPosition());
                    // Only the TravelPlan part of the pair travels on the ClickPlanEvent; the
                    // daily spot list is not sent.
                    OttoBusProvider.getInstance().post(new OttoBusEvent.ClickPlanEvent(travelPlanAndDailySpotPlan.getTravelPlan()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // Both values come from the same list entry, so the name, dates and cover on a row
            // always describe one plan.
            List<DailySpotPlan> dailySpotPlanList = planListData.get(position).getDailySpotPlanList();
            final TravelPlan travelPlan = planListData.get(position).getTravelPlan();

            holder.nameView.setText(travelPlan.getName());
            // Start and end dates use OtherUtils.formatDate's one-argument form, while the date
            // edits below format with an explicit yyyy-MM-dd pattern.
            holder.fromDateView.setText(OtherUtils.formatDate(travelPlan.getStartDate()));
            holder.toDateView.setText(OtherUtils.formatDate(travelPlan.getEndDate()));
            if (dailySpotPlanList.size() > 0) {
                // The cover is the first day's spot image. With no daily plans, a recycled row's
                // cover is cleared.
                holder.circleImageView.showImage(dailySpotPlanList.get(0).getSpotImage(), 10);
            } else {
                holder.circleImageView.showImage(null, 10);
            }

            // Set again on every bind; the listener captures the holder, so its popup fields
            // describe whichever plan the holder shows when the icon is tapped.
            holder.planMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh operations view and PopupWindow are built on every tap and stored on
                    // the holder, so the item listeners can dismiss the current popup.
                    holder.opPopupView = LayoutInflater.from(v.getContext()).inflate(R.layout.view_popup_plan_op, null);
                    // Must follow the assignment above, because initOpPopupViews looks its items
                    // up inside opPopupView.
                    holder.initOpPopupViews();
                    // Full width and content height; the final true makes the window focusable so
                    // it takes touches and the back key.
                    holder.opPopupWindow = new PopupWindow(holder.opPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    holder.opPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_pop_bg));
                    holder.opPopupWindow.setOutsideTouchable(true);
                    holder.opPopupWindow.setFocusable(true);
                    // Anchored through the tapped view only to reach its window, then placed at
                    // the bottom edge with no offset.
                    holder.opPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                }
            });
        }


        @Override
        public int getItemCount() {
            return planListData.size();
        }

        /**
         * Holds one row's views plus that row's operations popup; the popup fields stay null until
         * the more icon is first tapped.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CircleImageView circleImageView;
            TextView nameView;
            TextView fromDateView;
            TextView toDateView;
            ImageView planMoreView;
            View opPopupView;
            PopupWindow opPopupWindow;
            View changeNameView;
            View changeFromDateView;
            View changeToDateView;
            View deleteView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                circleImageView = itemView.findViewById(R.id.plan_image);
                nameView = itemView.findViewById(R.id.plan_name);
                fromDateView = itemView.findViewById(R.id.plan_from_date);
                toDateView = itemView.findViewById(R.id.plan_to_date);
                planMoreView = itemView.findViewById(R.id.plan_op_more);
            }

            /**
             * Finds the four operation items in the current popup view and attaches their
             * listeners; calling it again after a new inflate rebinds the new items.
             */
            void initOpPopupViews() {
                changeNameView = opPopupView.findViewById(R.id.plan_change_name);
                changeFromDateView = opPopupView.findViewById(R.id.plan_change_from_date);
                changeToDateView = opPopupView.findViewById(R.id.plan_change_to_date);
                deleteView = opPopupView.findViewById(R.id.plan_delete);
                initPopupViewListeners();
            }

            /**
             * Each item handler first dismisses the operations popup, then opens its own input or
             * sends a request for the plan at this holder's current position.
             */
            private void initPopupViewListeners() {
                changeNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        opPopupWindow.dismiss();
                        // The rename popup is inflated without a parent and shown as a separate
                        // full-screen focusable window.
                        final View popupView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_popup_change_travel_name, null);
                        final PopupWindow changeTravelNamePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                        popupView.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                changeTravelNamePopupWindow.dismiss();
                                // The name is read only when confirm is tapped, after the popup is
                                // dismissed but before the request is built.
                                final String travelName = ((EditText) popupView.findViewById(R.id.travel_name)).getText().toString();
                                // The row is looked up at confirm time, so the TravelPlan captured
                                // for the callback is the one the holder showed when confirm was
                                // tapped.
                                final TravelPlan travelPlan = planListData.get(getAdapterPosition()).getTravelPlan();
                                RetrofitUtil.get().create(TravelPlanService.class).changeTravelPlanName(travelPlan.getId(), travelName).enqueue(
                                        new Callback<ResponseWrapper<Boolean>>() {
                                            @Override
                                            public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                                ResponseWrapper<Boolean> responseWrapper = response.body();
                                                // All three must hold: a body exists, isSuccess is
                                                // true and the data flag is true; otherwise the
                                                // local name is left unchanged.
                                                if (responseWrapper != null && responseWrapper.isSuccess() && responseWrapper.getData()) {
                                                    // The in-memory name changes only after the server
                                                    // confirms, and the row is then rebound from it;
                                                    // unlike the date edits, no bus event is posted.
                                                    travelPlan.setName(travelName);
                                                    notifyItemChanged(getAdapterPosition());
                                                } else {
                                                    Log.e(TAG, new Gson().toJson(responseWrapper));
                                                    Toast.makeText(itemView.getContext(), "修改旅行名称失败", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                                Log.e(TAG, String.valueOf(t.getMessage()));
                                                Toast.makeText(itemView.getContext(), "修改旅行名称失败", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                            }
                        });
                        // The rename window's background and bottom placement match the operations
                        // popup.
                        changeTravelNamePopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(popupView.getContext(), R.drawable.ic_pop_bg));
                        changeTravelNamePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    }
                });

                changeFromDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        opPopupWindow.dismiss();
                        final TravelPlan travelPlan = planListData.get(getAdapterPosition()).getTravelPlan();
                        // The picker opens on the plan's current start date, converted from the
                        // stored Date to a Joda DateTime.
                        DateTime startDate = new DateTime(travelPlan.getStartDate());
                        View contentView = DatePickerPopupWindow.wheelDateView(view.getContext(), startDate);
                        // The same start date is given to both the wheel view and the window that
                        // hosts it.
                        final DatePickerPopupWindow datePickerPopupWindow = new DatePickerPopupWindow(contentView, startDate);
                        datePickerPopupWindow.setConfirmListener(new DatePickerPopupWindow.OnConfirmListener() {
                            @Override
                            public void onConfirmListener(final DateTime dateTime) {
                                TravelPlanService travelPlanService = RetrofitUtil.get().create(TravelPlanService.class);
                                // The chosen day is sent as yyyy-MM-dd, a four-digit year with
                                // zero-padded month and day, via the two-argument formatDate.
                                String startDateStr = OtherUtils.formatDate(dateTime.toDate(), "yyyy-MM-dd");
                                travelPlanService.changeStartDate(travelPlan.getId(), startDateStr).enqueue(
                                        new Callback<ResponseWrapper<Boolean>>() {
                                            @Override
                                            public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                                ResponseWrapper<Boolean> responseWrapper = response.body();
                                                if (responseWrapper != null && responseWrapper.isSuccess() && responseWrapper.getData()) {
                                                    // The stored start date is updated only after a
                                                    // confirmed reply; the row is redrawn and
                                                    // PlanChangedEvent tells other bus subscribers about
                                                    // the new dates.
                                                    travelPlan.setStartDate(dateTime.toDate());
                                                    notifyItemChanged(getAdapterPosition());
                                                    OttoBusProvider.getInstance().post(new OttoBusEvent.PlanChangedEvent(travelPlan));
                                                } else {
                                                    Log.e(TAG, new Gson().toJson(responseWrapper));
                                                    // A failed date change leaves the plan and row as
                                                    // they were and only logs and shows a long toast.
                                                    Toast.makeText(itemView.getContext(), "修改起始日期失败", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                                Log.e(TAG, String.valueOf(t.getMessage()));
                                                Toast.makeText(itemView.getContext(), "修改起始日期失败", Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        });

                        // Shown at the bottom of the window; the request is sent only when its
                        // confirm listener fires.
                        datePickerPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    }
                });

                changeToDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        opPopupWindow.dismiss();
                        // Mirrors the start-date handler, but reads and writes the end date and
                        // calls changeEndDate.
                        final TravelPlan travelPlan = planListData.get(getAdapterPosition()).getTravelPlan();
                        DateTime endDate = new DateTime(travelPlan.getEndDate());
                        View contentView = DatePickerPopupWindow.wheelDateView(view.getContext(), endDate);
                        final DatePickerPopupWindow datePickerPopupWindow = new DatePickerPopupWindow(contentView, endDate);
                        datePickerPopupWindow.setConfirmListener(new DatePickerPopupWindow.OnConfirmListener() {
                            @Override
                            public void onConfirmListener(final DateTime dateTime) {
                                TravelPlanService travelPlanService = RetrofitUtil.get().create(TravelPlanService.class);
                                String endDateStr = OtherUtils.formatDate(dateTime.toDate(), "yyyy-MM-dd");
                                travelPlanService.changeEndDate(travelPlan.getId(), endDateStr).enqueue(
                                        new Callback<ResponseWrapper<Boolean>>() {
                                            @Override
                                            public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                                ResponseWrapper<Boolean> responseWrapper = response.body();
                                                if (responseWrapper != null && responseWrapper.isSuccess() && responseWrapper.getData()) {
                                                    // Same update order as the start date: local field,
                                                    // row redraw, then PlanChangedEvent.
                                                    travelPlan.setEndDate(dateTime.toDate());
                                                    notifyItemChanged(getAdapterPosition());
                                                    OttoBusProvider.getInstance().post(new OttoBusEvent.PlanChangedEvent(travelPlan));
                                                } else {
                                                    Log.e(TAG, new Gson().toJson(responseWrapper));
                                                    Toast.makeText(itemView.getContext(), "修改结束日期失败", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                                Log.e(TAG, String.valueOf(t.getMessage()));
                                                Toast.makeText(itemView.getContext(), "修改结束日期失败", Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        });
                        // As with the start date, nothing is sent unless the picker's confirm
                        // listener runs.
                        datePickerPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    }
                });

                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Delete sends its request at once, with no confirmation popup in between.
                        opPopupWindow.dismiss();
                        // The row is captured before the request, and the callback looks up its
                        // index again, since other deletes or a reload may have moved it meanwhile
                        final TravelPlanAndDailySpotPlan plan = planListData.get(getAdapterPosition());
                        final TravelPlan travelPlan = plan.getTravelPlan();
                        TravelPlanService travelPlanService = RetrofitUtil.get().create(TravelPlanService.class);
                        // The server is addressed by plan id only; the local list is not touched
                        // until the reply arrives.
                        travelPlanService.deletePlan(travelPlan.getId()).enqueue(
                                new Callback<ResponseWrapper<Boolean>>() {
                                    @Override
                                    public void onResponse(Call<ResponseWrapper<Boolean>> call, Response<ResponseWrapper<Boolean>> response) {
                                        ResponseWrapper<Boolean> responseWrapper = response.body();
                                        if (responseWrapper != null && responseWrapper.isSuccess() && responseWrapper.getData()) {
                                            // position is an int, so this calls remove(int index),
                                            // not remove(Object). The list and the adapter
                                            // notification use the same index. A reload that no
                                            // longer holds the row has nothing to remove.
                                            int position = planListData.indexOf(plan);
                                            if (position >= 0) {
                                                planListData.remove(position);
                                                notifyItemRemoved(position);
                                            }
                                            // Posted after any confirmed delete, even when the row
                                            // was no longer in the local list.
                                            OttoBusProvider.getInstance().post(new OttoBusEvent.DeletePlanEvent(travelPlan.getId()));
                                            // The create button comes back only when this delete
                                            // left the list empty; a failed delete never changes
                                            // it.
                                            if (planListData.size() <= 0) {
                                                createPlanButton.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            Log.e(TAG, new Gson().toJson(responseWrapper));
                                            // On a failed delete the row stays in place; only the
                                            // log line and the long toast report it.
                                            Toast.makeText(itemView.getContext(), "删除旅行计划失败", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                                        Log.e(TAG, String.valueOf(t.getMessage()));
                                        Toast.makeText(itemView.getContext(), "删除旅行计划失败", Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                });
            }
        }
    }
}
