/*
 * Turns a parsed server ad response into a list of NativeAdInfo records, and stores that list to
 * and reloads it from JSON. transFromMainAdResponse walks each ad and reads only its first
 * creative. It maps the creative's adm type and interaction type to local ad type and interaction
 * type codes, copies the native text, icon, cover and video fields, and sorts event tracking URLs
 * by event type. writeToJSON and readFromJSON use the same two keys, count and nativeAdInfos. Each
 * stored entry is rebuilt through NativeAdInfo.CREATOR.
 */
package com.main.ads.impl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeAd informations.
 */
public class NativeAdResponse {

    /**
     * Holds the number of ads in the source response, not the size of nativeAdInfos. Ads skipped
     * during conversion shrink the list but not this value. readFromJSON keeps the old value when
     * the key is absent.
     */
    public int count = 0;
    public ArrayList<NativeAdInfo> nativeAdInfos = new ArrayList<NativeAdInfo>();

    /**
     * Convert the ad information to their own formats.
     *
     * @param mainAdResponse
     */
    public void transFromMainAdResponse(MainAdResponse mainAdResponse) {
        // A null response leaves both fields as they were. Otherwise the list is cleared first, so
        // a second call replaces the earlier results instead of appending to them.
        if (mainAdResponse!=null) {
        	nativeAdInfos.clear();
        	
        	count = mainAdResponse.mAds.size();
        	if (count>0) {
                for (int index=0; index<count; index++) {
                    MainAdResponse.AdData adData = mainAdResponse.mAds.get(index);
                    
                    NativeAdInfo naIf = new NativeAdInfo();
                    naIf.mAdId = adData.mId;
                    // An ad with no creatives is silently dropped, and each ad yields at most one
                    // NativeAdInfo.
                    if (adData.mCreatives!=null && adData.mCreatives.size()>0) {
                        //只取第一条广告
                        MainAdResponse.Creative creative = adData.mCreatives.get(0);
                        // Adm types 3 and 0 are native. Interaction 7 becomes video ad type 2 with
                        // interaction 2. Interaction 3 becomes download interaction 1 and keeps
                        // the package name. Any other interaction becomes intent jump 0. For
                        // example, adm 0 with interaction 3 gives ad type 0 and interaction 1.
                        if (creative.mAdmType==3 || creative.mAdmType==0) {
                        	if (creative.mInteractionType==7) {
                        		naIf.mAdType = 2;	//视频广告
                        		naIf.mInteractionType = 2;
                        	} else {
                        		naIf.mAdType = 0;	//Native广告
                        		//只考虑Intent跳转和下载两种情况
                        		if (creative.mInteractionType==3) {
                        			//下载
                        			naIf.mInteractionType = 1;
                                    naIf.mDwldApkPkg = creative.mPackageName;	//目标包名
                        		} else {
                        			//Intent跳转
                        			naIf.mInteractionType = 0;
                        		}
                        	}
                        	//广告点击link
                            naIf.mIntent = creative.mInteraction.mUrl;
                        } else if (creative.mAdmType==1) {
                            // For HTML ads the adm source markup, not a click URL, goes into
                            // mIntent. Any adm type other than 0, 1 or 3 drops the ad.
                            naIf.mAdType = 1;	//HTML类广告
                            naIf.mInteractionType = 0;
                            naIf.mIntent = (creative.mAdm!=null)?creative.mAdm.mSource: null;
                        } else {
                        	//未定义的广告类型，不处理
                        	continue;
                        }
                        
                        // Without a native block only HTML ads are kept, so native and video ads
                        // are dropped here even though their type fields were already set.
                        if (creative.mAdm==null || creative.mAdm.mNative==null) {
                        	//若无native字段,只处理adm=1类HTML广告
                        	if (naIf.mAdType!=1) continue;
                        } else {
                            // A missing title becomes an empty string, while a missing description
                            // leaves the body null. The icon size is unknown, so both dimensions
                            // are 0.
                            naIf.mAdTitle = (creative.mAdm.mNative.mTitle!=null)?creative.mAdm.mNative.mTitle.mText: "";
                            naIf.mAdBody = creative.mAdm.mNative.mDescription;
                            naIf.mAdIcon = new ImageImpl();
                            naIf.mAdIcon.url = creative.mAdm.mNative.mLogoUrl;
                            naIf.mAdIcon.width = 0;
                            naIf.mAdIcon.height = 0;
                            if (creative.mAdm.mNative.mImage!=null) {
                                naIf.mAdCoverImage = new ImageImpl();
                                naIf.mAdCoverImage.url = creative.mAdm.mNative.mImage.mUrl;
                                naIf.mAdCoverImage.width = creative.mAdm.mNative.mImage.mWidth;
                                naIf.mAdCoverImage.height = creative.mAdm.mNative.mImage.mHeight;
                            }
                            
                            // Only the video and cover URLs are copied; the video width and height
                            // that getAdCoverImage reads are not set here.
                            if (creative.mAdm.mNative.mVideo!=null) {
                                naIf.mVideo = new VideoImpl();
                                naIf.mVideo.mUrl = creative.mAdm.mNative.mVideo.mVideoUrl;
                                naIf.mVideo.mCoverImgUrl = creative.mAdm.mNative.mVideo.mCoverImgUrl;
                            }
                        }

                        if (creative.mEventTracks!=null && creative.mEventTracks.size()>0) {
                            for (MainAdResponse.EventTrack eventTrack : creative.mEventTracks) {
                            	// Tracks with a null or empty URL are skipped, and event types
                            	// outside 1 to 6 match no case and are ignored.
                            	if (eventTrack.mNotifyUrl==null || eventTrack.mNotifyUrl.length()==0) continue;
                            	
                                switch(eventTrack.mEventType) {
                                    case 1:	//展示
                                    	// Each show URL becomes its own ShowEvent with time 0.
                                    	// Show and click URLs are added only when NativeAdInfo
                                    	// already holds those lists; the other four lists are
                                    	// created on first use.
                                    	if (naIf.mShowEventUrls!=null) {
											NativeAdInfo.ShowEvent se = new NativeAdInfo.ShowEvent();	
											se.mShowTime = 0;	//只为发送展示事件
                                            se.mShowPollingUrls = new ArrayList<String>();
                                            se.mShowPollingUrls.add(eventTrack.mNotifyUrl);
                                            naIf.mShowEventUrls.add(se);
										}
                                        break;
                                    case 2:	//点击
                                    	if (naIf.mClickEventUrls!=null) {
                                    		naIf.mClickEventUrls.add(eventTrack.mNotifyUrl);
										}
                                        break;
                                    case 3:	//在应用中打开广告落地页
                                    	if (naIf.mOpenEventUrls==null) {
                                    		naIf.mOpenEventUrls = new ArrayList<String>();
										}
                                    	naIf.mOpenEventUrls.add(eventTrack.mNotifyUrl);
                                        break;
                                    case 4:	//下载开始
                                    	if (naIf.mDownloadEventUrls==null) {
                                    		naIf.mDownloadEventUrls = new ArrayList<String>();
										}
                                    	naIf.mDownloadEventUrls.add(eventTrack.mNotifyUrl);
                                        break;
                                    case 5:	//安装完成
                                    	if (naIf.mInstallEventUrls==null) {
                                    		naIf.mInstallEventUrls = new ArrayList<String>();
										}
                                    	naIf.mInstallEventUrls.add(eventTrack.mNotifyUrl);
                                        break;
                                    case 6:	//启动运行
                                    	if (naIf.mActiveEventUrls==null) {
                                    		naIf.mActiveEventUrls = new ArrayList<String>();
										}
                                    	naIf.mActiveEventUrls.add(eventTrack.mNotifyUrl);
                                        break;
                                }
                            }
                        }
                        
                        
                        // Reached only after every skip check above has passed, so dropped ads
                        // never enter the list.
                        nativeAdInfos.add(naIf);
                    }
                }
            }
        }
    }
    
    /**
     * Write to the JSON object
     *
     * @param jsonObject JSON object to write to
     */
    public void writeToJSON(JSONObject jsonObject) throws JSONException{
        // These keys must match the ones readFromJSON looks up, or a saved response reloads with
        // missing fields.
        jsonObject.put("count", count);

        JSONArray infos = new JSONArray();
        for(NativeAdInfo info : nativeAdInfos) {
            JSONObject targetObj = new JSONObject();
            info.writeToJSON(targetObj);
            infos.put(targetObj);
        }
        jsonObject.put("nativeAdInfos", infos);
    }

    /**
     * Read from the JSON object
     *
     * @param jsonObject JSON object of source data
     */
    public void readFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("count")) {
            count = jsonObject.getInt("count");
        }
        
        // The list is cleared whether or not the key exists, so JSON without nativeAdInfos gives
        // an empty list while count may still be nonzero.
        nativeAdInfos.clear();
        
        if (jsonObject.has("nativeAdInfos")) {
            JSONArray jsonInfos = jsonObject.getJSONArray("nativeAdInfos");
            for (int i=0; i< jsonInfos.length(); i++) {
                JSONObject jsonInfo = jsonInfos.getJSONObject(i);
                // If any entry is not a JSON object, getJSONObject throws and the method stops.
                // Entries read before that point stay in the list.
                NativeAdInfo info = NativeAdInfo.CREATOR.createFromJSON(jsonInfo);
                nativeAdInfos.add(info);
            }
        }
    }
}
