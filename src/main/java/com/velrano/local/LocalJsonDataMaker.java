/*
 * Keeps the user's favourite lists (friends, shows, fisheries, shops, URLs) and the message
 * sessions as JSON array strings held by the UserInfo singleton. Every method reads the whole
 * string, parses it into a fresh JSONArray, reads or rebuilds it, and writes the whole string
 * back, so returned objects are parsed copies and editing them changes nothing until it is saved
 * again. Message sessions are kept oldest first: incoming messages move their session to the end,
 * and the position-based methods count from that end.
 */
package com.velrano.local;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalJsonDataMaker {
	@SuppressWarnings("unused")
	private Gson gson=new Gson();

	//-------------------------------好友-------------------------------------
	
	public static JSONObject getFriendInfoJson(String id){
	    JSONObject jo=null;
       try {
	       // Returns the first entry whose raw dst_uid value equals id. A dst_uid stored as a
	       // number never equals the String id. An empty or unparsable stored string throws inside
	       // the try, and the method returns null.
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavFriendList());
	       for (int i = 0; i < arr.length(); i++) {
	    	   jo=arr.getJSONObject(i);
	    	   if(jo.get("dst_uid").equals(id)){
	    		   return jo;
	    	   }
	       }
	       
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	
       return null;
	}
	
	/**
	 * 添加朋友进列表
	 * @param obj
	 */
	public static void addFriendFav(JSONObject obj){
		
		try {
			String jsonStr=UserInfo.getSingleton().getFavFriendList();
			JSONArray arr;
			// The empty case is handled here because new JSONArray("") throws a JSONException.
			if(jsonStr.equals("")){//第一次为空
				 arr=new JSONArray();
			}else{
				 arr=new JSONArray(jsonStr);
			}
			
			JSONObject jo;
			JSONArray newArr=new JSONArray();
			// obj goes first and every older entry with a different dst_uid follows it, so
			// re-adding a friend moves them to the front. For example, stored [A(1), B(2)] plus
			// B'(2) gives [B', A].
			newArr.put(obj);
			for (int i = 0; i < arr.length(); i++) {
				jo=(JSONObject) arr.get(i);
				// The stored side is read with getString, which turns a number into text, but
				// obj's value is compared as it is. The duplicate is only dropped when obj holds
				// dst_uid as a String. An entry with no dst_uid throws here, and nothing is saved.
				if((!(jo.getString("dst_uid").equals(obj.get("dst_uid"))))){
					newArr.put(jo);
				}
			}
			UserInfo.getSingleton().setFavFriendList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		
	}
	
	/**
	 * 从JSONArray中删除
	 */
	public static void delFriendFav(String id){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavFriendList());
	       JSONObject jo;
           JSONArray newArr=new JSONArray();
	       // Keeps every entry whose dst_uid differs from id, in stored order. If any entry lacks
	       // dst_uid, the exception stops the rebuild and storage is left as it was.
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       if(!jo.getString("dst_uid").equals(id)){
	    	    	   newArr.put(jo);
	    	       }
            }
	       
	       UserInfo.getSingleton().setFavFriendList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	
	public static JSONArray getFriendFavAll(){
		JSONArray arr=null;
		try {
	        // Returns null when the stored string is empty or does not parse, so callers must
	        // check for null.
	        arr=new JSONArray(UserInfo.getSingleton().getFavFriendList());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		return arr;
	}
	

	
	
	//-----------------------------放生池---------------------
	public static void addShowFav(JSONObject obj){
		try {
			String jsonStr=UserInfo.getSingleton().getFavShowList();
			JSONArray arr;
			if(jsonStr.equals("")){//第一次为空
				 arr=new JSONArray();
			}else{
				 arr=new JSONArray(jsonStr);
			}
			
			JSONArray newArr=new JSONArray();
			// This prepends with no duplicate check, unlike the friend list, so adding the same
			// show twice stores two entries.
			newArr.put(obj);
			for (int i = 0; i < arr.length(); i++) {
				newArr.put(arr.get(i));
			}
			UserInfo.getSingleton().setFavShowList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }

		
	}
	public static void delShowFav(String showid){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavShowList());
	       JSONObject jo;
           JSONArray newArr=new JSONArray();
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // Removes every entry with a matching showid, not just the first.
	    	       if(!jo.getString("showid").equals(showid)){
	    	    	   newArr.put(jo);
	    	       }
            }
	       
	       UserInfo.getSingleton().setFavShowList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	
	public static JSONArray getShowFavAll(){
		JSONArray arr=null;
		try {
	        // Returns null on an empty or unparsable string.
	        arr=new JSONArray(UserInfo.getSingleton().getFavShowList());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		return arr;
	}

	//-----------------------------渔场---------------------
	public static void addFisheryFav(JSONObject obj){
		try {
			String jsonStr=UserInfo.getSingleton().getFavFisheryList();
			JSONArray arr;
			if(jsonStr.equals("")){//第一次为空
				 arr=new JSONArray();
			}else{
				 arr=new JSONArray(jsonStr);
			}
			
			JSONArray newArr=new JSONArray();
			// This also prepends without checking for duplicates. isFavedFishery reports whether
			// an id is already present.
			newArr.put(obj);
			for (int i = 0; i < arr.length(); i++) {
				newArr.put(arr.get(i));
			}
			UserInfo.getSingleton().setFavFisheryList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }

		
	}
	public static boolean isFavedFishery(String fisheryId){
		try {
			// A null result means nothing is stored, which counts as not favourited.
			JSONArray arr=getFisheryFavAll();
			if(arr==null){
				return false;
			}
			for (int i = 0; i < arr.length(); i++) {
				// optString gives "" for an entry without fisheryid, so such entries just fail to
				// match instead of throwing. fisheryId must be non-null, because the call is made
				// on it and is not caught.
				if(fisheryId.equals(arr.getJSONObject(i).optString("fisheryid"))){
					return true;
				}
			}
        } catch (JSONException e) {
	        e.printStackTrace();
        }

		return false;
	}
	public static void delFisheryFav(String fisheryId){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavFisheryList());
	       JSONObject jo;
           JSONArray newArr=new JSONArray();
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // Drops every entry whose fisheryid equals fisheryId. An entry missing the key
	    	       // aborts the whole deletion.
	    	       if(!jo.getString("fisheryid").equals(fisheryId)){
	    	    	   newArr.put(jo);
	    	       }
            }
	       
	       UserInfo.getSingleton().setFavFisheryList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	
	public static JSONArray getFisheryFavAll(){
		JSONArray arr=null;
		try {
	        // Returns null on an empty or unparsable string. isFavedFishery relies on this.
	        arr=new JSONArray(UserInfo.getSingleton().getFavFisheryList());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		return arr;
	}

	
	
	//-----------------------------溪钓店---------------------
	public static void addShopFav(JSONObject obj){
		try {
			String jsonStr=UserInfo.getSingleton().getFavShopList();
			JSONArray arr;
			if(jsonStr.equals("")){//第一次为空
				 arr=new JSONArray();
			}else{
				 arr=new JSONArray(jsonStr);
			}
			
			JSONArray newArr=new JSONArray();
			// This prepends the new shop ahead of the stored ones, without a duplicate check.
			newArr.put(obj);
			for (int i = 0; i < arr.length(); i++) {
				newArr.put(arr.get(i));
			}
			UserInfo.getSingleton().setFavShopList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }

		
	}
	public static boolean isFavedShop(String shopid){
		try {
			JSONArray arr=getShopFavAll();
			if(arr==null){
				return false;
			}
			for (int i = 0; i < arr.length(); i++) {
				// This works the same as isFavedFishery, keyed on shopid. shopid must be non-null.
				if(shopid.equals(arr.getJSONObject(i).optString("shopid"))){
					return true;
				}
			}
        } catch (JSONException e) {
	        e.printStackTrace();
        }

		return false;
	}
	public static void delShopFav(String shopid){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavShopList());
	       JSONObject jo;
           JSONArray newArr=new JSONArray();
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // Every entry with this shopid is removed. The other entries keep their order.
	    	       if(!jo.getString("shopid").equals(shopid)){
	    	    	   newArr.put(jo);
	    	       }
            }
	       
	       UserInfo.getSingleton().setFavShopList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}	
	
	public static JSONArray getShopFavAll(){
		JSONArray arr=null;
		try {
	        // Returns null on an empty or unparsable string.
	        arr=new JSONArray(UserInfo.getSingleton().getFavShopList());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		return arr;
	}

	
	
	
	//------------------------其他URL-----------------------------
	
	
	public static void addUrlFav(JSONObject obj){
		
		try {
			String jsonStr=UserInfo.getSingleton().getFavUrlList();
			JSONArray arr;
			if(jsonStr.equals("")){//第一次为空
				 arr=new JSONArray();
			}else{
				 arr=new JSONArray(jsonStr);
			}
			
			// URLs are appended at the end, unlike the other lists, which prepend, and duplicates
			// are not checked.
			arr.put(obj);
			UserInfo.getSingleton().setFavUrlList(arr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		
	}
	
	
	/**
	 * 从JSONArray中删除
	 */
	public static void delUrlFav(String url){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavUrlList());
	       JSONObject jo;
           JSONArray newArr=new JSONArray();
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // URL entries are identified by their "data" field. Every entry whose data
	    	       // equals url is dropped.
	    	       if(!jo.getString("data").equals(url)){
	    	    	   newArr.put(jo);
	    	       }
            }
	       
	       UserInfo.getSingleton().setFavUrlList(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	
	
	public static JSONObject getUrlFav(String url){
	    JSONObject jo=null;
       try {
    	   JSONArray arr=new JSONArray(UserInfo.getSingleton().getFavUrlList());
	       for (int i = 0; i < arr.length(); i++) {
	    	   jo=arr.getJSONObject(i);
	    	   // Scans in stored order, so with duplicates the oldest matching entry is returned.
	    	   // An entry without "data" throws, and the method returns null.
	    	   if(jo.getString("data").equals(url)){
	    		   return jo;
	    	   }
           }
	       
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	
       return null;
	}
	
	
	public static JSONArray getUrlFavAll(){
		JSONArray arr=null;
		try {
	        // Returns null on an empty or unparsable string.
	        arr=new JSONArray(UserInfo.getSingleton().getFavUrlList());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
		return arr;
	}
	
	
	
	
	
	
	
	
	
	//-------------------------------消息中心------------------------
	// 每条会话: {uid:..., "nick":..., "data":[{"msg":...,"send_uid":...,"send_nick":...,"time":...},...], "type":..., "new":...}
	
	public static void addMsg(String json){
	}
	
	/**
	 * Records a message the user sent. The item's send_uid comes from objJson's uid, and the
	 * session is keyed by dst_uid. time is Unix seconds. JSON errors are logged, and a missing
	 * msg, uid or dst_uid drops the message.
	 */
	public static void addMsg4ME(JSONObject objJson){
		
			if(objJson==null)return ;
			try {
	            JSONObject item=new JSONObject();
	            //{msg:...,send_uid:...,send_nick:...,time:...}
	            item.put("msg", objJson.getString("msg"));
	            item.put("send_uid", objJson.getLong("uid"));
	            item.put("send_nick", objJson.get("nick"));
	            item.put("time", System.currentTimeMillis()/1000);

	            // The stored string must be at least "[]". An empty string throws here and the
	            // message is dropped.
	            JSONArray all_items=new JSONArray(UserInfo.getSingleton().getMsgArray());
	            for(int index_old=0;index_old<all_items.length();index_old++){
	            	JSONObject obj=all_items.getJSONObject(index_old);
	            	// Only type-0 sessions take sent messages. Sessions with another type that
	            	// share the uid are skipped.
	            	if(obj.getLong("uid")==objJson.getLong("dst_uid") &&  obj.optInt("type")==0){
	            		JSONArray data_arr=obj.getJSONArray("data");
	            		// data_arr is the same array held by obj, and obj is inside all_items, so
	            		// serialising all_items includes the new item. The session keeps its place
	            		// and its "new" value.
	            		data_arr.put(item);
	            		obj.put("data", data_arr);
	    	            UserInfo.getSingleton().setMsgArray(all_items.toString());
		            	return ;
	            	}
	            }
	    	            
	            	JSONObject newPoint=new JSONObject();
	            	newPoint.put("uid", objJson.getLong("dst_uid"));
	            	newPoint.put("nick", objJson.get("nick"));
	            	// A session first created by the user's own message starts with new = 0, so
	            	// hasNewMsg does not count it. Its nick is the sender's own nick taken from
	            	// objJson.
	            	newPoint.put("new", 0);
	            	newPoint.put("type", 0);
	            	JSONArray newArray=new JSONArray();
	            	newArray.put(item);
	            	newPoint.put("data", newArray);
	            	all_items.put(newPoint);
		            UserInfo.getSingleton().setMsgArray(all_items.toString());
		            return ;
	           
            } catch (JSONException e) {
	            Log.e("MM", e.getMessage()+"<<");
            }
	}
	public static void addMsg(JSONObject objJson){
			if(objJson==null)return ;
			try {
	            // An empty stored string throws here, and the incoming message is dropped with
	            // only a log line.
	            JSONArray all_items=new JSONArray(UserInfo.getSingleton().getMsgArray());
	            // A message whose type is above 0 always opens its own session, with its type
	            // copied and new = 1. It is never merged into an existing one. A missing type
	            // reads as 0 through optInt.
	            if(objJson.optInt("type")>0){
	            	JSONArray data_arr=new JSONArray();
	            	data_arr.put(objJson);
	            	JSONObject item=new JSONObject();
	            	item.put("data", data_arr);
	            	item.put("uid", objJson.getLong("send_uid"));
	            	item.put("nick", objJson.get("send_nick"));
	            	item.put("new", 1);
	            	item.put("type", objJson.getInt("type"));
	            	all_items.put(item);
	                UserInfo.getSingleton().setMsgArray(all_items.toString());
	            }else{
	            	
		            // This branch builds the same new session as the not-found branch below. Both
		            // mark new = 1.
		            if(all_items.length()==0){
		            	JSONObject item=new JSONObject();
		            	item.put("uid", objJson.getLong("send_uid"));
		            	item.put("nick", objJson.get("send_nick"));
		            	item.put("new", 1);
		            	item.put("type", objJson.optInt("type"));
		            	JSONArray data_arr=new JSONArray();
		            	data_arr.put(objJson);
		            	item.put("data", data_arr);	
		            	all_items.put(item);
		            	UserInfo.getSingleton().setMsgArray(all_items.toString());
		            }else{
		            	
		            	int index=-1;
		
		            	for(int i=0;i<all_items.length();i++){
		            		JSONObject item=all_items.getJSONObject(i);
		            		
		            		// Merges into the first type-0 session whose uid matches send_uid.
		            		// Since type is checked first, typed sessions with that uid are never
		            		// picked.
		            		if(item.optInt("type")==0 && item.getLong("uid")==objJson.getLong("send_uid")){
		            			index=i;
			            		JSONArray data_arr = item.getJSONArray("data");
			            		// The session's data array is changed in place, so all_items
			            		// already reflects the append and the unread flag.
			            		data_arr.put(objJson);
			            		item.put("new", 1);
			            		item.put("data", data_arr);
			            		break;
			            		
		            		}
		            	}
		            	if(index==-1){
		            		JSONObject item=new JSONObject();
		            		item.put("uid", objJson.getLong("send_uid"));
		            		item.put("nick", objJson.get("send_nick"));
		            		item.put("new", 1);
		            		item.put("type", objJson.optInt("type"));
		            		JSONArray data_arr=new JSONArray();
		            		data_arr.put(objJson);
		            		item.put("data", data_arr);	
		            		all_items.put(item);
		            		UserInfo.getSingleton().setMsgArray(all_items.toString());
		            		
		            		
		            	}else{
		            		// A session that is already last needs no reordering and is saved as
		            		// it is.
		            		if(index==all_items.length()-1){
		            			UserInfo.getSingleton().setMsgArray(all_items.toString());
		            		}else{
		            			// 把有新消息的会话移到末尾
		            			JSONArray newArray=new JSONArray();
		            			// Moves the updated session to the end by rebuilding the array
		            			// without it and appending it. For example, [A, B, C] with a new
		            			// message from A becomes [B, C, A].
		            			for(int i=0;i<all_items.length();i++){
		            				if(i!=index){
		            					newArray.put(all_items.getJSONObject(i));
		            				}
		            			}
		            			newArray.put(all_items.getJSONObject(index));
		            			UserInfo.getSingleton().setMsgArray(newArray.toString());
		            		}
		            	}
		            }
	            }
	           
            } catch (JSONException e) {
	            Log.e("MM", e.getMessage()+"<<");
            }
	}
	
	//返回的是[....]
	public static void addMsgArray(JSONArray arrayJson){
		// Each element goes through addMsg separately, so storage is reparsed and rewritten once
		// per message. An element that is not an object is skipped and the rest are still added.
		for(int i=0;i<arrayJson.length();i++){
			try {
	            addMsg(arrayJson.getJSONObject(i));
            } catch (JSONException e) {
	            e.printStackTrace();
            }
		}
	}
	
	/**
	 * 从JSONArray中删除
	 */
	public static void delMsg(long id){
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
	       JSONObject jo;
	       JSONArray newArr=new JSONArray();
	       for (int i = 0; i < arr.length(); i++) {
	    	   jo=arr.getJSONObject(i);
	    	   // Removes every type-0 session with this uid, and keeps sessions of other types
	    	   // even if the uid matches. Because of the && order, uid is only read for type-0
	    	   // sessions.
	    	   if(!(jo.optInt("type")==0&&jo.getLong("uid")==id)){
	    		   newArr.put(jo);
	    	   }
           }
	       
	       UserInfo.getSingleton().setMsgArray(newArr.toString());
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	


	public static void delMsg(long uid,int position){
		try {
		       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
		       JSONObject jo;
		       JSONArray newArr=new JSONArray();
		       for (int i = 0; i < arr.length(); i++) {
		    	      jo=arr.getJSONObject(i);
		    	      // position counts from the end of the stored order. With 4 sessions,
		    	      // position 0 removes index 3 and position 3 removes index 0. An out-of-range
		    	      // position removes nothing and rewrites the list unchanged.
		    	      if(i!=arr.length()-1-position){
		    	    	  newArr.put(jo);
		    	      }
		       }
		       
		       UserInfo.getSingleton().setMsgArray(newArr.toString());
	        } catch (JSONException e) {
		        e.printStackTrace();
	        }
	}

	
	
	public static JSONObject getMsgByUid(long uid){
	    JSONObject jo=null;
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // uid is read before type, so a session without uid throws and the method
	    	       // returns null even if a later session would match.
	    	       if(jo.getLong("uid")==uid && jo.optInt("type")==0){
	    	    	   return jo;
	    	       }
           }
	       
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	
       return null;
	}
	
	
	
	public static void setNew4Msg(long id,int isNew,int position){
		try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
	       // This uses the same end-relative indexing as delMsg(uid, position). An out-of-range
	       // position throws a JSONException, which is caught.
	       JSONObject jo=arr.getJSONObject(arr.length()-1-position);
	    	       // The flag is only changed and saved when the session at that position really
	    	       // has this uid. Otherwise nothing is written.
	    	       if(jo.getLong("uid")==id){
	    	    	   jo.put("new", isNew);
	    	    	   UserInfo.getSingleton().setMsgArray(arr.toString());
	    	       }
	       
	       
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
	
	public static void setNew4Msg(long id,int isNew){
		try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
	       JSONObject jo;
	       for (int i = 0; i < arr.length(); i++) {
	    	       jo=arr.getJSONObject(i);
	    	       // Matches the first session with this uid whatever its type, and updates only
	    	       // that one.
	    	       if(jo.getLong("uid")==id){
	    	    	   jo.put("new", isNew);
	    	    	   UserInfo.getSingleton().setMsgArray(arr.toString());
	    	    	   return;
	    	       }
           }
	       
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}	
	
	public static boolean hasNewMsg(){
			    
       try {
	       JSONArray arr=new JSONArray(UserInfo.getSingleton().getMsgArray());
	       for (int i = 0; i < arr.length(); i++) {
	    	       // Returns true as soon as any session has new > 0. A session without "new", or
	    	       // a parse failure, ends the scan, and the empty catch then makes the method
	    	       // return false.
	    	       if(arr.getJSONObject(i).getInt("new")>0){
	    		return true;
	    	                     }
            }
	      
        } catch (JSONException e) {
	        
        }
       return false;
	}
}
