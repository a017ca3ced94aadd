/*
 * Queries the Flurry rewards Installs endpoint for this device's Android ID and reports the
 * results to native code through GameView.nativeOnReward. RequestRewards sends the HTTP GET,
 * parses the XML body with the inner SAX handler into install timestamps, sorts them, passes each
 * one on, and then calls nativeOnRewardComplete in its finally block. The server time comes from
 * the response's Date header and is cached in flurryTime, which the threaded helpers and
 * RequestRewards both read and write. The InThread variants run on a new thread while holding the
 * GameView's monitor, so calls made through them for one view run one at a time.
 */
package com.welberex;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FlurryRewardAPI 
{
	
	private Context context;
	private String apiAccessCode;
	private String apiKey;
	/**
	 * Matches the HTTP Date header layout of day name, day, month name, year, time and zone. The
	 * English locale keeps day and month names parseable when the device's default locale differs.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	private final String LOG_TAG = "FlurryRewardAPI";
	/**
	 * Server time in epoch milliseconds. 0 means it has not been fetched yet or the last fetch
	 * failed.
	 */
	private long flurryTime;

	public FlurryRewardAPI(Context context, String apiAccessCode, String apiKey) {
		this.context = context;
		this.apiAccessCode = apiAccessCode;
		this.apiKey = apiKey;
		flurryTime = 0;
	}

    public void RequestRewardsInThread (final GameView main, final long lastInstallTime) {
	    new Thread () { public void run () {
	        synchronized (main) {
	        	
	            RequestRewards(main, lastInstallTime);
	        }
	    } }.start ();
	}
    
	public void RequestFlurryTimeInThread (final GameView main) {
	    // Skips the request when a time is already cached. A failed fetch stores 0, so a later
	    // call tries again.
	    if( flurryTime != 0 )
	    		return;

	    new Thread () { public void run () {
	        synchronized (main) {	        	
	            // Passing null makes getFlurryTime send its own request.
	            flurryTime = getFlurryTime(null);
	            main.nativeOnReward(flurryTime);
	        }
	    } }.start ();
	}

	private HttpGet getFlurryRequest(){
		final String urlStr = "https://api.flurry.com/rewards/Installs?apiAccessCode=" + 
						apiAccessCode + "&apiKey=" + apiKey + "&UDID=" + getUdId() + "&phoneIdPrefix=AND";
		HttpGet flurryRequest = new HttpGet(urlStr);
		flurryRequest.addHeader("Accept", "application/xml");
		return flurryRequest;
	}
	
	private long getFlurryTime( HttpResponse flurryResponse){
		long	ret = 0;
		try {
			// RequestRewards passes the response it already has to avoid a second round trip. Only
			// a null response leads to a new request here.
			if (flurryResponse == null) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet flurryRequest = getFlurryRequest();
				flurryResponse = httpClient.execute(flurryRequest);
			}
			
			HeaderIterator iter = flurryResponse.headerIterator("Date");
			String dateStr = null;
			while(iter.hasNext()){
				Header header = iter.nextHeader();
				if (header != null){
					dateStr = header.getValue();
					break;
				}
			}
			
			// Any failure in this block falls to the catch below, including network errors, a
			// missing Date header and parse errors, and the method then returns 0.
			Date flurryDate = dateFormat.parse(dateStr);
			ret = flurryDate.getTime();
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
		return ret;
	}
	
	public void RequestRewards(GameView main, long lastInstallTime)
    {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet flurryRequest = getFlurryRequest();
	    Log.d(LOG_TAG, flurryRequest.getRequestLine().toString());
		HttpResponse response = null;
		try{
			response = httpClient.execute(flurryRequest);
			
			// A lastInstallTime of 0 is treated as a first run. Only then is the server time
			// cached from this same response, and only if none is cached yet.
			if( lastInstallTime == 0 && flurryTime == 0 ){
				flurryTime = getFlurryTime(response);
			}
			
	  		Log.d(LOG_TAG,response.getStatusLine().toString());
	  		
	  		FlurryResponseHandler responseXmlHandler = new FlurryResponseHandler();
			
	        try {
                Xml.parse(response.getEntity().getContent(), Xml.Encoding.UTF_8, responseXmlHandler);        
                
                ArrayList<Long> installTimeStamps = responseXmlHandler.getInstallsTimeStamps();
                Collections.sort(installTimeStamps);                
                
                // On a first run the server time is reported before the install timestamps, which
                // then follow in ascending order.
                if( lastInstallTime == 0 )
                	main.nativeOnReward(flurryTime);
    			for(Long time: installTimeStamps ){
    				Log.d(LOG_TAG, "<-----------Install time stamp--------------->: "+ time);
    				main.nativeOnReward(time);
    			}
	        } catch (IllegalStateException e) {
		  		e.printStackTrace();		  		
		  	} catch (SAXException e) {
				e.printStackTrace();
			}
		}catch(ClientProtocolException e){
	  		Log.e(LOG_TAG, "Http request error");
	  		e.printStackTrace();
	  	}catch(IOException e){
	  		Log.e(LOG_TAG, "Http request error");
	  		e.printStackTrace();
	  	} finally {
	  		// Runs after success and after any exception, so native code is told in every case
	  		// that the request has ended.
	  		main.nativeOnRewardComplete();
	  	}
    }
    	
    /**
     * SAX handler that collects the text of each installTimestamp element as a long, matching the
     * local name case-insensitively.
     */
    private class FlurryResponseHandler extends DefaultHandler {
    	
    	private final String TAG_NAME_INSTALL = "installTimestamp";
    	private ArrayList<Long> installTimeStamps;
    	private String tagContent;
    	
    	private FlurryResponseHandler() {
    		installTimeStamps = new ArrayList<Long>();
    	}
    	
    	@Override
    	public void startElement(String uri, String localName,
    			String qName, Attributes attributes) {
    			if(localName.equalsIgnoreCase(TAG_NAME_INSTALL)){
    				// A non-null tagContent marks that text is being gathered. Text can arrive in
    				// several chunks, and characters() appends each one.
    				tagContent = new String();
    			}
    	}
    		
    	@Override
    	public void characters(char[] ch, int start, int length) {
    			if(tagContent != null){
    				tagContent += String.copyValueOf(ch, start, length);
    			}
    	}    	
    		
    	@Override
    	public void endElement(String uri, String localName,
    			String qName) {
    			if(localName.equalsIgnoreCase(TAG_NAME_INSTALL)){
    				// The text must be a decimal integer for Long.parseLong. Resetting tagContent
    				// stops text outside the element from being collected.
    				long time = Long.parseLong(tagContent);
    				installTimeStamps.add(time);
    				tagContent = null;
    			}
    	}
    		
    	public ArrayList<Long> getInstallsTimeStamps(){
    			return installTimeStamps;
    	}
    }
	
	private String getUdId(){
		return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
}
