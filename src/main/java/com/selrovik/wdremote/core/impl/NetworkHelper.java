/*
 * Builds JSON request bodies for a media device's web service, sends them through a shared
 * retrying post handler, and turns the replies into drives, media items, groups, status and
 * version data through StringUtils parsers. One lazily created singleton owns a task queue and two
 * post handlers, and the synchronized handler wraps the plain one. Most queries go through
 * postRepeatRequestTask with the same success predicate and the same retry limit. Commands and
 * image downloads are wrapped as WDTVTask objects and added to the queue, and the play requests
 * empty the queue before adding their own task. Images are fetched over HttpURLConnection with
 * fixed timeouts and a percent-encoding step that both bitmap loaders share.
 */
package com.selrovik.wdremote.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDDrive;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDGroupItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Obtained only through getNetworkHelper, because the constructor is private.
 */
public class NetworkHelper {

	private static final String TAG = "NetworkHelper";
	/**
	 * Buffer size in bytes for the BufferedInputStream that both bitmap loaders wrap around the
	 * connection stream.
	 */
	protected static final int BUFFER_SIZE = 8192;
	/**
	 * Characters that Uri.encode in connectTo leaves unchanged, in addition to letters, digits and
	 * its own unreserved set. Because '%' is among them, an already percent-encoded URL keeps its
	 * escapes instead of having each '%' turned into %25.
	 */
	protected static final String ALLOWED_URI_CHARS="@#&=*+-_.,:!?()/~'%";
	/**
	 * Values are in milliseconds: 5 s to open a connection and 20 s per read, both applied in
	 * connectTo.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5*1000;
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20*1000;

	/**
	 * Created on the first getNetworkHelper call and shared by every caller after that.
	 */
	private static NetworkHelper mNetworkHelper = null;
	private PostRequestHandler mPostHandler = null;
	private PostRequestSynchronizedHandler mPostSynchronizedHandler = null;
	/**
	 * Receives all asynchronous work of this class and is also handed to every
	 * postRepeatRequestTask call. clearWDTVNetworkQueue casts each task in it to WDTVTask.
	 */
	private SimpleTaskQueue WDTVNetworkQueue;

	/**
	 * Each play task sleeps this long after posting its body, so the task ends only 4 seconds
	 * after the post.
	 */
	private static final long RESTART_STATUS_GRABBER_DELAY = 4 * 1000; //  4 seconds.
	/**
	 * Passed as the retry limit to every repeating post in this class.
	 */
	private static final int HTTP_RETRY_LIMIT = 10;
	/**
	 * Number of 3xx hops the queued image loader follows before it reads whatever the last
	 * response holds.
	 */
	private static final int MAX_REDIRECT_COUNT = 5;
	
	/**
	 * Success predicate shared by every repeating request. A missing response counts as failure;
	 * otherwise the body text decides through StringUtils.isRequestSuccessful, the same test
	 * setGetContentInfo and getServices apply to their results.
	 */
	private HttpClient.CheckRequestSuccess checkRequestSuccess = new HttpClient.CheckRequestSuccess() {
		@Override
		public boolean isRequestSuccess(HttpResponse response) {
			if(response == null ) {
				return false;
			}
			String bodyAsString = response.getBodyAsString();
			return StringUtils.isRequestSuccessful(bodyAsString);
		}
	};

	/**
	 * Contract for queued work. clearWDTVNetworkQueue casts each pending Runnable to this type and
	 * calls cancel before removing it, so anything added to WDTVNetworkQueue must implement it.
	 * Every task built in this class has an empty cancel and returns null from getResult.
	 */
	public interface WDTVTask extends Runnable{
		public void cancel();
		public String getResult();
	}

	private NetworkHelper() {
		// Exceptions are logged and swallowed, and any field not yet assigned stays null. The
		// synchronized handler is built from the plain handler, so the plain one has to be created
		// first.
		try {
			WDTVNetworkQueue = new SimpleTaskQueue(1, 1, 250, NetworkAgent.class.getSimpleName());
			mPostHandler = new PostRequestHandler();
			mPostSynchronizedHandler = new PostRequestSynchronizedHandler(mPostHandler);

		} catch (Exception e) {
			// The log message is the name of the method at the top of the exception's stack trace.
			Log.e(TAG, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Synchronized on the class, so two threads calling at the same time cannot each create an
	 * instance.
	 */
	public static synchronized NetworkHelper getNetworkHelper() {
		if(mNetworkHelper == null) {
			mNetworkHelper = new NetworkHelper();
		}
		return mNetworkHelper;
	}

	/**
	 * Logs the request and response at debug level; a null response is printed as the text "null".
	 */
	private void printResult(String url, String request, String result) {
		Log.d(TAG, url + " result:");
		Log.d(TAG, "\n\n-----------------------------\nrequest:\n" + request + "\n\nresponse:\n" + result + "\n-----------------------------\n\n");
	}

	/**
	 * Method to call the webservice for the current WD device URL and get Collection of all available attached WD usb devices.
	 * @return USBWDDrives Map.
	 * @throws URISyntaxException
	 */
	public HashMap<String, USBWDDrive> getUSBDrives() throws URISyntaxException, Exception {	
		Log.d(TAG, "getUSBDrives start");

		// Fixed body asking the library to show mounts. The device URL is read from the current
		// activity on every call, so a change of device applies from the next request on.
		String request = "{\"media\":{\"library\":{\"show_mount\":\"True\"}}}";		
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), request, HTTP_RETRY_LIMIT,  checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBDrives", request, result);
		// Building the map is left entirely to StringUtils, including what it returns for a null
		// result.
		return StringUtils.getUSBDrives(result);
	}

	/**
	 * Method to call the webservice with relative path and content category and global offset and count and get Collection of WD Media items.
	 *  
	 * @param parent     Parent WDMediaItem.
	 * @return WDMediaItem List.
	 * @throws URISyntaxException
	 * @throws IOException 
	 */
	public ArrayList<WDMediaItem> getUSBFilesAndDirs(WDMediaItem parent, String path, String category, 
			String recurse, String offset, String count) throws URISyntaxException, IOException {
		Log.d(TAG, "getUSBFilesAndDirs start");

		String jsonPost = 
			"{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"recurse\":\"<RECURSE>\", "+
			"\"folders\":\"False\", \"files\":\"True\", \"keyword\":\"\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\"}}}";

		// replaceAll reads its first argument as a regex and treats '$' and '\' in the replacement
		// as special, so values containing them are not inserted literally. Only the keyword
		// methods use the literal replace. Each step scans the string built so far, so a value
		// that itself contains a later token such as <PATH> would be substituted again.
		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>",path);
		jsonPost = jsonPost.replaceAll("<RECURSE>",recurse);
		// Offset and limit are placed without quotes, so they must be numeric text for the body to
		// stay valid JSON. For example, offset "0" and count "50" give "offset":0, "limit":50.
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>",offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>",count);
		// Passes false for the priority flag, unlike the group and folder variants, which let the
		// caller choose. This body asks for files only, not folders.
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost,HTTP_RETRY_LIMIT,  checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesAndDirs", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parent, result, category);
	}


	/**
	 * Method to call the webservice with relative path and content category and global offset and count and get Collection of WD Media items.
	 * 
	 * @param parent     Parent WDMediaItem.
	 * @return WDMediaItem List.
	 * @throws URISyntaxException
	 * @throws IOException 
	 */
	public ArrayList<WDMediaItem> getUSBFilesAndDirsFolders(WDMediaItem parent, String path, String category, 
			String offset, String count, boolean isRequestPriorityHigh) throws URISyntaxException, IOException {
		Log.d(TAG, "getUSBFilesAndDirsFolders start");
		// Unlike getUSBFilesAndDirs, this body asks for folders as well as files, fixes recurse to
		// False and filters on a group_name equal to the category. <CATEGORY> therefore appears
		// twice, and replaceAll fills both places.
		String jsonPost = "{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\"," +
				"\"filter\":{\"group_name\":[\"<CATEGORY>\"]},\"keyword\":\"\", " +
				"\"folders\":\"True\", \"recurse\":\"False\", \"files\":\"True\", "+
				"\"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}"; //{"media":{"content":{"content_category":"pictures","filter":{"group_name":["pictures"]},"folders":"True","recurse":"False","files":"True","metadata":"True","path":"/Shares/Public/"}}}
		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>",path);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>",offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>",count);

		// isRequestPriorityHigh is handed on to the post handler together with the queue; what the
		// flag changes is decided there.
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT,  checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);
		printResult("getUSBFilesAndDirsFolders", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parent, result, category);
	}

	/**
	 * Method to call the webservice with relative path and content category and get Collection of Groups.
	 *
	 * @param path input String of given drive Path.
	 * @param category input String of given cotegory.
	 * @return USBWDGroupItem List.
	 * @throws URISyntaxException
	 */
	public ArrayList<USBWDGroupItem> getUSBGroupsForCategory(String path,
			String category, boolean isRequestPriorityHigh) throws URISyntaxException {
		Log.d(TAG, "getUSBGroupsForCategory start");

		// The group list is scoped by the "library" field, which receives the drive path; no
		// paging is sent.
		String jsonPost = "{\"media\":{\"group\":{\"content_category\":\"<CATEGORY>\",\"list_item\":\"True\", \"library\":\"<PATH>\"}}}";
		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>", path);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);
		printResult("getUSBGroupsForCategory", jsonPost, result);

		return StringUtils.getUSBGroupsForCategory(result);
	}

	/**
	 * Method to call the webservice with relative path and content category, offset, count and get Collection of Groups items.
	 *
	 * @param parentItem parent item.
	 * @param path input String of given drive Path.
	 * @param category input String of given cotegory.
	 * @param group input String of given group name.
	 * @param offset input String of given offset.
	 * @param count input String of given count
	 * @return USBWDGroupItem List.
	 * @throws URISyntaxException
	 */
	public ArrayList<USBWDGroupItem> getUSBGroupItemsForGroup(WDMediaItem parentItem, String path,
			String category, String group, String offset, String count, boolean isRequestPriorityHigh) throws URISyntaxException {

		// Integer.valueOf throws NumberFormatException for a non-numeric offset or count, and that
		// happens before any request is sent.
		int startRange = Integer.valueOf(offset);
		// Exclusive end of the slice taken below. For example, offset "20" with count "10" gives
		// startRange 20 and endRange 30.
		int endRange = Integer.valueOf(count) + startRange;

		Log.d(TAG, "getUSBGroupItemsForGroup start");
		String jsonPost = "{\"media\":{\"group\":{\"content_category\":\"<CATEGORY>\",\"group_name\":\"<GROUP>\"," +
				" \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>,\"list_item\":\"True\", \"library\":\"<PATH>\"}}}";

		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>",path);
		jsonPost = jsonPost.replaceAll("<GROUP>",group);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>",count);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);
		printResult("getUSBGroupItemsForGroup", jsonPost, result);

		ArrayList<USBWDGroupItem> groupItems = new ArrayList<USBWDGroupItem>();
		ArrayList<USBWDGroupItem> groupItemsFullList = StringUtils.getUSBGroupItemsForGroup(result);

		// The parent's item count comes from the size of the whole parsed list, not from the slice
		// that is returned.
		parentItem.setItemCount(groupItemsFullList.size());

		// Now we can add the items between offset and offset+limit
		for (int i = startRange; i < endRange && i < groupItemsFullList.size(); i++)
			groupItems.add(groupItemsFullList.get(i));

		// Holds the items at indices startRange to endRange-1 of the parsed list, clamped to its
		// size. With 25 parsed items, offset 20 and count 10 return the five items 20 to 24; an
		// offset at or past the size returns an empty list.
		return groupItems;
	}

	/**
	 * Method to call the webservice with relative path and content category, group & group Item value get collection of WdMedia Items from the category type given.
	 *
	 * @param path input String of given drive Path.
	 * @param category input String of given cotegory.
	 * @param group input String of given group name.
	 * @param groupItem input String of given value of matched item to search.
	 * @return WDMediaItem List.
	 */
	public ArrayList<WDMediaItem> getUSBFilesForGivenGroupAndGroupItemAndCategory(WDMediaItem parentItem, String path,
			String category, String group, String groupItem, String offset, String count, boolean isRequestPriorityHigh) throws URISyntaxException {

		Log.d(TAG, "getUSBFilesForGivenGroupAndGroupItemAndCategory start");
		// Here the filter key is "group", not "group_name" as in getUSBFilesAndDirsFolders, and
		// the group item goes into "keyword". recurse is True.
		String jsonPost = "{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", " +
				"\"filter\":{\"group\":[\"<GROUP>\"]}, \"keyword\":\"<GROUP_ITEM>\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\", \"recurse\":\"True\"}}}";

		jsonPost = jsonPost.replaceAll("<CATEGORY>", category);
		jsonPost = jsonPost.replaceAll("<PATH>", path);
		// The group item goes in through the JSON-escaping helper and the literal replace, so
		// quotes and regex characters in it are kept. The '>' in <GROUP> keeps that token from
		// matching <GROUP_ITEM>.
		jsonPost = jsonPost.replace("<GROUP_ITEM>", StringUtils.escapeParameterForJSONInclusionNoRegEx(groupItem));
		jsonPost = jsonPost.replaceAll("<GROUP>", group);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", count);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);
		printResult("getUSBFilesForGivenGroupAndGroupItemAndCategory", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	/**
	 * Lists the files of one group under the path, recursively, paged by offset and limit; no
	 * keyword is sent.
	 */
	public ArrayList<WDMediaItem> getUSBFilesForGivenGroupAndCategory(WDMediaItem parentItem, String path,
			String category, String group, String offset, String count, boolean isRequestPriorityHigh) throws URISyntaxException {
		Log.d(TAG, "getUSBFilesForGivenGroupAndCategory start");
		// {"media":{"content":{"content_category":"audio", "path":"/Shares/External/usb_257", "filter":{"group":["<name>"]}, "recurse":"True", "offset":<offset>, "limit":<limit>, "metadata":"True"}}}
		String jsonPost = "{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", " +
				"\"filter\":{\"group\":[\"<GROUP>\"]}, \"recurse\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"metadata\":\"True\"}}}";


		// An empty category is sent as "All".
		if (StringUtils.isEmpty(category)) {
			// The substituted "All" is also the category passed to the parser at the end, not the
			// empty value the caller gave.
			category = "All";
		}

		jsonPost = jsonPost.replaceAll("<CATEGORY>", category);
		jsonPost = jsonPost.replaceAll("<PATH>", path);
		jsonPost = jsonPost.replaceAll("<GROUP>", group);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", count);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);

		printResult("getUSBFilesForGivenGroupAndCategory", jsonPost, result);
		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	/**
	 * Method to call the webservice with relative path and content category, keyword value get collection of WdMedia Items from the keyword given.
	 *  (At Top Level)
	 *
	 * @param path input String of given drive Path.
	 * @param category input String of given cotegory.
	 * @param keyword input String of given value of matched item to search.
	 * @return WDMediaItem List.
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException 
	 */
	public ArrayList<WDMediaItem> getUSBFilesForGivenCategoryAndKeyword(WDMediaItem parentItem, String path,
			String category, String keyword) throws URISyntaxException, UnsupportedEncodingException {
		Log.d(TAG, "getUSBFilesForGivenCategoryAndKeyword start");
		// Folders and files are both requested and recurse is False, so only the given path's own
		// level is searched. There is no paging.
		String jsonPost = "{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\", \"keyword\":\"<KEYWORD>\", \"metadata\":\"True\", \"folders\":\"True\", \"files\":\"True\", \"recurse\":\"False\"}}}";

		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>",path);
		keyword = StringUtils.escapeParameterForJSONInclusionNoRegEx(keyword);
		// The escaped keyword gets a trailing '*': "um" is sent as "um*".
		jsonPost = jsonPost.replace("<KEYWORD>",keyword + "*");
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesForGivenCategoryAndKeyword", jsonPost, result);
		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	/**
	 * Method to call the webservice with relative path and content category and get the duration of the given file.
	 *
	 * @param path input String of given drive Path.
	 * @param category input String of given cotegory.
	 * @return duration of the given file.
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException 
	 */
	public int getUSBFileDuration(String path,
			String category) throws URISyntaxException, UnsupportedEncodingException {
		Log.d(TAG, "getUSBFileDuration start");
		// content_info request for a single file; StringUtils.getFileDuration turns the reply into
		// the int returned.
		String jsonPost = "{\"media\":{\"content_info\":{\"content_category\":\"<CATEGORY>\", \"path\":\"<PATH>\"}}}";

		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>",path);
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFileDuration", jsonPost, result);
		return StringUtils.getFileDuration(result);
	}

	/**
	 * Method to call the webservice with relative path and content category and keyword value get collection of Media items from the keyword given.
	 *
	 * @param path input String of given drive Path.
	 * @param category input String of given category.
	 * @param keyword input String of given keyword.
	 * @param count input String of given count.
	 * @return WDMediaItem List.
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException 
	 */
	public ArrayList<WDMediaItem> getUSBFilesSearchByKeyword(WDMediaItem parentItem, String path, 
			String category, String keyword, int count) throws URISyntaxException, UnsupportedEncodingException {
		Log.d(TAG, "getUSBFilesSearchByKeyword start");
		// The category is never placed in this body; it only tells the parser below how to read
		// the items.
		String jsonPost = "{\"media\":{\"content\":{\"keyword\":\"<KEYWORD>\", "+
		"\"folders\":\"False\", \"recurse\":\"True\", \"files\":\"True\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}";
		jsonPost = jsonPost.replaceAll("<PATH>", path);
		keyword = StringUtils.escapeParameterForJSONInclusionNoRegEx(keyword);
		jsonPost = jsonPost.replace("<KEYWORD>", keyword);
		// count is an int here and String.valueOf turns it into text, so 100 becomes "limit":100.
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", String.valueOf(count));
		// The offset is always 0, so only the first count matches come back.
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", String.valueOf(0));
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesSearchByKeyword", jsonPost, result);
		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	public ArrayList<WDMediaItem> getUSBFilesSearchByKeywordAndCategory(WDMediaItem parentItem, String path, 
			String category, String keyword, int offset, int count) throws URISyntaxException, UnsupportedEncodingException {
		Log.d(TAG, "getUSBFilesSearchByKeywordAndCategory start");
		//{"media":{"content":{"keyword":"O Brother", "content_category":"video", "folders":"False", "recurse":"True", "files":"True", "metadata":"True", "offset":0, "limit":1000, "path":"/Shares/External/usb_259"}}}
		String jsonPost = "{\"media\":{\"content\":{\"keyword\":\"<KEYWORD>\", \"content_category\":\"<CATEGORY>\", "+
		"\"folders\":\"False\", \"recurse\":\"True\", \"files\":\"True\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\"}}}";

		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);
		jsonPost = jsonPost.replaceAll("<PATH>", path);
		keyword = StringUtils.escapeParameterForJSONInclusionNoRegEx(keyword);
		jsonPost = jsonPost.replace("<KEYWORD>", keyword);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", String.valueOf(count));
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", String.valueOf(offset));
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesSearchByKeywordAndCategory", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	/**
	 * Method to call the webservice with relative path and keyword value get collection of WdMedia Items from the keyword given.
	 *
	 * @param path input String of given drive Path.
	 * @param keyword input String of given value of matched item to search.
	 * @return WDMediaItem List.
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException 
	 */
	public ArrayList<WDMediaItem> getUSBFilesForGivenKeyword(WDMediaItem parentItem, String path, String keyword) throws URISyntaxException, UnsupportedEncodingException {
		Log.d(TAG, "getUSBFilesForGivenKeyword start");
		//{"media":{"content":{"path":"/Shares/External/usb_14","keyword":"um*","metadata":"True"}}}
		String jsonPost = "{\"media\":{\"content\":{\"path\":\"<PATH>\", \"keyword\":\"<KEYWORD>\", \"metadata\":\"True\", \"recurse\":\"True\"}}}";
		jsonPost = jsonPost.replaceAll("<PATH>", path);
		keyword = StringUtils.escapeParameterForJSONInclusionNoRegEx(keyword);
		jsonPost = jsonPost.replace("<KEYWORD>", keyword + "*");
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesForGivenKeyword", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parentItem, result, "");
	}

	public ArrayList<WDMediaItem> getUSBFilesForGivenStartDateAndEndAndDateCategory(WDMediaItem parentItem, String path,
			String category, String startDate, String endDate, String offset, String count, boolean isRequestPriorityHigh) throws URISyntaxException {
		Log.d(TAG, "getUSBFilesForGivenStartDateAndEndAndDateCategory start");
		// The dates go inside filter.date_range as quoted strings, exactly as given, and the same
		// filter excludes folders.
		String jsonPost = "{\"media\":{\"content\":{\"content_category\":\"<CATEGORY>\", \"metadata\":\"True\", \"offset\":<OFFSETOKEN>, \"limit\":<LIMITTOKEN>, \"path\":\"<PATH>\", \"recurse\":\"True\", \"filter\":{\"folders\":\"False\", \"date_range\":{\"start_date\":\"<STARTDATE>\", \"end_date\":\"<ENDDATE>\"}}}}}";

		jsonPost = jsonPost.replaceAll("<PATH>", path);
		jsonPost = jsonPost.replaceAll("<CATEGORY>", category);
		jsonPost = jsonPost.replaceAll("<STARTDATE>", startDate);
		jsonPost = jsonPost.replaceAll("<ENDDATE>", endDate);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", count);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, isRequestPriorityHigh, WDTVNetworkQueue);
		printResult("getUSBFilesForGivenStartDateAndEndAndDateCategory", jsonPost, result);

		return StringUtils.getUSBFilesAndFolders(parentItem, result, category);
	}

	public ArrayList<WDMediaItem> getUSBFilesFoldersOnly(WDMediaItem parentItem, String path, String category, String offset,
			String count) throws URISyntaxException {
		Log.d(TAG, "getUSBFilesFoldersOnly start");
		// Uses a top-level "list" object instead of "media". Its reply is parsed by
		// getUSBFilesAndFoldersOnly rather than getUSBFilesAndFolders.
		String jsonPost = "{\"list\":{\"path\":\"<PATH>\",\"limit\":<LIMITTOKEN>,\"content_category\":\"<CATEGORY>\",\"offset\":<OFFSETOKEN>}}";

		jsonPost = jsonPost.replaceAll("<PATH>", path);
		jsonPost = jsonPost.replaceAll("<OFFSETOKEN>", offset);
		jsonPost = jsonPost.replaceAll("<LIMITTOKEN>", count);
		jsonPost = jsonPost.replaceAll("<CATEGORY>",category);

		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("getUSBFilesFoldersOnly", jsonPost, result);
		return StringUtils.getUSBFilesAndFoldersOnly(parentItem, result, category);

	}

	/**
	 * Queues the download and returns at once. The handler receives the bitmap, or null, from
	 * inside the queued task.
	 */
	public void getBitmapFromURL(final String imageURL, final NetworkAgent.ProcessImage imageRequestHandler) {

		Log.d(TAG, "getBitmapFromURL task URL: " + imageURL);
		WDTVTask imageRequest = new WDTVTask() {
			@Override
			public void run() {
				HttpURLConnection httpCon = null;
				InputStream httpIn = null;
				try {
					httpCon = connectTo(imageURL);
					Log.d(TAG, "Response code " + httpCon.getResponseCode());

					// Follow HTTP redirects up to MAX_REDIRECT_COUNT.
					int responseCodeHundreds = httpCon.getResponseCode() / 100;
					// A status in the 300s triggers a new connection to the URL in the Location
					// header, encoded again by connectTo. A 302 followed by a 200 ends after one
					// hop; a chain of six 3xx responses stops after the fifth hop, and the stream
					// of that last 3xx response is read.
					int redirectCount = 0;
					while( responseCodeHundreds == 3 && redirectCount < MAX_REDIRECT_COUNT ) {
						if(httpCon != null) { httpCon.disconnect(); }
						String newUrl = httpCon.getHeaderField("Location");
						httpCon = connectTo(newUrl);
						responseCodeHundreds = httpCon.getResponseCode() / 100;
						redirectCount++;
					}

					httpIn = new BufferedInputStream(httpCon.getInputStream(), BUFFER_SIZE);
					// decodeStream returns null when the data is not a decodable image, so the
					// handler can receive null without any exception.
					Bitmap thumbnailBitmap = BitmapFactory.decodeStream(httpIn);
					imageRequestHandler.processImage(thumbnailBitmap);
				} catch (Exception e){
					Log.e(TAG, "getBitmapFromURL exception " + e.getMessage());
					// Any failure, such as a timeout or a malformed URL, still reports null to the
					// handler.
					imageRequestHandler.processImage(null);
				} finally {
					// The stream is closed before the connection is disconnected, and errors
					// during this cleanup are swallowed.
					try {
						if (httpIn != null) {
							httpIn.close();
						}
						if (httpCon != null) {
							httpCon.disconnect();
						}
					}
					catch (Exception ignore) {}
				}
			}

			// Does nothing, so clearing the queue affects this task only through removeTask.
			@Override
			public void cancel() {

			}

			@Override
			public String getResult() {
				return null;
			}
		}; 
		// The task runs whenever the queue reaches it.
		this.WDTVNetworkQueue.addTask(imageRequest);
	}

	public void clearWDTVNetworkQueue() {
		try{
			Log.d(TAG, " clearWDTVNetworkQueue ");
			// Tasks are taken one by one until poll returns null, and each is cancelled and then
			// removed from the queue. A Runnable that is not a WDTVTask makes the cast throw,
			// which ends the loop in the catch below.
			Queue<Runnable> currentTaskQueue = this.WDTVNetworkQueue.getCurrentTasks();
			Runnable task = currentTaskQueue.poll();
			while (task != null) {
				WDTVTask wdTVTask =(WDTVTask)task;
				wdTVTask.cancel();
				this.WDTVNetworkQueue.removeTask(task);
				task = currentTaskQueue.poll();
			}
		}catch(Exception ex)
		{
			Log.w(TAG, ex.getMessage(), ex);
		}
	}	

	public Status getWDTVStatus() {
		Log.d(TAG, "getWDTVStatus start");
		// {"status":{"stream":"false"}}
		String request = "{\"status\":{\"stream\":\"false\"}}";
		// Uses the synchronized handler rather than the plain one that the content queries use.
		String result = mPostSynchronizedHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), request,HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		Log.d(TAG, "getWDTVStatus end");
		return StringUtils.getStatus(result);
	}

	public Status getWDTVMediaStatus() {
		Log.d(TAG, "getWDTVMediaStatus start");
		//{"status":{"media_db":""}}
		String request = "{\"status\":{\"media_db\":\"\"}}";
		// Same path as getWDTVStatus, but the body asks for the media_db status; both replies go
		// through StringUtils.getStatus.
		String result = mPostSynchronizedHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), request, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		Log.d(TAG, "getWDTVMediaStatus end");
		return StringUtils.getStatus(result);
	}

	/**
	 * Method to post the given request body to the webservice and return true/false based on success.
	 *
	 * @param jsonPost input String of the request body.
	 * @return boolean based on whether its a success or failure.
	 */
	public boolean setGetContentInfo(String jsonPost) {
		// The caller supplies the whole body. The boolean is the result of
		// StringUtils.isRequestSuccessful on the returned text.
		Log.d(TAG, "setGetContentInfo start, contentInfoType: " + jsonPost);
		String result = mPostHandler.postRepeatRequestTask(WdRemoteApplication.getInstance().getActivity().getUrl(), jsonPost, HTTP_RETRY_LIMIT, checkRequestSuccess, false, WDTVNetworkQueue);
		printResult("setGetContentInfo", jsonPost, result);
		return StringUtils.isRequestSuccessful(result);
	}

	/**
	 * Queues a single post of key and value to the URL given, rather than to the activity's URL;
	 * the response is dropped.
	 */
	public void sendTVCommand(final String url, final Object key, final Object value) {
		WDTVTask wdTVTask = new WDTVTask() {

			public void run() {
				Log.d(TAG, "sendTVCommand: run");
				mPostHandler.post(url, key, value);
			}

			public void cancel() {

			}

			public String getResult() {
				return null;
			}
		};
		this.WDTVNetworkQueue.addTask(wdTVTask);
	}	

	/**
	 * Method to get service items supported by WDTV.
	 *
	 * @param input Input String of the device URL.
	 * @return List of Service Map.
	 */
	public List<Map<Object, String>> getServices(String input) {
		Log.d(TAG, "getServices, url: " + input);
		String result = null;
		// Posts key "service" with value -1 through the repeating post that returns the whole
		// HttpResponse rather than just its body.
		HttpResponse getServiceResponse = mPostHandler.postRepeat(input, "service", -1,HTTP_RETRY_LIMIT, checkRequestSuccess);

		// Stays null when no response arrives or the body fails the success check, so callers get
		// null rather than an empty list.
		List<Map<Object, String>> serviceList = null;
		if( getServiceResponse != null ) {
			result = getServiceResponse.getBodyAsString();
			if(StringUtils.isRequestSuccessful(result)) {
				// The parser also receives the activity's current device along with the reply.
				serviceList = StringUtils.getServiceList(result, WdRemoteApplication.getInstance().getActivity().getCurrentDevice());
			}
		}
		return serviceList;
	}		

	/**
	 * Method to call the webservice with required input to support playback functionality.
	 *
	 * @param serviceID Input String of the service id.
	 * @param contentItems Input List of content to play.
	 * @param thumbnailUrl Input String of thumbnail url.
	 * @param contentDuration Input String of content position.
	 */
	public void sendPlayRequest(final String serviceID, final List<ContentHolder> contentItems, final String thumbnailUrl, final String contentDuration) {
		// Clears the queue before adding the new task, so pending image loads and commands are
		// removed and this task is not among them.
		Log.d(TAG, "sendPlayRequest start");
		WDTVTask wdTVTask = new WDTVTask() {

			public void run() {
				
				// The body is built when the task runs, from the content list as it is at that
				// moment.
				String body = StringUtils.generateJSONServiceBody(serviceID, contentItems);
				mPostHandler.postRequest(WdRemoteApplication.getInstance().getActivity().getUrl(), body);
				try {
					// Keeps the task running for 4 s after the post; an interrupt ends the wait
					// early and is ignored.
					Thread.sleep(RESTART_STATUS_GRABBER_DELAY);
				} catch (Exception ignore) { }

			}

			public void cancel() {

			}

			public String getResult() {
				return null;
			}
		};

		clearWDTVNetworkQueue();
		this.WDTVNetworkQueue.addTask(wdTVTask);
	}

	public void sendPlayAllRequest(final int deviceType, final String contentType, final List<MediaModel> wdMediaItems) {
		Log.d(TAG, "sendPlayAllRequest start");
		WDTVTask wdTVTask = new WDTVTask() {

			public void run() {
				String serviceID = "";


				// deviceType 10 maps to service "1000", and 11 and 12 both map to "1500". Any
				// other value leaves the ID empty, and it is sent that way.
				switch(deviceType) {
				case 10:
					serviceID = "1000";
					break;
				case 11:
					serviceID = "1500";
					break;
				case 12:
					serviceID = "1500";
					break;
				default:
					break;
				}

				
				ArrayList<ContentHolder> contentHolderList = new ArrayList<ContentHolder>();
				
				
				// Builds one ContentHolder per MediaModel, in list order, each with the caller's
				// contentType.
				for (int i = 0; i < wdMediaItems.size(); i++) {

					String mediaName = wdMediaItems.get(i).getName();
					String contentURL = wdMediaItems.get(i).getContentURL();
					ContentHolder content = new ContentHolder(contentURL, contentType, mediaName, wdMediaItems.get(i).getMimeType(),wdMediaItems.get(i).getProtocolInfo(),wdMediaItems.get(i).getArtist(),wdMediaItems.get(i).getAlbum(),wdMediaItems.get(i).getThumbURL(),wdMediaItems.get(i).getTime());
					contentHolderList.add(content);
					
				}
				
				String body = StringUtils.generateJSONServiceBody(serviceID, contentHolderList);
				mPostHandler.postRequest(WdRemoteApplication.getInstance().getActivity().getUrl(), body);
				try {
					Thread.sleep(RESTART_STATUS_GRABBER_DELAY);
				} catch (Exception ignore) { }

			}

			public void cancel() {
			}

			public String getResult() {
				return null;
			}
		};

		// Same ordering as sendPlayRequest: pending tasks are removed first, then this one is
		// added.
		clearWDTVNetworkQueue();
		this.WDTVNetworkQueue.addTask(wdTVTask);
	}
	
	public void sendPlayAllWithIndexRequest(final int deviceType, final String contentType, final List<MediaModel> wdMediaItems, final int Index) {
		Log.d(TAG, "sendPlayAllWithIndexRequest start");
		WDTVTask wdTVTask = new WDTVTask() {

			public void run() {
				String serviceID = "";


				switch(deviceType) {
				case 10:
					serviceID = "1000";
					break;
				case 11:
					serviceID = "1500";
					break;
				case 12:
					serviceID = "1500";
					break;
				default:
					break;
				}


				ArrayList<ContentHolder> contentHolderList = new ArrayList<ContentHolder>();


				for (int i = 0; i < wdMediaItems.size(); i++) {

					String mediaName = wdMediaItems.get(i).getName();
					String contentURL = wdMediaItems.get(i).getContentURL();
					ContentHolder content = new ContentHolder(contentURL, contentType, mediaName, wdMediaItems.get(i).getMimeType(),wdMediaItems.get(i).getProtocolInfo(),wdMediaItems.get(i).getArtist(),wdMediaItems.get(i).getAlbum(),wdMediaItems.get(i).getThumbURL(),wdMediaItems.get(i).getTime());
					// Sets the mime type and protocol info again, with the same values the
					// constructor already received.
					content.setMimeType(wdMediaItems.get(i).getMimeType());
					content.setProtocolInfo(wdMediaItems.get(i).getProtocolInfo());
					contentHolderList.add(content);

				}

				// Passes null as the third argument and the caller's Index; StringUtils builds the
				// body from these.
				String body = StringUtils.generateJSONServiceBodyWithIndex(serviceID, contentHolderList, null,Index);
				mPostHandler.postRequest(WdRemoteApplication.getInstance().getActivity().getUrl(), body);
				Log.d(TAG, "sendPlayAllWithIndexRequest end");
				try {
					Thread.sleep(RESTART_STATUS_GRABBER_DELAY);
				} catch (Exception ignore) { }

			}

			public void cancel() {
			}

			public String getResult() {
				return null;
			}
		};

		clearWDTVNetworkQueue();
		this.WDTVNetworkQueue.addTask(wdTVTask);
	}

	/**
	 * Blocking post through the synchronized handler; the response goes back to the caller.
	 */
	public HttpResponse postSynchronized(String url, Object key, Object value) {
			return mPostSynchronizedHandler.post(url, key, value);

	}
	
	/**
	 * Same post, with a firstCall flag passed on. Unlike the overload above, this one declares
	 * Exception.
	 */
	public HttpResponse postSynchronized(String url, Object key, Object value, boolean firstCall) throws Exception {
		return mPostSynchronizedHandler.post(url, key, value, firstCall);
	}


	/**
	 * Returns null when the device or its host is missing. It returns an empty map when no
	 * non-empty body comes back or when parsing throws, and otherwise the map StringUtils builds
	 * from the reply.
	 */
	private Map<Object, String> getDeviceVersionMap(LocalDevice localDevice) {
		Log.i(TAG, "getDeviceVersionMap");
		Map<Object, String> map = new HashMap<Object, String>();
		String version = null;
		try {
			if (localDevice != null && localDevice.getHost() != null) {
				// Posts key "version" with an empty value to a URL built from the device's host,
				// not the activity's URL, using the same retry limit and predicate.
				HttpResponse getVersionResponse = mPostHandler.postRepeat(ActivityUtils.getUrl(localDevice.getHost()), "version", "", HTTP_RETRY_LIMIT, checkRequestSuccess);
				if( getVersionResponse != null ) {
					Log.i(TAG, "getDeviceVersion: State Code = " + getVersionResponse.getStatus());
					version = getVersionResponse.getBodyAsString();
				}
				// TextUtils.isEmpty also covers null, and with no body the map stays the empty map
				// created above.
				if (version!= null && !TextUtils.isEmpty(version)) {
					map = StringUtils.getVersionMap(version);
				}
			} else {
				map = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return map;
	}

	/**
	 * Looks up one key in the version map. The result is null when the map is null, the key is
	 * absent or the key maps to null.
	 */
	private String getDeviceVersion(LocalDevice localDevice, String versionName) {
		Log.i(TAG, "getDeviceVersion");
		String versionValue = null;
		Map<Object, String> versionMap = getDeviceVersionMap(localDevice);

		if (versionMap != null && versionMap.containsKey(versionName) 
				&& versionMap.get(versionName) != null) {
			versionValue = versionMap.get(versionName);
		}
		return versionValue;
	}

	/**
	 * Each lookup sends its own version request, so reading both the firmware and the web remote
	 * version costs two round trips.
	 */
	public String getFirmWareVersion(LocalDevice localDevice) {
		Log.d(TAG, "getFirmWareVersion");
		return getDeviceVersion(localDevice, "firmware_version");
	}

	public String getWebRemoteVersion(LocalDevice localDevice) {
		Log.i(TAG, "getWebRemoteVersion");
		return  getDeviceVersion(localDevice, "webremote_version");
	}

	/**
	 * Exposes the whole map, with the same null and empty cases as getDeviceVersionMap.
	 */
	public Map<Object, String> getDeviceVersion(LocalDevice localDevice) {
		return getDeviceVersionMap(localDevice);
	}

	private static HttpURLConnection connectTo(String imageURL) throws IOException {
		// Percent-encodes every character outside the kept set: a space, for example, becomes %20.
		String encodedImageURL = Uri.encode(imageURL, ALLOWED_URI_CHARS);
		HttpURLConnection connection = (HttpURLConnection) new URL(encodedImageURL)
		.openConnection();
		// Asks the server to close the connection after the response instead of keeping it alive.
		connection.setRequestProperty("Connection", "close");
		connection.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
		connection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
		// connect() opens the link here, so connection failures surface as an IOException from
		// this method.
		connection.connect();
		return connection;
	}
	
	/**
	 * Runs on the caller's thread and returns the bitmap directly. Unlike the queued loader, it
	 * has no redirect loop of its own, and any exception yields null.
	 */
	public static Bitmap getBitmapFromURL(final String imageURL) {
		Log.d(TAG, "getBitmapFromURL URL: " + imageURL);
		Bitmap thumbnailBitmap = null;
		HttpURLConnection httpCon = null;
		InputStream httpIn = null;
		try {
			httpCon = connectTo(imageURL);
			Log.d(TAG, "getBitmapFromURL, Response Code: " + httpCon.getResponseCode());
			httpIn = new BufferedInputStream(httpCon.getInputStream(), BUFFER_SIZE);
			// Null here means the data could not be decoded as an image, and it is returned as is.
			thumbnailBitmap = BitmapFactory.decodeStream(httpIn);
		} catch (Exception e){
			Log.e(TAG, "getBitmapFromURL exception: " + e.getMessage());
		} finally {
			try {
				if (httpIn != null) {
					httpIn.close();
				}
				if (httpCon != null) {
					httpCon.disconnect();
				}
			}
			catch (Exception ignore) {}
		}
		return thumbnailBitmap;
	}

}
