/*
 * Shows one spot's page in a WebView. From a bottom popup it can launch navigation to the spot in
 * an external map app. It can also add the spot to, or remove it from, one day of a travel plan
 * through a Retrofit call. update() stores the spot, the day, the plan and whether the spot is
 * already in the plan, and refresh() then pushes that state into the views, so both must come
 * after onCreateView. The plan toggle reads the same fields and flips selected only after the
 * server confirms, then posts ChangeSpotSelectStateEvent on the bus.
 */
package com.alvidex.travel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.alvidex.travel.coordinate.GPS;
import com.alvidex.travel.coordinate.GPSConverterUtils;
import com.alvidex.travel.coordinate.InChinaUtils;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.DailySpotPlanService;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;

import java.util.Date;
import java.util.Locale;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the details page of a spot, lets the user navigate there with an
 * installed map app and add the spot to or remove it from the travel plan.
 */
public class SpotDetailFragment extends Fragment {

  private View navigateView;

  private NestedScrollView scrollView;

  private WebView webView;

  private TextView cityNameView;
  /**
   * Null until update() runs; refresh() and every map button dereference it, so update() must come
   * first.
   */
  private Spot spot;
  private Date day;
  private TravelPlan travelPlan;
  /**
   * True when the spot is already in the plan for day; it changes locally only after a successful
   * toggle response.
   */
  private boolean selected;
  private View spotSelectorView;

  /**
   * These are filled with String.format under Locale.US so %f always uses a dot, with six decimals
   * (39.9 becomes 39.900000). The argument order differs per template: name then lat,lng here;
   * lat, lon, name in the next; name, lat, lon in the third.
   */
  private static final String BAIDU_URI_FORMAT = "baidumap://map/direction?destination=name:%s|latlng:%f,%f&coord_type=bd09ll&mode=driving&sy=0&target=1&src=com.alvidex.travel";
  private static final String GAODE_URI_FORMAT = "androidamap://route?sourceApplication=com.alvidex.travel&slat=&slon=&sname=我的位置&dlat=%f&dlon=%f&dname=%s&dev=0&t=0";
  private static final String TENCENT_URI_FORMAT = "qqmap://map/routeplan?type=drive&from=&fromcoord=&to=%s&tocoord=%f,%f&policy=0&referer=com.alvidex.travel";

  public SpotDetailFragment() {
    // Required empty public constructor
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_spot_detail, container, false);

    initViews(rootView);

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  /**
   * Runs once from onCreateView, so the view fields stay null before the fragment's view exists.
   */
  private void initViews(View rootView) {
    cityNameView = rootView.findViewById(R.id.city_name);
    webView = rootView.findViewById(R.id.spot_web_view);

    navigateView = rootView.findViewById(R.id.navigate_btn);
    scrollView = rootView.findViewById(R.id.nested_scroll_view);
    initListenersForNavigate();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowContentAccess(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAppCacheEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(true);

    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    settings.setGeolocationEnabled(true);
    settings.setSaveFormData(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMediaPlaybackRequiresUserGesture(true);

    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    settings.setSupportZoom(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // This later call overrides the setDisplayZoomControls(true) above, and setSupportZoom(false)
    // turns zoom off, so no zoom buttons appear.
    settings.setDisplayZoomControls(false);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(false);
    webView.setFocusable(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only non-tel links whose URL contains the point-of-interest path below stay in this
        // WebView. Every other link, tel: included, is handed to another app. Both paths return
        // true, so the WebView never follows a link on its own.
        if (!url.startsWith("tel:")) {
          if (url.contains("touch.go.qunar.com/poi")) {
            view.loadUrl(url);
            return true;
          }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector leaves the intent resolved only by apps whose
        // filters accept a BROWSABLE view of this URI.
        intent.setComponent(null);
        intent.setSelector(null);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // No installed app takes this link, so the page just stays where it is.
        }
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Hides the unneeded sections of the page once it has loaded
        String jsPart = "javascript:function getElementByTagAndClass(tag,className){var uls=document.getElementsByTagName(tag);" +
            "    for(var i=0;i<uls.length;i++){        if(uls[i].className==className){        return uls[i];        }    }}" +
            "function safeHidden(element) {" +
            "    if(null != element)" +
            "        element.style.display= 'none';" +
            "}" +
            "function hidden() {" +
            "safeHidden(getElementByTagAndClass('div', 'b_crumb'));" +
            "safeHidden(document.getElementById('bookTickets_root'));" +
            "safeHidden(document.getElementById('good-hotels-root'));" +
            "safeHidden(document.getElementById('surround-items-root'));" +
            "safeHidden(document.getElementById('smartlist_root'));" +
            "safeHidden(document.getElementById('travel-experience'));" +
            "safeHidden(document.getElementById('hot-qa-root'));" +
            "safeHidden(document.getElementById('poi_comment_box'));" +
            "element = getElementByTagAndClass('i', 'more_link2');" +
            "if(element != null)" +
            "   element.click();}" +
            "function addLoadEvent(func) {" +
            "    var oldonload = window.onload;" +
            "    if (typeof window.onload != 'function') {" +
            "        window.onload = func;" +
            "    } else {" +
            "        window.onload = function() {" +
            "            oldonload();" +
            "            func();" +
            "      }" +
            "    }" +
            "}" +
            "addLoadEvent(hidden);";
        // Runs at page start so hidden() is registered before the page's load event fires.
        // addLoadEvent keeps any existing window.onload handler and calls it before hidden(). Each
        // lookup goes through safeHidden, so a missing section is skipped instead of throwing, and
        // the more_link2 element is clicked only if found.
        view.evaluateJavascript(jsPart, null);
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      }
    });

    // The selected state of this view mirrors the selected field; refresh() and a confirmed toggle
    // are the two places that set it.
    spotSelectorView = rootView.findViewById(R.id.spot_selector);
    spotSelectorView.setClickable(true);
    spotSelectorView.setOnClickListener(new SelectViewClickListener());


  }

  private void initListenersForNavigate() {
    navigateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A fresh popup is inflated on each tap, so its map buttons are wired again every time
        // through initOpPopupViews.
        View view = LayoutInflater.from(v.getContext()).inflate(R.layout.view_popup_choose_map, null);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        initOpPopupViews(view, window);
        //设置弹出窗口的背景
        window.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_pop_bg));
        //设置点击窗口外边窗口消失
        window.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        window.setFocusable(true);
        // Anchored to the bottom of the window that holds the tapped button, spanning its full
        // width.
        window.showAtLocation(v, Gravity.BOTTOM, 0, 0);
      }
    });
  }

  /**
   * Returns true when the package manager has the package. NameNotFoundException and any other
   * Throwable both give false, so callers always get an answer.
   */
  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      return null != context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Wires the chooser's four buttons the same way. Each checks its app's package, builds a view
   * intent from the spot's name and coordinates, starts it and dismisses the popup. When the
   * package is absent, a dialog offers to open its store page through a market: URI, and the popup
   * stays open.
   */
  private void initOpPopupViews(View view, final PopupWindow popupWindow) {
    View bdView = view.findViewById(R.id.baidu_map_view);
    bdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isPackageInstalled(view.getContext(), "com.baidu.BaiduMap")) {
          Intent intent = new Intent();
          // The name is URI-encoded so characters such as spaces or '&' cannot split the query.
          // The coordinates go in unconverted, matching the coord_type=bd09ll that this URI
          // declares.
          intent.setData(Uri.parse(String.format(Locale.US, BAIDU_URI_FORMAT, Uri.encode(spot.getName()), spot.getLat(), spot.getLng())));
          startActivity(intent);
          popupWindow.dismiss();
        } else {
          // Only a successful launch dismisses the popup; this dialog shows on top of it.
          new AlertDialog.Builder(getContext())
              .setTitle("请确认!")
              .setMessage("导航功能需要安装百度地图app")
              .setNegativeButton("否", null)
              .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  final String appPackageName = "com.baidu.BaiduMap";
                  Uri uri = Uri.parse("market://details?id=" + appPackageName);
                  Intent i = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(i);
                }
              })
              .show();
        }
      }
    });

    View gdView = view.findViewById(R.id.gaode_map_view);
    gdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isPackageInstalled(view.getContext(), "com.autonavi.minimap")) {
          // This starts from the raw spot coordinates and converts them with bd09_To_Gcj02 only
          // when InChinaUtils reports the point inside China; elsewhere they pass through as is.
          GPS gps = new GPS(spot.getLat(), spot.getLng());
          if (InChinaUtils.isInsideChina(spot.getLat(), spot.getLng())) {
            gps = GPSConverterUtils.bd09_To_Gcj02(spot.getLat(), spot.getLng());
          }
          Intent intent = new Intent();
          // Arguments follow the template's order: latitude, longitude, then the encoded name.
          intent.setData(Uri.parse(String.format(Locale.US, GAODE_URI_FORMAT, gps.getLat(), gps.getLon(), Uri.encode(spot.getName()))));
          startActivity(intent);
          popupWindow.dismiss();
        } else {
          new AlertDialog.Builder(getContext())
              .setTitle("请确认!")
              .setMessage("导航功能需要安装高德地图app")
              .setNegativeButton("否", null)
              .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  final String appPackageName = "com.autonavi.minimap";
                  Uri uri = Uri.parse("market://details?id=" + appPackageName);
                  Intent i = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(i);
                }
              })
              .show();
        }
      }
    });

    View tcView = view.findViewById(R.id.tencent_map_view);
    tcView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isPackageInstalled(view.getContext(), "com.tencent.map")) {
          GPS gps = new GPS(spot.getLat(), spot.getLng());
          if (InChinaUtils.isInsideChina(spot.getLat(), spot.getLng())) {
            gps = GPSConverterUtils.bd09_To_Gcj02(spot.getLat(), spot.getLng());
          }
          Intent intent = new Intent();
          // Here the encoded name comes first, then latitude and longitude, as the template
          // expects.
          intent.setData(Uri.parse(String.format(Locale.US, TENCENT_URI_FORMAT, Uri.encode(spot.getName()), gps.getLat(), gps.getLon())));
          startActivity(intent);
          popupWindow.dismiss();
        } else {
          new AlertDialog.Builder(getContext())
              .setTitle("请确认!")
              .setMessage("导航功能需要安装腾讯地图app")
              .setNegativeButton("否", null)
              .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  final String appPackageName = "com.tencent.map";
                  Uri uri = Uri.parse("market://details?id=" + appPackageName);
                  Intent i = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(i);
                }
              })
              .show();
        }
      }
    });


    View googleView = view.findViewById(R.id.google_map_view);
    googleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isPackageInstalled(view.getContext(), "com.google.android.apps.maps")) {
          GPS gps = new GPS(spot.getLat(), spot.getLng());
          if (InChinaUtils.isInsideChina(spot.getLat(), spot.getLng())) {
            // This button uses bd09_To_Gps84 rather than the conversion the other two apps use,
            // again only for points inside China.
            gps = GPSConverterUtils.bd09_To_Gps84(spot.getLat(), spot.getLng());
          }
          Intent intent = new Intent();
          // With Locale.US and %f, a spot at 31.2, 121.5 gives
          // google.navigation:q=31.200000,121.500000&mode=d.
          intent.setData(Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=d", gps.getLat(), gps.getLon())));
          startActivity(intent);
          popupWindow.dismiss();
        } else {
          new AlertDialog.Builder(getContext())
              .setTitle("请确认!")
              .setMessage("导航功能需要安装谷歌地图app")
              .setNegativeButton("否", null)
              .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  final String appPackageName = "com.google.android.apps.maps";
                  Uri uri = Uri.parse("market://details?id=" + appPackageName);
                  Intent i = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(i);
                }
              })
              .show();
        }
      }

    });
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }


  /**
   * This scrolls back to the top before loading the new page, so a reused fragment does not open
   * mid-page from the previous spot.
   */
  public void refresh() {
    cityNameView.setText(spot.getName());
    scrollView.fullScroll(NestedScrollView.FOCUS_UP);
    webView.loadUrl(spot.getHybirdQunarUrl());
    spotSelectorView.setSelected(selected);

  }


  /**
   * It only stores the event's fields; nothing on screen changes until refresh() is called.
   */
  public void update(OttoBusEvent.ClickSpotEvent event) {
    this.spot = event.getSpot();
    this.selected = event.isInPlan();
    this.day = event.getDay();
    this.travelPlan = event.getTravelPlan();
  }


  /**
   * Toggles the spot for the day after two checks and a confirmation dialog, sending the change
   * through DailySpotPlanService.
   */
  class SelectViewClickListener implements View.OnClickListener {

    private static final String CHANGE_TO_SELECTED_FORMAT = "是否将该景点添加到%s的计划中?";
    private static final String CHANGE_TO_UNSELECTED_FORMAT = "是否从%s的计划中移除该景点?";

    @Override
    public void onClick(View view) {
      // Without a plan or a day there is nothing to add the spot to, so it stops before any date
      // formatting or network call.
      if (travelPlan == null || day == null) {
        Toast.makeText(getContext(), "请先创建您的旅行计划", Toast.LENGTH_LONG).show();
        return;
      }

      final String dayString = OtherUtils.formatDate(day, "yyyy-MM-dd");

      // The day must lie within the plan's start and end dates, both inclusive. A start after the
      // day gives compareTo > 0, and an end before the day gives < 0. For example, a plan ending
      // the day before the chosen day fails the second test and shows the toast.
      if (travelPlan.getStartDate().compareTo(day) > 0 || travelPlan.getEndDate().compareTo(day) < 0) {
        Toast.makeText(getContext(), String.format("您在%s日没有旅行计划", dayString), Toast.LENGTH_LONG).show();
        return;
      }

      // An already selected spot gets the removal question; otherwise it gets the add question,
      // both naming the day as yyyy-MM-dd.
      final String message = selected ? String.format(CHANGE_TO_UNSELECTED_FORMAT, dayString) : String.format(CHANGE_TO_SELECTED_FORMAT, dayString);

      new AlertDialog.Builder(getContext())
          .setTitle("请确认!")
          .setMessage(message)
          .setNegativeButton("否", null)
          .setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              DailySpotPlanService dailySpotPlanService = RetrofitUtil.get().create(DailySpotPlanService.class);
              Call<ResponseWrapper<Boolean>> call;
              // The service is chosen by selected as read when the user confirms. Both calls take
              // the plan id, the spot id and the same day string.
              if (selected) {
                call = dailySpotPlanService.unSelected(travelPlan.getId(), spot.getId(), dayString);
              } else {
                call = dailySpotPlanService.selected(travelPlan.getId(), spot.getId(), dayString);
              }
              call.enqueue(new Callback<ResponseWrapper<Boolean>>() {
                @Override
                public void onResponse(Call<ResponseWrapper<Boolean>> call,
                                       Response<ResponseWrapper<Boolean>> response) {
                  ResponseWrapper<Boolean> wrapper = response.body();
                  // A missing body, a wrapper with isSuccess false, and data false are all treated
                  // as failure. The whole wrapper is logged as JSON before the toast.
                  if (wrapper == null || !wrapper.isSuccess() || !wrapper.getData()) {
                    Log.e("Constraints", new Gson().toJson(wrapper));
                    Toast.makeText(view.getContext(), "操作失败", Toast.LENGTH_LONG).show();
                  } else {
                    // Only a confirmed change flips the local state and the selector view, and the
                    // bus event lets other subscribers reload the plan.
                    selected = !selected;
                    spotSelectorView.setSelected(selected);
                    OttoBusProvider.getInstance().post(new OttoBusEvent.ChangeSpotSelectStateEvent());
                  }
                }

                @Override
                public void onFailure(Call<ResponseWrapper<Boolean>> call, Throwable t) {
                  Log.e("Constraints", String.valueOf(t.getMessage()));
                  Toast.makeText(view.getContext(), "操作失败", Toast.LENGTH_LONG).show();
                }
              });
            }
          })
          .show();
    }
  }
}
