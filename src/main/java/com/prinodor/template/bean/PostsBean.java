/*
 * Parses one post from a JSON object: scalar fields first, then an optional photo list and a
 * comment list. Each photo and comment entry is built by PhotoBean and PostsCommentBean from its
 * own JSON object. photos stays null unless at least one photo is present, while comments is
 * always a list, possibly empty.
 */
package com.prinodor.template.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsBean extends BaseBean{
	public String added_on;
	public String avatar_thumb_url;
	public String avatar_url;
	public String content;
	public String distance;
	public String id;
	public String time;
	public String web_url;
	public boolean is_liked;
	public String loc_city;
	public String mobile;
	public String user_gender;
	public String music_url;
	public String type;
	public String user_name;
	public String user_id;
	public int num_of_comments;
	public int num_of_likes;
	public int num_of_photos;
	public int num_of_series;
	public String series_name;
	public String series_id;
	
	public ArrayList<PhotoBean> photos;
	public ArrayList<PostsCommentBean> comments;
	
	/**
	 * Missing booleans and counts default to false and 0; missing strings default to empty
	 * strings.
	 */
	public PostsBean(JSONObject  item){
		   added_on = item.optString("added_on");
		   avatar_thumb_url = item.optString("avatar_thumb_url");
		   avatar_url = item.optString("avatar_url");
		   content = item.optString("content");
		   distance = item.optString("distance");
		   id = item.optString("id");
		   time = item.optString("time");
		   is_liked= item.optBoolean("is_liked");
		   loc_city = item.optString("loc_city");
		   mobile = item.optString("mobile");
		   user_gender = item.optString("user_gender");
		   music_url = item.optString("music_url");
		   type = item.optString("type");
		   user_name = item.optString("user_name");
		   user_id = item.optString("user_id");
		   num_of_comments = item.optInt("num_of_comments");
		   num_of_likes = item.optInt("num_of_likes");
		   num_of_photos= item.optInt("num_of_photos");
		   num_of_series= item.optInt("num_of_series");
		   series_name= item.optString("series_name");
		   series_id= item.optString("series_id");
		   
		   
		   
		   // With "photos" absent or an empty array, photos stays null, so users of this bean must
		   // check for null before iterating.
		   if(item.has("photos")){
			   JSONArray photosArray= item.optJSONArray("photos");
			   if(photosArray.length()>0){
				   ArrayList<PhotoBean>photoBeans = new ArrayList<PhotoBean>();  
				   int length = photosArray.length();
				   // Each photo element goes to the PhotoBean constructor as is, so every element
				   // must be an object.
				   for(int j=0;j<length;j++){
					  JSONObject photo = photosArray.optJSONObject(j);
					  PhotoBean pb = new PhotoBean(photo);
					  photoBeans.add(pb);
				   }
				   photos = photoBeans;
			   }
		   }
		   // Created before the key check so that comments is non-null even with no "comments"
		   // key.
		   ArrayList<PostsCommentBean>commentBeans= new ArrayList<PostsCommentBean>();  
		   if(item.has("comments")){
			   JSONArray commentsArray= item.optJSONArray("comments");
			   if(commentsArray!= null&&commentsArray.length()>0){
			       if(commentsArray!= null&&commentsArray.length()>0){
				       int length = commentsArray.length();
				       for(int j=0;j<length;j++){
				    	    JSONObject comment = commentsArray.optJSONObject(j);
						    // Null or empty comment objects are skipped, so three elements of
						    // which one is {} give two beans.
						    if(comment!=null &&comment.length()>0){
						    	 PostsCommentBean pcb= new PostsCommentBean(comment);
							     commentBeans.add(pcb);
							    }
						    }
			        }
		     }
			  
		   }
		   comments =commentBeans;
	}
}
