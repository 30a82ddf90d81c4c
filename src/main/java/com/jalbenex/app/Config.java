package com.jalbenex.app;

/**
 * Fixed client, merchant and channel identifiers and constant codes.
 */
public class Config {

	public static final String CLIENT_ID = "10000";
	
	public static final String MERCHANT_CLEINT_ID= "10596";
	
	public static final String CHANNEL_NO = "10000";
	
	public static final int PLATFORM_TYPE = 3;
	
	public static final String RECOMMEND_TYPE = "1";

	/** Base URL of the backend, a server on this machine. */
	public static final String SERVER_URL = "http://127.0.0.1:18080/";
}
