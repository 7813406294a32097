/*
 * Turns one page of a JSON file listing into a DownloadFileInfoList. Each "data_list" entry
 * becomes a DownloadFileInfo whose server-relative URLs are made absolute and whose local output
 * and cache paths are derived. The page counters then decide whether another page is left to
 * fetch.
 */
package com.cyvelor.io.parser;

import com.cyvelor.app.GlobalParam;
import com.cyvelor.io.type.DownloadFileInfo;
import com.cyvelor.io.type.DownloadFileInfoList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileInfoListParser extends AbstractJsonParser<DownloadFileInfoList> {
	
	@Override
	protected DownloadFileInfoList parseInner(JSONObject jsonResult) throws JSONException {
		
		JSONArray ja = jsonResult.getJSONArray("data_list");
		
		DownloadFileInfoList fileInfoList = new DownloadFileInfoList();
		
		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jObj = ja.getJSONObject(i);
				DownloadFileInfo fileInfo = new DownloadFileInfo();
				fileInfo.mName = jObj.getString("name");
				fileInfo.mDescription = jObj.getString("description");
				fileInfo.mImageUrl = jObj.getString("image_url");
				fileInfo.mDownloadUrl = jObj.getString("download_url");
				fileInfo.mBrowseUrl = jObj.getString("browse_url");
				
				fileInfo.mImageUrl = GlobalParam.BASE_URL + fileInfo.mImageUrl;
				fileInfo.mBrowseUrl = GlobalParam.BASE_URL + fileInfo.mBrowseUrl;
				
				fileInfo.mFileVersion = jObj.getString("file_version");
				fileInfo.mPublishStatus = jObj.getInt("publish_status");
				fileInfo.mRating = jObj.getInt("rating");
				
				// The name is cut from the still-relative download URL and keeps its leading
				// slash, e.g. "/files/tour1.zip" gives "/tour1.zip" in both local directories; the
				// URL must hold a slash, as lastIndexOf gives -1 otherwise and substring throws.
				int fileNameStart = fileInfo.mDownloadUrl.lastIndexOf("/");
				String fileName = fileInfo.mDownloadUrl.substring(fileNameStart);
				fileInfo.mOutFilePath = GlobalParam.CYVELOR_FULL_PATH_TOUR_DOWNLOAD_DIR + fileName;
				fileInfo.mCacheFilePath = GlobalParam.CYVELOR_FULL_PATH_TOUR_DOWNLOAD_CACHE_DIR + fileName;
				
				fileInfo.mDownloadUrl = GlobalParam.BASE_URL + fileInfo.mDownloadUrl;
				
				fileInfoList.add(fileInfo);
			}
		}
		
		int totalPages = jsonResult.getInt("total_page");
		int currentPage = jsonResult.getInt("current_page");
		// E.g. current_page 2 of total_page 5 asks for page 3 next; page 5 of 5, or any current
		// page at or past the total, marks the list as fully loaded.
		if (currentPage < totalPages) {
			fileInfoList.setToPage(currentPage + 1);
		} else {
			fileInfoList.setAllLoaded(true);
		}
		
		return fileInfoList;
	}
}
