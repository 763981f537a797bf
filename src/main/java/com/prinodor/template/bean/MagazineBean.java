/*
 * Parses one magazine article from a JSON object into flat fields, an audio bean, a cover photo
 * and an ordered list of paragraphs. The constructor reads scalar keys first, then builds smvo
 * from "audio", photo from "photo", and one ParagraphBean per element of "paragraphs", each with
 * an optional photo and audio bean.
 */
package com.prinodor.template.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  杂志 Model
 */
public class MagazineBean extends BaseBean{
	public int id;
	public String title;
	public String summary;
	public String author;
	public boolean is_featured;
	public String share_contents;
	public String icon_url;
	public String bg_url;
	public long order;
	public String web_url;
	public String article_type;
	public int user;
	public String tags;
	public boolean is_bookmarked;
	public int num_of_comments;
	public PhotoBean photo;
	public ArrayList<ParagraphBean> paragraphList;
	public StreamMediaBean smvo;
	public boolean trained;
	public String test_url;
	
	
	/**
	 * Requires objects under "audio" and "photo" and an array under "paragraphs", as each is used
	 * without a null check; missing scalar keys give 0, false or empty strings.
	 */
	public MagazineBean(JSONObject jsonObj){
		    this.id = jsonObj.optInt("id");
		    this.title =jsonObj.optString("title");
		    this.summary =jsonObj.optString("summary");
		    this.author =jsonObj.optString("author");
		    this.is_featured =jsonObj.optBoolean("is_featured");
		    this.share_contents =jsonObj.optString("share_contents");
		    this.icon_url =jsonObj.optString("icon_url");
		    this.bg_url =jsonObj.optString("bg_url");
		    this.order = jsonObj.optLong("order");
		    this.web_url =jsonObj.optString("web_url");
		    this.article_type =jsonObj.optString("article_type");
		    this.user = jsonObj.optInt("user");
		    this.tags =jsonObj.optString("tags");
		    this.is_bookmarked =jsonObj.optBoolean("is_bookmarked");
		    this.num_of_comments =jsonObj.optInt("num_of_comments");
		    StreamMediaBean mediaBean=new StreamMediaBean();
		    JSONObject jsonaudio = jsonObj.optJSONObject("audio");
		    // smvo is always set, but its fields keep their defaults (length 0, strings null)
		    // unless "length" exists; description and title are not read at this level.
		    if(jsonaudio.has("length")){
		    	mediaBean.length = jsonaudio.optInt("length");
			    mediaBean.length_human = jsonaudio.optString("length_human");
			    mediaBean.link = jsonaudio.optString("link");
		    }
		    // test_url stays null when the key is absent, whereas the other string fields become
		    // empty strings.
		    if(jsonObj.has("test_url")){
		    	this.test_url = jsonObj.optString("test_url");
		    }
		    smvo = mediaBean;
		    JSONObject jsonPh = jsonObj.optJSONObject("photo");
		    photo = new PhotoBean(jsonPh);
		    // Paragraphs keep the JSON array order; an empty array yields an empty list rather
		    // than null.
		    ArrayList<ParagraphBean> pvoList=new ArrayList<ParagraphBean>();
		    JSONArray jsonPara = jsonObj.optJSONArray("paragraphs");
		    int len=jsonPara.length();
		    for(int j=0;j<len;j++){
		    	// Every element must be an object holding "photo" and "audio" objects, since all
		    	// three are dereferenced directly.
		    	JSONObject jsonParagraph = jsonPara.optJSONObject(j);
		    	ParagraphBean pvo=new ParagraphBean();
		    	pvo.content = jsonParagraph.optString("content");
		    	pvo.external_link = jsonParagraph.optString("external_link"); 
		    	JSONObject jsonPh1 = jsonParagraph.optJSONObject("photo");
		    // pvo.photo is set only when the photo object has "mobile_large_url"; otherwise it
		    // stays null.
		    if(jsonPh1.has("mobile_large_url")){
		    	pvo.photo = new PhotoBean(jsonPh1);
				} 
		    JSONObject jsonaudio1 = jsonParagraph.optJSONObject("audio");
		    // Paragraph audio needs "link"; its length is not read, so length stays 0.
		    if(jsonaudio1.has("link")){
				StreamMediaBean smvo1 =new StreamMediaBean();
				smvo1.length_human=jsonaudio1.optString("length_human");
				smvo1.description=jsonaudio1.optString("description");
				smvo1.link=jsonaudio1.optString("link");
				smvo1.title=jsonaudio1.optString("title");
				pvo.smvo = smvo1;
		    }
		    pvo.title = jsonParagraph.optString("title");
		    // For example, three elements where only the second has an audio link give three
		    // beans, with smvo set only on the second.
		    pvoList.add(pvo);
		    }
		    this.paragraphList = pvoList;
	}
}
