package com.cyvelor.io.type;

import java.util.ArrayList;

/**
 * One page of the server's guide list, with the page to ask for next.
 */
public class DownloadFileInfoList extends ArrayList<DownloadFileInfo> implements BaseDataType {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero until setToPage is called.
	 */
	private int mToPage;
	/**
	 * False until setAllLoaded is called.
	 */
	private boolean mAllLoaded;

	public void setToPage(int page) {
		mToPage = page;
	}

	public void setAllLoaded(boolean allLoaded) {
		mAllLoaded = allLoaded;
	}
}
