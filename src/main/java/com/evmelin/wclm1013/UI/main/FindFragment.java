/*
 * Shows the "发现" tab: an auto-advancing ad carousel above a grid of products, each opening a URL.
 * On the fragment's first activity creation it fills both views from JSON text cached in files,
 * then sends two XML POST requests through RequestTask every time the activity is created. A reply
 * with status 1 is rendered and written back to the cache, while any other status deletes the
 * cache file and empties the view. A background scheduled executor drives the carousel by posting
 * messages to a main-thread Handler, and that executor is shut down when the view is destroyed.
 */
package com.evmelin.wclm1013.UI.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1013.adapter.AdsViewPagerAdapter;
import com.evmelin.wclm1013.adapter.GridViewAdapter;
import com.evmelin.wclm1013.mode.GridItemInfo;
import com.evmelin.wclm1013.request.RequestTask;
import com.evmelin.wclm1013.request.RequestTaskInterface;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.FileUtils;
import com.evmelin.wclm1013.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFragment extends Fragment{
    private static final String TAG = "FindFragment";

    // 轮播广告
    private ViewPager mLuboAdsViewPager;
    private AdsViewPagerAdapter mAdsViewPagerAdapter;
    /**
     * Product entries parsed from the latest JSON, cleared and refilled in place by
     * getProductListFromLocal and shared with the grid adapter built from it.
     */
    private List<GridItemInfo> mGridItemInfos = new ArrayList<GridItemInfo>();
    private GridViewAdapter mGridViewAdapter;
    private GridView mgvProductListView;

    private TextView mTitle;

    /**
     * Reads, writes and deletes the two cached JSON text files under Common.getDialImageDirPath().
     */
    private FileUtils mFileUtils;

    /**
     * Kept across onCreateView calls so the same inflated layout and its adapters survive while
     * the fragment instance lives.
     */
    private View mView;

    /**
     * Null only before the first onActivityCreated, so it also marks whether the cached data has
     * been loaded yet.
     */
    RequestQueue mRequestQueue = null;
    /**
     * Image URLs and their click-target URLs are parallel lists: index i of one belongs to index i
     * of the other.
     */
    private ArrayList<String> mlbImageUrls = new ArrayList<String>();
    private ArrayList<String> mlbImageToUrls = new ArrayList<String>();
    /**
     * Drives the carousel timer; replaced in startPlay and shut down in stopPlay.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage runs there and may touch the ViewPager.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message moves the carousel forward by exactly one page, with no check against
            // the page count here.
            mLuboAdsViewPager.setCurrentItem(mLuboAdsViewPager.getCurrentItem() + 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFileUtils = new FileUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A View can have only one parent, so a reused mView is first detached from its previous
        // container before being returned again.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_find,null);

            mLuboAdsViewPager = (ViewPager)mView.findViewById(R.id.ads_commend_vp);//轮播广告
            mTitle = (TextView)mView.findViewById(R.id.tv_title);
            mTitle.setText("发现");
            mgvProductListView = (GridView)mView.findViewById(R.id.gv_product_list);
            initListener();
        }else{
            ViewGroup vp = (ViewGroup) mView.getParent();
            if (vp != null) {
                vp.removeView(mView);
            }
        }


        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached ads and products are loaded only on the first call, giving an immediate display
        // before the network answers; later calls reuse the views already filled.
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(getActivity());
            getlbAdsFromLocal(null);
            getProductListFromLocal(null);
        }
        // Empties the Volley queue's cache so requests on this queue are not answered from stored
        // responses.
        mRequestQueue.getCache().clear();

        request_lubo();
        request_product_list2();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the timer so it no longer posts pager moves once the view is gone.
        stopPlay();
    }

    /**
     * Tapping a grid cell opens OpenUrlActivity with the item's title and target URL; the cast
     * relies on the grid adapter returning GridItemInfo objects.
     */
    private void initListener(){
        mgvProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GridItemInfo gridItemInfo = (GridItemInfo) adapterView.getItemAtPosition(i);

                Intent intent = new Intent(getActivity(), OpenUrlActivity.class);

                intent.putExtra("title", gridItemInfo.getTitle());
                intent.putExtra("url", gridItemInfo.getImageToUrl());

                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * With a null argument the ad JSON comes from the cache file; with an array it comes from the
     * network and is saved after being shown. In both cases it rebuilds the two URL lists and
     * refreshes the carousel.
     */
    private void getlbAdsFromLocal(JSONArray dataArr){
        JSONArray array = null;
        if(dataArr == null){
            try {
                String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
                // No cached file yet means nothing to show, so the method ends without touching
                // the carousel.
                if(str == null){
                    return;
                }

                Log.i(TAG, "本地读取 = " + str, true);

                array = new JSONArray(str);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{

            try {
                String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
                if(str != null){
                    JSONArray oldArr = new JSONArray(str);
                    if((oldArr != null) && oldArr.equals(dataArr)){
                        return;
                    }
                }
            }catch (Exception e){
            }

            // Network data is used as is, so it is both displayed below and written to the cache
            // at the end.
            array = dataArr;
        }


        // 本地读取和网络请求到的数据才处理
        try {
            JSONObject jsonObject;
            ArrayList<String> imgList = new ArrayList<String>();
            // Cleared before the loop so that, after it, the click URLs line up by index with
            // imgList.
            mlbImageToUrls.clear();
            for(int i = 0;i < array.length();i++){
                jsonObject = array.getJSONObject(i);
                // Entries whose "img" is empty are skipped in both lists together, keeping the
                // indices paired; for example, entries with images "a", "", "b" give two pages,
                // "a" and "b".
                if(!jsonObject.getString("img").equals("")){
                    String imgUrl = jsonObject.getString("img");
                    String url = jsonObject.getString("url");

                    imgList.add(imgUrl);
                    mlbImageToUrls.add(url);

                    Log.i(TAG, "imgUrl = " + imgUrl, true);

                }
            }

            // The carousel is updated only when at least one image was found; an array with no
            // usable images leaves the current pages showing.
            if(imgList != null && imgList.size() > 0){
                mlbImageUrls = imgList;
                if(mAdsViewPagerAdapter == null){
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(imgList, mlbImageToUrls, getActivity());
                    mLuboAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    // startPlay is called on both branches, so each refresh restarts the timer
                    // from its first delay.
                    startPlay();
                }else{
                    mAdsViewPagerAdapter.setImageUrlList(imgList);
                    startPlay();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        //从网络请求的数据才去保存本地
        if(dataArr != null){
            try {
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mCommendTxtFileName, array.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as getlbAdsFromLocal but for the product grid: read from the cache file when the
     * argument is null, otherwise show the given array and save it.
     */
    private void getProductListFromLocal(JSONArray dataArr){
        JSONArray array = null;
        if(dataArr == null){
            try {
                String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mProductTxtFileName);
                if(str == null){
                    return;
                }

                Log.i(TAG, "产品列表 本地读取 = " + str, true);

                array = new JSONArray(str);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{

            try {
                String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mProductTxtFileName);
                if(str != null){
                    JSONArray oldArr = new JSONArray(str);
                    if((oldArr != null) && oldArr.equals(dataArr)){
                        return;
                    }
                }
            }catch (Exception e){
            }

            array = dataArr;
        }


        // 本地读取和网络请求到的数据才处理
        try {
            JSONObject jsonObject;

            // The shared list is refilled in place; entries with an empty "img" are left out, and
            // "des" becomes the cell title.
            mGridItemInfos.clear();
            for(int i = 0;i < array.length();i++){
                jsonObject = array.getJSONObject(i);
                if(!jsonObject.getString("img").equals("")){
                    GridItemInfo gridItemInfo = new GridItemInfo();
                    String imgUrl = jsonObject.getString("img");
                    String url = jsonObject.getString("url");
                    String title = jsonObject.getString("des");

                    gridItemInfo.setImageToUrl(url);
                    gridItemInfo.setImageUrl(imgUrl);
                    gridItemInfo.setTitle(title);

                    mGridItemInfos.add(gridItemInfo);

                    Log.i(TAG, " 产品列表 imgUrl = " + imgUrl, true);

                }
            }

            if(mGridItemInfos != null && mGridItemInfos.size() > 0){
                // A new adapter is set on each successful parse rather than notifying the old one.
                mGridViewAdapter = new GridViewAdapter(getActivity(), mGridItemInfos);
                mgvProductListView.setAdapter(mGridViewAdapter);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        //从网络请求的数据才去保存本地
        if(dataArr != null){
            try {
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mProductTxtFileName, array.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Volley version of the ad request: posts the XML body built in getBody and handles the JSON
     * reply like request_lubo. Errors reach an empty listener, so a failed request changes
     * nothing.
     */
    private void request_advert(){
        String url = Common.submitQueryPicPath();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Status 1 carries the "data" array; any other status is treated as "no ads",
                    // which removes the cache file and shows an empty carousel.
                    if(jsonObject != null && jsonObject.getInt("status") == 1){
                        JSONArray dataArr = jsonObject.getJSONArray("data");

                        getlbAdsFromLocal(dataArr);
                        Log.i(TAG, "广告信息 = " + dataArr.toString(), true);
                    }else{
                        // Clearing is done only if ads are currently shown, so an empty carousel
                        // is not rebuilt again.
                        if(mlbImageUrls.size() > 0){
                            mFileUtils.deleteFile(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
                            mlbImageToUrls.clear();
                            mlbImageUrls.clear();
                            // The emptied lists are handed to a fresh adapter, so the pager shows
                            // no pages.
                            mAdsViewPagerAdapter = new AdsViewPagerAdapter(mlbImageUrls, mlbImageToUrls, getActivity());
                            mLuboAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){
            @Override
            public byte[] getBody() {
                byte[] body;
                // The request body is a small XML document naming the picture type plus the user's
                // id and phone taken from Common.
                String datamsg =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                "<data>" +
                                "<type>commentation_pic</type>" +
                                "<uid>" + Common.mInfoId + "</uid>" +
                                "<phone>"+Common.myPhone+"</phone>" +
                                "</data>";
                try {
                    // Encoded as UTF-8 to match the XML declaration; the fallback uses the
                    // platform default charset.
                    body = datamsg.getBytes("utf-8");
                } catch (Exception e) {
                    body = datamsg.getBytes();
                }
                return body;
            }
        };

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the commentation_pic query through RequestTask and passes a status-1 "data" array to
     * getlbAdsFromLocal. A null result means no usable reply and leaves the carousel as it is.
     */
    private void request_lubo(){
        String url = Common.submitQueryPicPath();

        String requestParam =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<data>" +
                "<type>commentation_pic</type>" +
                "<uid>" + Common.mInfoId + "</uid>" +
                "<phone>"+Common.myPhone+"</phone>" +
                "</data>";

        RequestTask requestTask = new RequestTask(new RequestTaskInterface() {
            @Override
            public void postExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // Any status other than 1 clears the cached ads and the carousel, as in
                        // request_advert.
                        if(jsonObject.getInt("status") == 1){
                            JSONArray dataArr = jsonObject.getJSONArray("data");

                            getlbAdsFromLocal(dataArr);
                            Log.i(TAG, "广告信息 = " + dataArr.toString(), true);
                        }else{
                            if(mlbImageUrls.size() > 0){
                                mFileUtils.deleteFile(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
                                mlbImageToUrls.clear();
                                mlbImageUrls.clear();
                                mAdsViewPagerAdapter = new AdsViewPagerAdapter(mlbImageUrls, mlbImageToUrls, getActivity());
                                mLuboAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, url, requestParam, "POST", getActivity());

        // All request details go through the constructor, so execute gets an empty argument array.
        requestTask.execute(new String[0]);
    }

    /**
     * Volley variant of the product request with body type product_list_pic; its reply handling
     * mirrors request_product_list2.
     */
    private void request_product_list(){
        String url = Common.submitQueryPicPath();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString(), true);
                try {
                    if(jsonObject != null && jsonObject.getInt("status") == 1){
                        JSONArray dataArr = jsonObject.getJSONArray("data");

                        getProductListFromLocal(dataArr);
                        Log.i(TAG, "产品列表 = " + dataArr.toString(), true);

                    }else{
                        // The grid and its cache file are cleared only when it currently shows
                        // items.
                        if(mGridItemInfos.size() > 0){
                            mFileUtils.deleteFile(Common.getDialImageDirPath(), Common.mProductTxtFileName);
                            mGridItemInfos.clear();
                            mGridViewAdapter = new GridViewAdapter(getActivity(), mGridItemInfos);
                            mgvProductListView.setAdapter(mGridViewAdapter);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){
            @Override
            public byte[] getBody() {
                byte[] body;
                String datamsg =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                "<data>" +
                                "<type>product_list_pic</type>" +
                                "<uid>" + Common.mInfoId + "</uid>" +
                                "<phone>"+Common.myPhone+"</phone>" +
                                "</data>";
                try {
                    body = datamsg.getBytes("utf-8");
                } catch (Exception e) {
                    body = datamsg.getBytes();
                }
                return body;
            }
        };

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the product_list_pic query through RequestTask; a status-1 reply feeds
     * getProductListFromLocal, any other status empties the grid and deletes its cache, and a null
     * result is ignored.
     */
    private void request_product_list2(){
        String url = Common.submitQueryPicPath();

        String requestParam =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<data>" +
                        "<type>product_list_pic</type>" +
                        "<uid>" + Common.mInfoId + "</uid>" +
                        "<phone>"+Common.myPhone+"</phone>" +
                        "</data>";

        RequestTask requestTask = new RequestTask(new RequestTaskInterface() {
            @Override
            public void postExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if(jsonObject.getInt("status") == 1){
                            JSONArray dataArr = jsonObject.getJSONArray("data");

                            getProductListFromLocal(dataArr);
                            Log.i(TAG, "产品列表 = " + dataArr.toString(), true);
                        }else{
                            // Rebuilding the adapter on the emptied shared list makes the grid
                            // show nothing.
                            if(mGridItemInfos.size() > 0){
                                mFileUtils.deleteFile(Common.getDialImageDirPath(), Common.mProductTxtFileName);
                                mGridItemInfos.clear();
                                mGridViewAdapter = new GridViewAdapter(getActivity(), mGridItemInfos);
                                mgvProductListView.setAdapter(mGridViewAdapter);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, url, requestParam, "POST", getActivity());

        requestTask.execute(new String[0]);
    }

    /**
     * Any earlier executor is shut down before it is replaced. Otherwise two timers would each
     * advance the pager. The first slide comes after 1 s, then one every 4 s. No timer starts once
     * the view is destroyed, as a late network answer would otherwise start one that nothing stops.
     */
    private void startPlay() {
        if (getView() == null)
            return;
        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Ticks fall at 1, 5, 9 and 13 seconds, so 13 seconds after start the carousel has
        // advanced four pages.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4,
                TimeUnit.SECONDS);
    }

    /**
     * shutdown lets a tick already running finish but schedules no more; the executor reference is
     * kept, and shutting it down again in startPlay has no effect.
     */
    private void stopPlay() {
        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
    }

    /**
     * Runs on the executor's thread, which must not touch views, so it only posts an empty message
     * that the main-thread Handler turns into a page move.
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            synchronized (mLuboAdsViewPager) {
                mHandler.obtainMessage().sendToTarget();
            }
        }

    }
}
