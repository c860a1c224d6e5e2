/*
 * Shows a start page listing news articles about "dental" from a news search API, fetched six at a
 * time and added to the list as the user scrolls. onCreateView wires the refresh gesture, the
 * try-again link and the button to the welcome page, then calls searchByContent. That method
 * builds a fresh adapter, resets the page to 1 and requests the first page. loadApiNews sends one
 * Volley request per page and appends each parsed article to the adapter, and a scroll listener
 * raises the page and calls it again when the last item is on screen. The views, adapter, page
 * counter and queue are static fields, so each new fragment view overwrites the ones before.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.MainActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.WelcomeFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StartFragment Class is an implementation of Fragment libraries that is
 * used to build fragment component that act as start page.
 */
@SuppressWarnings("ALL")
public class StartFragment extends Fragment {
    /**
     * Static, so the request callbacks reach the current list and adapter without a reference to
     * the fragment.
     */
    public static RecyclerView recyclerView;
    public static LinearLayoutManager layoutManager;
    public static ApiNewsAdapter adapter;
    public static ProgressBar progress_bar,progress_barLoadMore;
    /**
     * page starts at 1, goes up as the list scrolls to its end and is set back to 1 when the list
     * is rebuilt.
     */
    public static int pageSize = 6,totalResults,page=1;
    /**
     * The news API's search address; tests and the start point it at the loopback stand-in.
     */
    public static String newsApiUrl = "https://newsapi.org/v2/everything";
    /**
     * Set in onCreateView. loadApiNews uses it to create the request queue, and the welcome button
     * casts it to MainActivity, so the fragment must be hosted by that activity.
     */
    public static Context context;
    /**
     * Created by the first loadApiNews call and not replaced afterwards.
     */
    private static RequestQueue requestQueue;
    View view;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout load_error;
    TextView tryAgain;
    FloatingActionButton fab;
    Activity activity;

    /**
     * Set when a touch drag starts and cleared when it triggers a load, so one drag to the end
     * asks for at most one more page.
     */
    Boolean onScrolling = false;
    int currentItems,totalItems,scrollOutItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_start, container, false);
        context = getContext();
        activity = getActivity();

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        // Pulling to refresh rebuilds the list from page 1 rather than adding to it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchByContent();
            }
        });

        load_error = view.findViewById(R.id.load_error);
        tryAgain = view.findViewById(R.id.tryAgain);
        // Retrying after an error also starts over from page 1.
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByContent();
            }
        });

        progress_bar = view.findViewById(R.id.progress_bar);
        progress_barLoadMore = view.findViewById(R.id.progress_barLoadMore);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to welcome page
                FragmentTransaction fragmentTransaction = ((MainActivity) StartFragment.context).getSupportFragmentManager().beginTransaction();
                // The welcome page replaces whatever is shown in the main view pager container.
                fragmentTransaction.replace(R.id.viewpagerMain, new WelcomeFragment());
                fragmentTransaction.commit();
                fragmentTransaction.addToBackStack("WelcomeFragment");
            }
        });

        searchByContent();
        return view;
    }

    //********** Prepare the RecycleView **********//
    private void searchByContent(){
        // Each call creates a new adapter and puts its scroll listener in place of the one before.
        recyclerView = view.findViewById(R.id.posts_Recycler_view);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A new adapter starts with an empty list, so the cards of earlier pages disappear at once
        // instead of waiting for the response.
        adapter = new ApiNewsAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.apiNewsModels = new ArrayList<>();
        page = 1;

        // The request is sent before the scroll listener is attached. Its results arrive later on
        // the main thread, after this method has returned.
        loadApiNews();

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // AbsListView's touch-scroll constant has the same value, 1, as RecyclerView's
                // dragging state, so this fires when the user starts dragging the list.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    onScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                currentItems = layoutManager.getChildCount();
                totalItems = layoutManager.getItemCount();
                scrollOutItems = layoutManager.findFirstVisibleItemPosition();
                // The last item is on screen when the visible children plus the first visible
                // position equal the item count. For example, 3 children from position 3 in a list
                // of 6 give 3 + 3 = 6, so page 2 is requested.
                if (onScrolling && (currentItems + scrollOutItems == totalItems)){
                    onScrolling = false;
                    progress_barLoadMore.setVisibility(View.VISIBLE);
                    page++;
                    loadApiNews();
                }

            }
        });
    }
    /**
     * Returns today's date moved back one month, for the API's from parameter. For example,
     * 2024-03-15 becomes 2024-02-15, and 2024-03-31 becomes 2024-02-29, the last day of February.
     */
    public String getDateTime() {
        // get today
        String notformatted = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String[] arrayStr = notformatted.split("-");
        // convert month from string to int and decreas month number by 1
        int month = Integer.parseInt(arrayStr[1])-1;
        int year = Integer.parseInt(arrayStr[0]);
        // one month back from January is December of the previous year
        if (month == 0) {
            month = 12;
            year--;
        }
        // the same day of that month, or its last day when the month is shorter
        Calendar previousMonth = Calendar.getInstance();
        // Calendar months count from 0, hence month - 1. Day 1 is set so getActualMaximum reports
        // the length of the target month, not of today's month.
        previousMonth.set(year, month - 1, 1);
        int day = Math.min(Integer.parseInt(arrayStr[2]), previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Month and day are padded to two Latin digits whatever the device locale, so 2 and 9
        // become "02-09".
        String oneMonthBack = year + "-" + String.format(Locale.US, "%02d-%02d", month, day);
        return oneMonthBack;
    }
    public void loadApiNews() {
        progress_bar.setVisibility(View.VISIBLE);
        load_error.setVisibility(View.GONE);
        // one month behind
        String url = newsApiUrl + "?pageSize="+pageSize+"&page="+page+"&q=dental&from="+getDateTime()+"&sortBy=publishedAt&apiKey=YOUR_NEWSAPI_KEY";
        Log.v("LOG_URL", url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray myArticles = null;
                try {
                    totalResults = response.getInt("totalResults");
                    myArticles = response.getJSONArray("articles");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (myArticles.length() == 0){
                    progress_bar.setVisibility(View.GONE);
                }else {
                    progress_bar.setVisibility(View.GONE);
                }
                // Both spinners and the refresh indicator are cleared before parsing, whether this
                // was the first page or a later one.
                progress_barLoadMore.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                for (int i = 0; i < myArticles.length(); i++) {
                    try {
                        JSONObject jRow = myArticles.getJSONObject(i);
                        JSONObject jsonObjectSource = jRow.getJSONObject("source");
                        try {
                            // Each article becomes one model. A key missing from the article makes
                            // getString throw, so that article is skipped and the error panel is
                            // shown, while the loop goes on with the rest.
                            adapter.apiNewsModels.add(new ApiNewsModel((jsonObjectSource.getString("id") + ""), (jsonObjectSource.getString("name") + ""), (jRow.getString("author") + ""), (jRow.getString("title") + ""), (jRow.getString("description") + ""), (jRow.getString("url") + ""), (jRow.getString("urlToImage") + ""), (jRow.getString("publishedAt") + ""), (jRow.getString("content") + "")));
                            // Only the new last position is announced, so cards already on screen
                            // keep their place while a page is appended.
                            adapter.notifyItemInserted(adapter.apiNewsModels.size() - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            load_error.setVisibility(View.VISIBLE);
                            progress_bar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                    }catch (Exception ex){
                        // Failures outside the inner block, such as an article without a source
                        // object, land here and get the same error display.
                        ex.getMessage();
                        load_error.setVisibility(View.VISIBLE);
                        progress_bar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors leave the models already loaded in place and show the
                // try-again panel.
                Log.v("onErrorResponse", ""+error);
                load_error.setVisibility(View.VISIBLE);
                progress_bar.setVisibility(View.GONE);
                progress_barLoadMore.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No headers beyond Volley's defaults are added.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        }
                ;
        // One Volley queue, made by the first request, serves every later one.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(jsonObjectRequest);
    }

}
