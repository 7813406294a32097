package com.cyvelor.utils;

import android.webkit.WebView;

import java.net.URLEncoder;

public class WebViewUtils {

    static final String encoding = "utf-8";
    static final String mimeType = "text/html"; 

	/**
	 * 加载一个网页
	 * 
	 * @param webView
	 * @param pathData 网页地址
	 * @param enableJavaScript 是否支持脚本 ture支持，false 不支持
	*/
	public static void webHtml(WebView webView, String pathData, boolean enableJavaScript) {
		try {
			// The JavaScript setting stays on the WebView after this call and also affects later
			// loads.
			webView.getSettings().setJavaScriptEnabled(enableJavaScript);
			webView.loadUrl(pathData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载一个网页图片 本地和网络图片都支持
	 * 
	 * @param webView
	 * @param pathImage
	 */
	public static void webImage(WebView webView, String pathImage) {
		try {
			webView.loadUrl(pathImage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载html的格式中文字符串显示范型,加载中文时应调用该方法
	 * 
	 * @param webView
	 */
	public static void localHtmlZh(WebView webView, String htmldata) {
		try {
			// The data is URL-encoded for loadData; the "+" that stands for a space becomes "%20",
			// which loadData shows as a space.
			webView.loadData(URLEncoder.encode(htmldata, encoding).replace("+", "%20"), mimeType, encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载带 空格的中文 
	 * @param webView
	 */
	public static void localHtmlBlankSpace(WebView webView, String htmldata) {
		try {
			// Encoded spaces ("+") are turned back into literal spaces so they display as spaces.
			webView.loadData(URLEncoder.encode(htmldata, encoding).replaceAll("\\+"," "), mimeType, encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载本地一张图片
	 * 
	 * @param webView
	 * @param pathImage
	 *            图片的本地路径
	 */
	public static void localImage(WebView webView, String pathImage) {
		try {
			webView.loadUrl("file://" + pathImage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载本地文件html
	 * 
	 * @param webView
	 * @param pathData
	 *            html文件的本地路径
	 * @param enableJavaScript 是否支持脚本 ture支持，false 不支持
	 * 
	*/
	public static void localHtml(WebView webView, String pathData, boolean enableJavaScript) {
		try {
			webView.getSettings().setJavaScriptEnabled(enableJavaScript);
			webView.loadUrl("file://" + pathData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载一段html内容，使用 about:blank 作为 baseUrl
	 * 
	 * @param webView
	 * @param htmlData
	 *            html内容
	 */
	public static void localHtmlImage(WebView webView, String htmlData) {
		try {
			// Unlike loadData, this takes unencoded HTML. The empty final argument is the history
			// URL.
			webView.loadDataWithBaseURL("about:blank", htmlData,
					"text/html", "utf-8","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
