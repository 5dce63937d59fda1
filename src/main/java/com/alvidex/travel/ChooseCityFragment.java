/*
 * Lists cities from the server for the plan-creation flow and opens the plan form for the tapped
 * city. The fragment queries with an empty keyword when its view is created, and again after every
 * edit of the keyword box. Each successful answer replaces the adapter's whole list. Tapping a row
 * builds a TravelPlan that holds only that row's city and starts CreatePlanActivity with it under
 * the "plan" key.
 */
package com.alvidex.travel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.alvidex.travel.model.City;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.CityService;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 创建旅行的第一步：选择目的城市，选中后打开旅行计划表单
 */
public class ChooseCityFragment extends Fragment {
    private static final String TAG = "ChooseCityFragment";
    /**
     * Each query asks only for page 0 with this size, so at most 100 matching cities are ever
     * listed for one keyword.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Created in onCreateView. The answer callbacks swap its list, so a query must not complete
     * before the view exists.
     */
    private CityAdapter cityAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_choose_city, container, false);
        RecyclerView recyclerView = contentView.findViewById(R.id.city_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(contentView.getContext()));
        cityAdapter = new CityAdapter();
        recyclerView.setAdapter(cityAdapter);
        EditText keywordView = contentView.findViewById(R.id.city_keyword);
        // Every edit starts its own request. The list shows whichever successful answer is handled
        // last.
        keywordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes "  杭州 " query "杭州", and makes all-space input query the empty
                // keyword, the same as the first load.
                queryCities(s.toString().trim());
            }
        });
        // The first load uses the empty keyword, so the list is filled before the user types
        // anything.
        queryCities("");
        return contentView;
    }

    private void queryCities(String keyword) {
        // Kept for the answer, which may come after this fragment has left its activity.
        final Context context = getContext();
        // A new service proxy is built for every query. enqueue runs the call off the main thread,
        // and Retrofit on Android delivers the callback on the main thread, where touching the
        // adapter is allowed.
        RetrofitUtil.get().create(CityService.class).list(keyword, 0, PAGE_SIZE).enqueue(
                new Callback<ResponseWrapper<List<City>>>() {
                    @Override
                    public void onResponse(Call<ResponseWrapper<List<City>>> call, Response<ResponseWrapper<List<City>>> response) {
                        ResponseWrapper<List<City>> responseWrapper = response.body();
                        // The body is null when the HTTP answer is not a success or carries no
                        // body. The else branch then logs the JSON "null" and shows the failure
                        // toast.
                        if (responseWrapper != null && responseWrapper.isSuccess()) {
                            // The server's list object becomes the adapter's list as it is, and
                            // notifyDataSetChanged rebinds every visible row.
                            cityAdapter.cityList = responseWrapper.getData();
                            cityAdapter.notifyDataSetChanged();
                        } else {
                            Log.e(TAG, new Gson().toJson(responseWrapper));
                            Toast.makeText(context, "查询城市列表失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<List<City>>> call, Throwable t) {
                        // String.valueOf turns a null message into "null", because Log.e does not
                        // accept a null message.
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(context, "查询城市列表失败", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * A non-static inner class, so the row click can call the fragment's startActivity.
     */
    private class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
        /**
         * Starts empty, so getItemCount is 0 until the first successful answer arrives.
         */
        List<City> cityList = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView cityNameView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                cityNameView = itemView.findViewById(R.id.city_name);
                // The listener is attached once per holder. It reads the position when the click
                // happens, so a recycled holder opens the city it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new plan carries only the city name. The form screen fills in the
                        // rest, such as the title "前往杭州的旅行" for 杭州.
                        TravelPlan plan = new TravelPlan();
                        plan.setCity(cityList.get(getAdapterPosition()).getCity());
                        Intent intent = new Intent(v.getContext(), CreatePlanActivity.class);
                        intent.putExtra("plan", plan);
                        startActivity(intent);
                    }
                });
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_city_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            City city = cityList.get(position);
            // Shows "city · province", for example "杭州 · 浙江".
            holder.cityNameView.setText(city.getCity() + " · " + city.getProvince());
        }

        @Override
        public int getItemCount() {
            return cityList.size();
        }
    }
}
