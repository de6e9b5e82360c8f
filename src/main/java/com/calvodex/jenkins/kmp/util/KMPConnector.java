/*
 * Sends the plug-in's requests over HttpURLConnection and turns the replies into JSON or into
 * saved files. Every public call goes through open, which builds the request and, for a non-GET
 * with parameters, also sends its body. The reply is then consumed through readJSON, read or a
 * file copy. testConnection takes the token as an argument, while the other calls read it from the
 * global configuration each time. The shared instance has no fields of its own, so calls need no
 * particular order.
 */
package com.calvodex.jenkins.kmp.util;

import com.calvodex.jenkins.kmp.KMPMessages;
import com.calvodex.jenkins.kmp.configuration.GlobalKMPConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

/**
 * HTTP calls to the key-manager server. The token travels in the AUTHTOKEN header of every
 * request; a GET carries the JSON parameters in the query parameter INPUT_DATA, a POST in its
 * body. The server answers JSON when asked for application/json, a file otherwise.
 */
public class KMPConnector
{
	public static Logger logger = Logger.getLogger(KMPConnector.class.getName());

	/**
	 * Built once at class load and handed out by getInstance. Without instance fields it carries
	 * no per-request state between callers.
	 */
	private static KMPConnector connector = new KMPConnector();

	public static KMPConnector getInstance() {
		return connector;
	}

	private String getAuthToken() {
		// Read afresh on every request, so a token changed in the global configuration applies
		// from the next call on.
		return GlobalKMPConfiguration.get().getConfiguration().getKmpAuthToken().getPlainText();
	}

	/**
	 * Returns the server's reply, or a "result" of status "failed" with the message of a refused
	 * token or of a server that cannot be reached.
	 */
	public JSONObject testConnection( String url , String authToken ){
		// Starts as the unreachable-server message. Only a 401 or 403 switches it to the
		// authentication message, so any other status such as 500, or a thrown exception, ends
		// with the connection-failed text.
		String message = KMPMessages.kmpConnector_testConnection_connection_failed;
		try {
			HttpURLConnection con = open( url , null , "GET" , authToken , "application/json" );
			int code = con.getResponseCode();
			if( code == HttpURLConnection.HTTP_OK )
				return JSONObject.fromObject( read( con.getInputStream() ) );
			if( code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN )
				message = KMPMessages.kmpConnector_testConnection_authentication_failed;
		}
		catch( Exception e ){
			// Covers a malformed URL, a timeout and a 200 body that is not JSON. Each is logged
			// and reported as a failed connection rather than thrown.
			logger.log( Level.INFO , KMPMessages.kmpConnector_Authentication_connection_failure + ": " + e );
		}
		// Shaped as {"result":{"status":"failed","message":...}} so callers read a failure the
		// same way as a server reply.
		JSONObject result = new JSONObject();
		result.put( "status" , "failed" );
		result.put( "message" , message );
		JSONObject reply = new JSONObject();
		reply.put( "result" , result );
		return reply;
	}

	public JSONObject postRestApiReponse( String url , JSONObject params ) throws IOException {
		return readJSON( open( url , params , "POST" , getAuthToken() , "application/json" ) );
	}

	public JSONObject getRestApiResponse( String url , JSONObject params ) throws IOException {
		return readJSON( open( url , params , "GET" , getAuthToken() , "application/json" ) );
	}

	/**
	 * Saves the file the server sends as filePath/fileName and returns "isSuccess" and "message".
	 */
	public JSONObject downloadApiResponse( String url , JSONObject params , String method , String filePath , String fileName , PrintStream out ) throws IOException {
		HttpURLConnection con = open( url , params , method , getAuthToken() , "application/octet-stream" );
		JSONObject reply = new JSONObject();
		if( con.getResponseCode() != HttpURLConnection.HTTP_OK ){
			reply.put( "isSuccess" , false );
			// The error body is read once and reused. If it parses as {"result":{"message":...}},
			// that message replaces the raw "HTTP <code> <body>" text.
			String body = read( con.getErrorStream() );
			String message = "HTTP " + con.getResponseCode() + " " + body;
			try {
				message = JSONObject.fromObject( body ).getJSONObject("result").getString("message");
			}
			catch( RuntimeException e ){
				// An empty, plain-text or differently shaped body throws here. It is only logged,
				// and the raw HTTP text stays as the message.
				logger.log( Level.FINE , "Error body is not a JSON result: " + e );
			}
			reply.put( "message" , message );
			return reply;
		}
		File file = new File( filePath , fileName );
		try( InputStream in = con.getInputStream() ){
			// An existing file at the path is overwritten. The stream closes even if the copy
			// fails, and a copy failure leaves as IOException rather than as a reply.
			Files.copy( in , file.toPath() , StandardCopyOption.REPLACE_EXISTING );
		}
		KMPApiResponseUtil.getInstance().printToConsoleOutput( KMPApiResponseUtil.logLevel_DEBUG , out , "KeyManager Plus:::Saved " + file.getPath() );
		reply.put( "isSuccess" , true );
		reply.put( "message" , "File downloaded to " + file.getPath() );
		return reply;
	}

	private HttpURLConnection open( String url , JSONObject params , String method , String authToken , String accept ) throws IOException {
		// The method is compared without case, so "get" also sends params in the query. For
		// example {"a":1} is URL-encoded as INPUT_DATA=%7B%22a%22%3A1%7D.
		boolean isGet = "GET".equalsIgnoreCase( method );
		if( params != null && isGet )
			url = url + "?INPUT_DATA=" + URLEncoder.encode( params.toString() , StandardCharsets.UTF_8 );
		HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
		// Upper-cased because setRequestMethod rejects lower-case names such as "post".
		con.setRequestMethod( method.toUpperCase() );
		con.setRequestProperty( "AUTHTOKEN" , authToken );
		con.setRequestProperty( "Accept" , accept );
		// Allows at most 10 seconds to connect and 60 seconds for each read. Exceeding either
		// throws a timeout to the caller.
		con.setConnectTimeout( 10000 );
		con.setReadTimeout( 60000 );
		// Headers are all set before the body is written. A GET never gets a body, and null params
		// send none for any method.
		if( params != null && !isGet ){
			con.setDoOutput( true );
			con.setRequestProperty( "Content-Type" , "application/json; charset=UTF-8" );
			try( OutputStream os = con.getOutputStream() ){
				os.write( params.toString().getBytes( StandardCharsets.UTF_8 ) );
			}
		}
		return con;
	}

	private JSONObject readJSON( HttpURLConnection con ) throws IOException {
		int code = con.getResponseCode();
		// Any status other than 200, including 201 or 204, becomes an IOException carrying the
		// code and the error text.
		if( code != HttpURLConnection.HTTP_OK )
			throw new IOException( "HTTP " + code + " " + read( con.getErrorStream() ) );
		return JSONObject.fromObject( read( con.getInputStream() ) );
	}

	private String read( InputStream in ) throws IOException {
		// getErrorStream can be null, for example when no error body was sent, so an absent stream
		// reads as an empty string.
		if( in == null )
			return "";
		// Closing here releases the stream on both the success and error paths. The bytes are
		// decoded as UTF-8 whatever charset the server declares.
		try( InputStream is = in ){
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			is.transferTo( bytes );
			return bytes.toString( StandardCharsets.UTF_8 );
		}
	}
}
