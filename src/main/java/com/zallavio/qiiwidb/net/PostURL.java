package com.zallavio.qiiwidb.net;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * An address and the form fields to post to it.
 */
public class PostURL {
	public String Url;
	public List<NameValuePair> Params;
}
