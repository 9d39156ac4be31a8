/*
 * When run, builds a javascript: URL and loads it into a WebView, either as a call to a named
 * function with quoted string arguments or as a raw command. It is a Runnable rather than a
 * thread, and GuideEventDelegate posts it with runOnUiThread.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.util.Log;
import android.webkit.WebView;

/**
 * Helper class for executing Javascript callbacks
 */
public class JavascriptCallbackExecutorThread implements Runnable {

    private static final String TAG = "JavascriptCallbackExecutorThread";

    private WebView webView;
    private String[] args;
    private String methodName;
    private String command;

    public JavascriptCallbackExecutorThread(WebView webView, String methodName, String... args){
        this.webView = webView;
        this.methodName = methodName;
        this.args = args;
    }

    public JavascriptCallbackExecutorThread(WebView webView, String command) {
        this.webView = webView;
        this.command = command;
    }

	@Override
	public void run() {

	    StringBuilder strBuilder = new StringBuilder();
	    
	    // Arguments become one comma-separated list of single-quoted strings, so args "5" and
	    // "it's" yield '5','it\'s'. An empty array yields nothing, giving name(), and a null
	    // element becomes the text null inside quotes.
	    if (args != null) {
		    for(int counter=0;counter<args.length;counter++){

		        if(counter==0) {
		            strBuilder.append("'");
		        }

		        // escape the value so it stays inside the quoted Javascript string
		        strBuilder.append(String.valueOf(args[counter]).replace("\\", "\\\\").replace("'", "\\'")
		                .replace("\n", "\\n").replace("\r", "\\r"));

		        if(counter+1==args.length) {
		            strBuilder.append("'");
		        } else {
		            strBuilder.append("','");
		        }

		    }
	    }
	    
	    // A method name takes precedence over a command; each constructor sets only one of them.
	    if (methodName != null) {
		    Log.d(TAG, "javascript:" + methodName + "(" + strBuilder.toString() + ")");
		
		    webView.loadUrl("javascript:" + methodName + "(" + strBuilder.toString() + ")");
	    } else if (command != null) {
	    	Log.d(TAG, "javascript:" + command);
	        webView.loadUrl("javascript:" + command);
	    } else {
	    	Log.e(TAG, "Method name for callback not specified");
	    }
	}
}
