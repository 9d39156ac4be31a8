/*
 * Builds Apache HTTP POST requests that carry a body with a given content type. The public helpers
 * create or take an HttpPost, and all of them route through postDataTypeToURL(HttpPost, Object,
 * String), which sets the entity and the Content-Type header.
 */
package com.brivivik.whs.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class URLRequestsExtensions
{
    //Generic methods for posting
    public static HttpUriRequest postXMLToURL(Object body, String address)
    {
        HttpPost request = new HttpPost(address);
        postXML(request, body);
        return request;
    }
    
    public static HttpUriRequest postDataTypeToURL(Object body, String dataType, String address)
    {
        HttpPost request = new HttpPost(address);
        postDataTypeToURL(request, body, dataType);
        return request;
    }
    
    public static void postDataTypeToURL(HttpPost request, Object body, String dataType)
    {
        // A body that is neither a String nor a StringEntity leaves this null, so the request is
        // sent with no entity.
        StringEntity se = null;
        if (body instanceof String)
        {
            try
            {
                se = new StringEntity((String)body, HTTP.UTF_8);
                // Only a String body gets dataType on its entity. A StringEntity passed in keeps
                // its own content type.
                se.setContentType(dataType);
            }
            catch (UnsupportedEncodingException e)
            {
                // If UTF-8 encoding fails the request ends up with no body.
                se = null;
            }
        }
        else if (body instanceof StringEntity)
        {
            se = (StringEntity)body;
        }
        // The header is added whatever the body type, even when no entity is set.
        request.addHeader("Content-Type", dataType);
        request.setEntity(se);
    }
    
    //Post helpers
    public static void postXML(HttpPost httpPost, Object body)
    {
        postDataTypeToURL(httpPost, body, "text/xml");
    }
    
    public static void postText(HttpPost httpPost, Object body)
    {
        postDataTypeToURL(httpPost, body, "text/plain");
    }
}
