/*
 * Wraps a failure while executing an HTTP request, keeping the URL, request method and underlying
 * exception; the message embeds the cause's full stack trace text.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

public class HttpConnectionException extends Exception {
	
	private String url;
	private String requestMethod;
	private Exception exp;
	
	protected HttpConnectionException(String url, String requestMethod, Exception exp){
		super("Exception when execute http request. URL: "+url+" METHOD: "+requestMethod
				+" EXCEPTION: "+Log.getStackTraceString(exp));
		this.url=url;
		this.requestMethod=requestMethod;
		this.exp=exp;
	}
	
	
	public String getUrl(){
		return this.url;
	}
	
	public String getRequestMethod(){
		return requestMethod;
	}
	
	public Exception getOriginalException(){
		return exp;
	}

}
