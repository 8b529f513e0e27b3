/*
 * Holds one shared static Volley RequestQueue plus static proxy settings. initialize must run
 * before createRequest, because every request is built on whatever queue is current at that
 * moment. setProxy stores the host and port that ProxyHurlStack reads each time it opens a
 * connection, so a change applies to later connections. ProxyHurlStack turns connection-level
 * IOExceptions into synthetic HTTP responses, so callers get a status code instead of an
 * exception.
 */
package com.calbelio.decorationmate.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.calbelio.decorationmate.commons.http.HttpRequest;
import com.calbelio.decorationmate.commons.http.VolleyHttpRequest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;

import roboguice.util.Strings;

/**
 * Volley帮助类
 */
public class VolleyHelper {
    /**
     * Null until initialize runs; each initialize call replaces it with a new queue.
     */
    public static RequestQueue requestQueue;
    private static String proxyHost;
    /**
     * Stays 0 until setProxy is called.
     */
    private static int proxyPort;

    /**
     * 初始化请求队列
     */
    public synchronized static void initialize(Context context, HttpStack stack) {
        if (context == null) {
            throw new NullPointerException("The Context cannot be null");
        }

        requestQueue = Volley.newRequestQueue(context, stack);
    }

    /**
     * SetProxy
     */
    public static void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * 创建Volley请求
     */
    public static HttpRequest createRequest(String url) {
        // Each request is created as POST and bound to the queue present at this moment.
        return new VolleyHttpRequest(url, Request.Method.POST, requestQueue);
    }
    
    /**
     * 支持代理的HurlStack
     */
    public static class ProxyHurlStack extends HurlStack {
    	
    	/**
    	 * 连接失败时返回带错误状态码的响应
    	 * @see com.android.volley.toolbox.HurlStack#performRequest(com.android.volley.Request, java.util.Map)
    	 */
    	@Override
    	public HttpResponse performRequest(Request<?> request,
    			Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
    	    HttpResponse response;
    	    try {
    	        response = super.performRequest(request, additionalHeaders);
    	    }
    	    catch (IOException e) {
    	    	// The chosen status tells the failure kind: ConnectException gives 404,
    	    	// SocketTimeoutException gives 406 and any other IOException gives 401. The reason
    	    	// phrase is the exception message. So an unreachable host comes back as a 404
    	    	// response rather than a thrown exception. AuthFailureError and unchecked
    	    	// exceptions are not caught and still propagate.
    	    	if (e instanceof ConnectException) {
        		    response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
        		    		404, e.getMessage());
    	    	}
    	    	else if (e instanceof SocketTimeoutException) {
        		    response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
        		    		406, e.getMessage());
    	    	}
    	    	else {
	    		    response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
	    		    		401, e.getMessage());
    	    	}
    	    }
			return response;
    	}
    	
    	/**
    	 * 覆盖打开连接
    	 * @see com.android.volley.toolbox.HurlStack#createConnection(java.net.URL)
    	 */
    	@Override
    	protected HttpURLConnection createConnection(URL url) throws IOException {
    		// A null or empty host means a direct connection; otherwise each connection goes
    		// through an HTTP proxy at proxyHost:proxyPort.
    		if (Strings.isEmpty(proxyHost))
    			return super.createConnection(url);
    		else
	    	    return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
	    	    		new InetSocketAddress(proxyHost, proxyPort)));
    	}
    };
}
