/*
 * Sends HTTP requests to a Graph-style service and returns each response body as a string. Each
 * request URI is built by joining a base, the caller's path and the stored access token. The get,
 * post and delete wrappers delegate to FBGet, FBPost and FBDelete, and each of those creates its
 * own DefaultHttpClient, so calls share only the two fields set in the constructor. Every failure
 * is printed and turned into a null return, so callers must check for null.
 */
package com.zalsara.facebook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FacebookRequest {

	/**
	 * Appended to every request URI; FBGet and FBPost also put server in front of the path, while
	 * FBDelete uses its own fixed base.
	 */
	private String access_token = null;
	private String server = null;
	
	public FacebookRequest(String access_token, String server) {
		this.access_token = access_token;
		this.server = server;
	}
	
	/**
	 * getData, postData and deleteData add no behaviour and only forward to the FB methods.
	 */
	public String getData(String url) {
		return FBGet(url);
	}
	
	public String postData(String url, List<NameValuePair> urlParameters) {
		return FBPost(url, urlParameters);
	}
	
	public String deleteData(String url) {
		return FBDelete(url);
	}
	
	/**
	 * Returns the body read line by line, or null if the URI cannot be parsed or any I/O step
	 * fails.
	 */
	public String FBGet(String url) {
		String response = null;
        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            // With server "S/", url "fql?q=x" and token T, the URI is "S/fql?q=x&access_token=T".
            // The url must therefore already hold a query part, or the token lands in the path.
            request.setURI(new URI(server + url + "&access_token=" + access_token));
            HttpResponse httpResponse = client.execute(request);
            in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Every line, including the last one, gets this separator, so a one-line body comes
            // back with a trailing newline.
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
            	sb.append(line + NL);
            }
            // The finally block closes the reader again; it also closes it when reading failed
            // part way.
            in.close();
            response = sb.toString();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (URISyntaxException e) {
        	e.printStackTrace();
		} finally {
            if (in != null) {
                try {
                	in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        return response;		
	}
	
	public String FBPost(String url, List<NameValuePair> urlParameters) {
		String response = null;
        BufferedReader in = null;
        try {
        	HttpClient client = new DefaultHttpClient();
        	// Here "access_token=" is added with no separator, so url must end with "?" or "&"
        	// itself.
        	HttpPost request = new HttpPost(new URI(server + url + "access_token=" + access_token));
        	// The parameters are sent as an application/x-www-form-urlencoded body rather than in
        	// the URI.
        	UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters);
        	request.setEntity(formEntity);
        	HttpResponse httpResponse = client.execute(request);
        	in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
        	StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
            	sb.append(line + NL);
            }
            in.close();
            response = sb.toString();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
		} catch (IOException e) {
        	e.printStackTrace();
        } catch (URISyntaxException e) {
        	e.printStackTrace();
		} finally {
            if (in != null) {
                try {
                	in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        return response;		
	}

	public String FBDelete(String url) {
		String response = null;
        BufferedReader in = null;
        try {
        	HttpClient client = new DefaultHttpClient();
            // The base is fixed here and the server field is ignored; as in FBPost, url must end
            // with its own "?" or "&".
            HttpPost request = new HttpPost(new URI("https://graph.facebook.com/" + url + "access_token=" + access_token));
            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            // The delete is sent as a POST that carries the form field method=delete, not as an
            // HTTP DELETE.
            urlParameters.add(new BasicNameValuePair("method", "delete"));
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters);
            request.setEntity(formEntity);
        	HttpResponse httpResponse = client.execute(request);
        	in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
        	StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
            	sb.append(line + NL);
            }
            in.close();
            response = sb.toString();
        } catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
        	e.printStackTrace();
        } catch (URISyntaxException e) {
        	e.printStackTrace();
		} finally {
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		    }
		}
	    // Null when an exception was caught, otherwise the body with a separator after each line.
	    return response;		
	}
	
}
