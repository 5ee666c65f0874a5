/*
 * Downloads the schedule for a team and a device as text, and returns it only when it parses as a
 * JSON object; otherwise it returns an empty string.
 */
package com.evralin.atleticoprwidget;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class Util {

	 public static String getData(String androidID,String nomeTime) {
		 
		 String data = "";
		 HttpURLConnection urlConnection = null;
		 
		 try {
						
			// The team name and device id go into the query string as given, without URL encoding.
			URL url = new URL("http://scores.example/widgets/getjson.php?t=" + nomeTime+"&id="+androidID);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);
			
			int current = 0;
			// Reads one byte at a time into a growable buffer that starts at 50 bytes, then
			// decodes all of it as UTF-8.
			while ((current = bufferedInputStream.read()) != -1) {
				byteArrayBuffer.append(current);
			}
			bufferedInputStream.close();

			data = new String(byteArrayBuffer.toByteArray(),"UTF-8");
			// Throws if the response is not valid JSON, so an empty string is returned
			new JSONObject(data);
			
			urlConnection.disconnect();	

	      } catch (Exception ex) {
	    	  // Any failure, whether in the network, the read or the JSON check, yields an empty
	    	  // string, which buildUpdate treats as no new data.
	    	  data = "";
	    	  if (urlConnection != null)
	    		  urlConnection.disconnect();
	     }
			
	   return data;
	 }
	
}
