/*
 * Shows the user's message list, filling it first from the JSON cached in UserInfo and then
 * refreshing it from the server each time the fragment is resumed or shown again. A successful
 * reply is merged into local storage through LocalJsonDataMaker and then read back, so the list
 * always shows the stored copy rather than the raw reply. Rows appear in reverse of the stored
 * array, so a row position maps to index length - 1 - position in both selectItem and deleteItem.
 * Tapping a row reads the latest message in that conversation and opens a screen chosen by its
 * type.
 */
package com.velrano.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velrano.R;
import com.velrano.Splash;
import com.velrano.adapters.DYPMsgListAdapterNew;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.pages.DYPMessageActivity;
import com.velrano.pages.DYPWebViewActivity;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.socks.zlistview.ZListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMessageFragment extends BaseFragmentNew implements RequestCallBackDelegate,DYPAdapterSelectCallback{

	ZListView   mListView;
	DYPMsgListAdapterNew adapter;

	JSONArray msgArray;


	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_message_list, container, false);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void initView() {
		tb.setVisibility(View.VISIBLE);
		tb.middle.setText("消息中心");
		tb.right.setVisibility(View.INVISIBLE);
		
		mListView = (ZListView) findViewById(R.id.z_listview);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				view.findViewById(R.id.iml_point_iv).setVisibility(View.GONE);
				
				// selectItem gets the list position minus one, so the row reported as position 1
				// selects item 0; the row's red dot view is hidden right away, before any storage
				// change.
				selectItem(position - 1);
			}
		});
		
		
	}

	@Override
	public void initData() {
		try {
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		
		if(msgArray.length()>0){
			initAdapterAndSetAdapter();
			hideEmptyView();
			hideLoadingView();
		}
		
		request4GetMsg();
	}
	
	private void initAdapterAndSetAdapter(){
		// A new adapter replaces any previous one each time this runs, so repeated initData calls
		// rebuild the list from the cache.
		adapter = new DYPMsgListAdapterNew(getActivity(), msgArray,this);
		mListView.setAdapter(adapter);
	}
	
	private void request4GetMsg(){
		
		// The reply comes back through requestSuccess or requestFail of this fragment.
		RequestHelper msgHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_SMSG_LIST, this);
		msgHelper.reqMethod = METHOD.GET;
		
		DYPRequstParams param = new DYPRequstParams();
		param.put("uid", UserInfo.getSingleton().getUserID());
		param.put("sid", UserInfo.getSingleton().getsId());
		msgHelper.requestWithParam(param);
	}
	
	/**
	 * Re-reads the stored array after the reply was merged; an existing adapter is only given the
	 * new array, while an empty result shows the no-messages view.
	 */
	private void updateDatas(){
		try {
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		
		if(msgArray.length()>0){
			
			if(adapter==null){
				initAdapterAndSetAdapter();
				hideEmptyView();
				hideLoadingView();
			}else{
				adapter.setArray(msgArray);
			}
			
			
			
		}else{
			hideLoadingView();
			showMYEmptyView();
		}
	}
	
	private void showMYEmptyView(){
		empty_img.setVisibility(View.INVISIBLE);
		empty_retry_bt.setVisibility(View.GONE);
		empty_msg_1.setText("没有消息记录");
		empty_msg_2.setVisibility(View.GONE);
	}
	
	@Override
	public void requestFail(int requestType, String error_msg) {
		showCustomToast("网络链接错误");
		hideLoadingView();
	}

	@Override
	public void requestSuccess(int requestType, JSONObject result) {
		
		
		// A missing or non-integer ret leaves -1, which goes down the same failure path as a
		// nonzero ret.
		int ret = -1;
		
		try{
			
			ret = result.getInt("ret");
			
		}catch(JSONException e){
			
		}
		
		if(ret !=0){
			requestFail(requestType, "数据格式错误");
			return;
		}
		
		switch (requestType){
		
		// requestType 20 is handled as the message-list reply; any other type is treated as a
		// format error.
		case 20://uid     int sid     string 
			try {
				// The new messages are merged into storage first, so updateDatas reads the
				// combined list.
				LocalJsonDataMaker.addMsgArray(result.getJSONArray("smsgs"));
				updateDatas();
				
				// Unread counters are cleared only after the merge succeeds; a missing smsgs array
				// skips them.
				UserInfo.getSingleton().setCountOfMsg(0);
				UserInfo.getSingleton().setHasNewMsg(0);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		
		default:
			requestFail(requestType, "数据格式错误");
			break;
		}
		
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			initData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * Values parsed from the nested data JSON in the 6, 8 and 11 branches, kept from the last such
	 * tap.
	 */
	private int _type,_sub_type;
	private String _owner_title;
	private JSONObject tmp;
	@Override
	public void selectItem(int position) {
		try {
			// Reverse mapping: with 5 entries, position 0 reads index 4.
			JSONObject obj = msgArray.getJSONObject(msgArray.length()-1-position);
			String nick = obj.getString("nick");
			long uid = obj.getLong("uid");
			// Each entry's data array holds its messages, and the last element is taken as the
			// latest; this local hides the field of the same name.
			JSONArray msgArray = obj.getJSONArray("data");
			
			JSONObject msgObj = msgArray.getJSONObject(msgArray.length()-1);
			int type = msgObj.optInt("type");
			
			// Clears the red-dot flag by position; several branches below also clear it by uid
			// alone.
			LocalJsonDataMaker.setNew4Msg(uid, 0, position);// 修改小红点标记
					
			switch(type){
			
			case 0:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				Intent intent = new Intent(getActivity(),DYPMessageActivity.class);
				intent.putExtra("TAG_OUID", uid);
				intent.putExtra("TAG_ONICK", nick);
				startActivity(intent);
				break;
			
			case 1:
			case 3:
			case 12:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				// other_data is a string holding JSON, so it is parsed again to read its id.
				DYPController.startOneShowPage(getActivity(), new JSONObject(msgObj.getString("other_data")).getString("id"));
				break;
			
			case 2:
			case 4:
				JSONObject other_data = new JSONObject(msgObj.getString("other_data"));
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				// The comment page gets mode 2 here, 3 for types 5 and 7, and 4 for types 6, 8 and
				// 11.
				DYPController.startOneCommentPage(getActivity(), 2, other_data.getString("id"), other_data.getString("data"),null,UserInfo.getSingleton().getUserID());
				
				break;
				
			case 5:
			case 7:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				other_data= new JSONObject(msgObj.getString("other_data"));
				DYPController.startOneCommentPage(getActivity(), 3, other_data.getString("id"), other_data.getString("data"),null,UserInfo.getSingleton().getUserID());
				
				break;
				
			case 6:
			case 8:
				
				other_data = new JSONObject(msgObj.getString("other_data"));
				String data = other_data.getString("data");
				// For these types the data field is itself JSON carrying type, sub_type and
				// owner_title; owner_title becomes the page title.
				tmp = new JSONObject(data);
				_type = tmp.getInt("type");
				_sub_type = tmp.getInt("sub_type");
				_owner_title = tmp.getString("owner_title");
				
				DYPController.startOneCommentPage(getActivity(), 4, other_data.getString("id"), _owner_title,null,UserInfo.getSingleton().getUserID());
				
				break;
				
			case 9:
				other_data = new JSONObject(msgObj.getString("other_data"));
				data = other_data.getString("data");
				
				if (data.startsWith("dyp://open/show/")) {
					
					DYPController.startOneShowPage(getActivity(), data.substring(data.lastIndexOf("/")+1));
					
				}else if (data.startsWith("dyp://open/fishery/")) {
					
					DYPController.startOneFisheryPage(getActivity(), data.substring(data.lastIndexOf("/")+1),"0");
					
				}else if (data.startsWith("dyp://open/shop/")) {
					
					DYPController.startOneShopPage(getActivity(), data.substring(data.lastIndexOf("/")+1));
					
				}else if (data.startsWith("dyp://open/activity/")) {
					
					DYPController.startOneActPage(getActivity(), data.substring(data.lastIndexOf("/")+1));
					
				}else if (data.startsWith("dyp://open/url/")) {
					
					Intent i=new Intent(getActivity(),DYPWebViewActivity.class);
					// Only the prefix is cut off, so a URL that contains slashes itself reaches
					// the web view whole.
					i.putExtra("url", data.substring("dyp://open/url/".length()));
					startActivity(i);
					
				}else{
					// unknown link: fall back to opening the show by id
					DYPController.startOneShowPage(getActivity(), new JSONObject(msgObj.getString("other_data")).getString("id"));
				}
				break;
				
			case 10:
				DYPController.startOneShowPage(getActivity(), new JSONObject(msgObj.getString("other_data")).getString("id"));
				break;
				
			case 11:
				
				other_data = new JSONObject(msgObj.getString("other_data"));
				data = other_data.getString("data");
				
				tmp = new JSONObject(data);
				_type = tmp.getInt("type");
				_sub_type = tmp.getInt("sub_type");
				_owner_title = tmp.getString("owner_title");
				
				// Unlike types 6 and 8, this call passes "[]" and a null user ID.
				DYPController.startOneCommentPage(getActivity(), 4, other_data.getString("id"), _owner_title, "[]",null);
				break;
				
			default:
				// An unknown type goes back to Splash with CLEAR_TOP.
				Intent newIntent = new Intent(getActivity(),Splash.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
				
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			showCustomToast("数据解析失败");
		}
	}


	@Override
	public void deleteItem(int pos) {
		
		JSONArray tmp = new JSONArray();
		
		for(int i=0 ; i<msgArray.length() ; i++){
			
			if(i==msgArray.length()-1-pos){
				//pass
			}else{
				
				try {
					tmp.put(msgArray.getJSONObject(i));
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
		}
		
		// Stored data is updated with the same display position before the adapter gets the
		// rebuilt array.
		LocalJsonDataMaker.delMsg(-1L, pos);
		msgArray = tmp;
		adapter.setArray(msgArray);
	}

}
