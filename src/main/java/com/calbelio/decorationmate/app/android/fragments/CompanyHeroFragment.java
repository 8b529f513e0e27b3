/*
 * Shows a paged ranking list of users loaded from a remote service, with pull-to-refresh and
 * load-more. The fragment's view is inflated in onCreateView, and onActivityCreated wires up the
 * list, dialog and back button once before triggering the first load. Each response is parsed into
 * the shared items list, which the inner adapter renders as rows with rank, medal, avatar and
 * counts. The page counter moves forward only after a page is parsed successfully, so it decides
 * what the next load-more asks for.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业英雄
 *
 */
public class CompanyHeroFragment extends Fragment implements View.OnClickListener,PullRefreshListener {

	/**
	 * Its footer doubles as the load-more indicator and is shown only when the last page came back
	 * full.
	 */
	private PullToRefreshSwipeMenuListView listView;
	private TextView emptyView;
	private View backButton;
	private LoadingDialog loadingDialog;
	
	private LayoutInflater inflater;
	
	/**
	 * Filled by the load callback and read by the adapter, so it must only change on the thread
	 * that notifies the adapter.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();

	private UserRankAdapter adapter = new UserRankAdapter();
	private boolean initialized = false;
	
	private View rootView;
	/**
	 * Next page to request, 1-based; reset to 1 on refresh and incremented after each parsed
	 * response.
	 */
	private int page = 1;
	private int pageSize = 10;
	
	private ProjectApi api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Guards against binding listeners and starting a second initial load if the activity is
		// created again for the same fragment instance.
		if(!initialized){
			initialized = true;
			
			emptyView = (TextView)rootView.findViewById(R.id.txtNoneResult);
			listView = (PullToRefreshSwipeMenuListView)rootView.findViewById(R.id.listView);
			backButton = rootView.findViewById(R.id.btnBack);
			
			loadingDialog = new LoadingDialog(this.getActivity());
			inflater = LayoutInflater.from(this.getActivity());
			api = new ProjectRestClient();
			
			backButton.setOnClickListener(this);
			
			listView.setAdapter(adapter);
			listView.setPullRefreshEnable(true);
			listView.setPullLoadEnable(true);
			listView.setRefreshListener(this);
			// Hidden until a response shows there may be more rows.
			listView.getFooterView().setVisibility(View.GONE);
			loadData(true,true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_companypage_hero, null);
		return rootView;
	}
	
	/**
	 * A refresh or a first load with the progress dialog always restarts from page 1; a plain
	 * load-more keeps the current page.
	 */
	private void loadData(boolean refresh,boolean openProgress){
		if(refresh || openProgress){
			page = 1;
		}
		
		if(openProgress){
			loadingDialog.show();
		}
		
		UserService srv = new UserService();
		srv.updateProfile("user","3", ""+page, ""+pageSize,null, new UserService.ResultCallback(){
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(Object result) {
				// Runs before parsing so the dialog and pull indicators stop even if the JSON
				// below throws.
				finishLoading();
				
				try{
					// Page 1 replaces the list; later pages append to it.
					if(page==1){
						items.clear();
					}
					
					JSONObject json = new JSONObject(result.toString());
					JSONObject myself = json.getJSONObject("myself");
					// The user's own entry is put above the ranked rows only on the first page and
					// only if it has at least one key; this code gives it no "rank" value.
					if (myself.keys().hasNext() && page==1) {
						items.add(myself);
					}
					JSONArray rows = json.getJSONArray("stats");
					for (int i = 0; i < rows.length(); i++) {
						JSONObject item = rows.getJSONObject(i);
						// The rank is the row's place in the whole ranking, whether or not "myself"
						// heads the list.
						item.put("rank",(page-1)*pageSize+i+1);
						items.add(item);
					}
					adapter.notifyDataSetChanged();
					// On an exception or an error the counter is not advanced, so the next
					// load-more retries the same page.
					page++;
					if(items.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
					
					// A short page ends the list: with pageSize 10, 7 rows hide the footer, while
					// 10 rows keep it visible because another page may exist.
					if(rows.length()<pageSize){
						listView.getFooterView().setVisibility(View.GONE);
					}else{
						listView.getFooterView().setVisibility(View.VISIBLE);
					}
				}catch (Exception ex) {
					ex.printStackTrace();
					// Items may already have been cleared or partly filled, so the list is
					// refreshed to match them.
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onError(Exception error) {
				finishLoading();
				// On failure the items already shown stay as they are.
				DialogUtils.handleError(getActivity(), error);
			}
		});
	};
	
	@Override
	public void onRefresh() {
		loadData(true,false);
	}

	@Override
	public void onLoadMore() {
		loadData(false,false);
	}

	private void finishLoading(){
		loadingDialog.dismiss();
		listView.stopRefresh();
		listView.stopLoadMore();
	}
	
	class UserRankAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			final JSONObject item = items.get(position);
			
			if(convertView==null){
				convertView = inflater.inflate(R.layout.activity_alldata_user_item, parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			
			if(position == 0){
				holder.lineView.setVisibility(View.VISIBLE);
			}else{
				holder.lineView.setVisibility(View.GONE);
			}
			
			// Falls back to the given text when no usable rank is present, and then no medal is
			// shown.
			String no = JsonUtils.optNonEmptyString(item, "rank", "无");
			// Only the string values "1" to "3" get a medal; every other row hides the medal so a
			// recycled view does not keep an old one.
			if(no.equals("1")){
				holder.medalView.setVisibility(View.VISIBLE);
				holder.medalView.setImageResource(R.mipmap.gold_medal);
			}else if(no.equals("2")){
				holder.medalView.setVisibility(View.VISIBLE);
				holder.medalView.setImageResource(R.mipmap.silver_medal);
			}else if(no.equals("3")){
				holder.medalView.setVisibility(View.VISIBLE);
				holder.medalView.setImageResource(R.mipmap.bronze_medal);
			}else{
				holder.medalView.setVisibility(View.GONE);
			}
			
			holder.noView.setText(""+no);
			String name = JsonUtils.optNonEmptyString(item, "name", "");
			holder.nameView.setText(name);
			// Uses the last two characters as avatar text, e.g. "ABCD" becomes "CD".
			if(name.length()>2){
				holder.headText.setText(name.substring(name.length()-2));
			}else{
				holder.headText.setText(name);
			}
			
			String headImg = JsonUtils.optNonEmptyString(item, "head_image", "");
			if(!Strings.isEmpty(headImg)){
				Picasso.with(getActivity())
					.load(headImg)
					.placeholder(R.color.user_header_default_background)
					.resize(200, 200)
					.centerCrop()
					.into(holder.headImage,new Callback() {
						@Override
						public void onSuccess() {
							// Clears the text placeholder once the photo is loaded so it does not
							// show over the image.
							holder.headText.setText("");
						}
						
						@Override
						public void onError() {
						}
					});
			}else{
				// Cancels any load still pending from the row this view showed before, so a late
				// image cannot land in this row.
				Picasso.with(getActivity()).cancelRequest(holder.headImage);
				holder.headImage.setImageDrawable(null);
			}
			
			int viewCount = JsonUtils.optInt(item, "view_count", 0);
			holder.countView.setText(""+viewCount);
			
			int shareCount = JsonUtils.optInt(item, "shared_count", 0);
			holder.shareCountView.setText(""+shareCount);
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views in the view tag so recycled rows skip the lookups.
		 */
		class ViewHolder{
			TextView noView;
			RoundedImageView headImage;
			TextView headText;
			TextView nameView;
			TextView countView;
			View lineView;
			ImageView medalView;
			TextView shareCountView;
			
			public ViewHolder(View convertView) {
				noView = (TextView)convertView.findViewById(R.id.txtNo);
				headImage = (RoundedImageView)convertView.findViewById(R.id.head_img);
				headText = (TextView)convertView.findViewById(R.id.txtHeadText);
				nameView = (TextView)convertView.findViewById(R.id.txtUserName);
				countView = (TextView)convertView.findViewById(R.id.txtCount);
				lineView = convertView.findViewById(R.id.viewLine);
				medalView = (ImageView)convertView.findViewById(R.id.imgMedal);
				shareCountView = (TextView)convertView.findViewById(R.id.txtShareCount);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The back button closes the whole hosting activity.
		if(v==backButton){
			this.getActivity().finish();
		}
	}
}
