/*
 * Builds JSON requests for the KMP REST API, sends them through KMPConnector and turns the replies
 * into HashMaps. Most request methods follow the same path: read the global configuration, wrap
 * the parameters with getParamsJSONObj, often ask checkIfResourceAvailable first, then make the
 * real call on the same JSON object. They report results as a map carrying isSuccess and Message
 * plus any extra data keys, while the list methods return maps keyed by resource id. Console and
 * stack-trace output are gated by the configured KMP log level, compared against the logLevel_
 * constants.
 */
package com.calvodex.jenkins.kmp.util;

import com.calvodex.jenkins.kmp.KMPMessages;
import com.calvodex.jenkins.kmp.configuration.GlobalKMPConfiguration;
import com.calvodex.jenkins.kmp.configuration.KMPConfiguration;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class KMPApiResponseUtil
{
	/**
	 * A java.util.logging logger used by the list methods; it is separate from the per-build
	 * PrintStream that the other methods write to.
	 */
	public static Logger logger = Logger.getLogger(KMPApiResponseUtil.class.getName());

	public String operation = "";

	private static KMPConnector connector = new KMPConnector();
	private static KMPApiResponseUtil util = null;
	
	/**
	 * Levels are ordered OFF (-1) < INFO (0) < DEBUG (1) < SEVERE (2). The console helpers print a
	 * message only when its level is at most the configured level, so a larger configured value
	 * lets more through.
	 */
	public static int logLevel_INFO = 0;
	public static int logLevel_DEBUG = 1;
	public static int logLevel_SEVERE = 2;
	public static int logLevel_OFF = -1;

	/**
	 * Returns util when it is set and otherwise builds a new instance on each call. The request
	 * methods read no instance fields, so any instance gives the same results.
	 */
	public static KMPApiResponseUtil getInstance() {
		return  util == null ? new KMPApiResponseUtil() :util;
	}
	
	/*
	 * Wraps the parameters as {"operation":{"Details":{ ...params... }}}
	 */
	private JSONObject getParamsJSONObj( HashMap paramsMap){
		
		// Every key must be a String or the cast throws ClassCastException; each caller runs this
		// inside a try, so such a map ends as a failure result. Example: {common_name=a, SSL_ID=5}
		// becomes {"operation":{"Details":{"common_name":"a","SSL_ID":5}}}.
		JSONObject paramsJSON = new JSONObject();
		
		for(Iterator it=paramsMap.keySet().iterator();it.hasNext();){
			String name = (String)it.next();
			Object value = paramsMap.get( name );
			paramsJSON.put( name , value );
		}
		
		// checkIfResourceAvailable relies on this exact operation/Details nesting when it adds its
		// action field.
		JSONObject detailsJSON  = new JSONObject();
		detailsJSON.put("Details" , paramsJSON);
		
		JSONObject operationJSON = new JSONObject();
		operationJSON.put("operation" , detailsJSON);
		
		return operationJSON;
	}
	
	/**
	 * Shared result shape with a Boolean isSuccess and a Message. Callers add keys such as
	 * SSLRESOURCE_ID, CSR_ID, KEYSTORE_PASSWORD or CERT_CONTENT on top. The list methods use this
	 * shape only when the connection is not configured.
	 */
	public HashMap getReturnMap(boolean isSucess , String message ){
		
		HashMap returnMap = new HashMap();
		returnMap.put("isSuccess", isSucess);
		returnMap.put("Message", message);

		return returnMap;
	}

	private String getKMPRestApiUrl() throws Exception{
		
		// Reads the configured server URL and appends the fixed REST path; every endpoint name is
		// then appended to the returned string.
		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		String url = config.getKmpUrl();
		// A null URL throws, and each caller's catch turns that into a failure map.
		if( url  == null )
			throw new Exception("KEYMANAGER_URL_NOT_FORMED");
		// Only one trailing slash is removed: "base/" gives "base/api/pki/restapi/", while
		// "base//" gives "base//api/pki/restapi/".
		if( url.endsWith("/") )
			url = url.substring( 0 , url.length() -1 );	
		
		return url + "/api/pki/restapi/";
	}

	public boolean checkIfKMPConfigured() {
		
		// Returns true only when both the global object and its inner configuration exist.
		GlobalKMPConfiguration config = GlobalKMPConfiguration.get();
		if( config == null || config.getConfiguration() == null )
			return false;
		else
			return true;
	}
	
	public int getKMPLogLevel() {
		// Falls back to INFO (0) when nothing is configured, so INFO and OFF messages still print.
		GlobalKMPConfiguration config = GlobalKMPConfiguration.get();
		if( config != null && config.getConfiguration() != null )
			return  config.getConfiguration().getKmpLogLevel();
		else
			return logLevel_INFO;
	}
	
	public void printToConsoleOutput( int logLevel , PrintStream logger ,  String message ){
		// Example: with DEBUG (1) configured, INFO and DEBUG messages print and SEVERE (2) ones do
		// not; with OFF (-1) configured, nothing at level 0 or above prints.
		if( logLevel <= getKMPLogLevel() )
			logger.println( message );
	}
	
	public void printToConsoleOutput( int logLevel , PrintStream logger ,  String message , Exception e){
		
		// The exception text is appended before the level check, giving "message,Error:text". The
		// stack trace goes to standard error whenever e is non-null, whatever the level.
		if( e!= null && e.getMessage() != null ) {
			message = message +",Error:" + e.getMessage();
		}
		
		if( logLevel <= getKMPLogLevel() )
			logger.println( message );
		
		if( e!= null )
			e.printStackTrace();
	}
	
	/**
	 * Posts the parameters to createCertificateByJenkins and maps the reply's result status and
	 * message, plus the first details entry's resource id. Any exception, or a reply without
	 * "result", ends in the generic kmpCreateCSR_Response_Error failure at the bottom.
	 */
	public HashMap createCertificate( HashMap paramsMap , PrintStream out ) {

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null ) 
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		else {
			try {
				JSONObject paramsJSON = getParamsJSONObj(  paramsMap );
				String url = getKMPRestApiUrl() + "createCertificateByJenkins";		

				JSONObject jsonObject = KMPConnector.getInstance().postRestApiReponse( url , paramsJSON);
				if( jsonObject.has("result") ){ 
					JSONObject resultObj = jsonObject.getJSONObject("result");
					if( resultObj != null ){
						// The status is compared case-insensitively; any other status gives
						// isSuccess false but still returns the server's message.
						boolean isSuccess = "Success".equalsIgnoreCase ( resultObj.getString("status") );										
						HashMap map = getReturnMap(isSuccess, resultObj.getString("message"));
						if( jsonObject.has("details") ){
							JSONArray jarr = (JSONArray)jsonObject.get("details");
							// Only the first details entry is read; its SSL_RESOURCEID is stored
							// under the key SSLRESOURCE_ID.
							if( jarr != null && jarr.size() > 0 ){
								JSONObject jobj = (JSONObject)jarr.get(0);
								map.put("SSLRESOURCE_ID" ,jobj.get ("SSL_RESOURCEID") );
							}
						}
						return map;
					}
				}				
			}
			catch(Exception e ){
				// Removes PASSWORD from the caller's own map before printing it, so the caller's
				// map no longer holds that entry afterward. The test passes when the configured
				// level is -1, 0 or 1.
				if( config.getKmpLogLevel() <= logLevel_DEBUG ) {
					paramsMap.remove("PASSWORD");
					out.println("Exception in creating Certificate:" + paramsMap);
				}
				// With the level constants defined here (-1 to 2), this test always passes, so the
				// stack trace is printed.
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){
					e.printStackTrace();
				}
			}
		}
		// Reached after an exception or when the reply lacks "result".
		return getReturnMap(false, KMPMessages.kmpCreateCSR_Response_Error);
	}
	
	/**
	 * Checks that the certificate exists, then downloads it through the connector into
	 * filePath/fileName and echoes the connector's isSuccess and message.
	 */
	public HashMap downloadCertificate( HashMap map , PrintStream out , String filePath , String fileName ){
		
		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				JSONObject paramsJSON = getParamsJSONObj( map );
				String url = getKMPRestApiUrl() + "getCertificateFromJenkins"  ;				

				// This call adds the action field to paramsJSON, and the download below sends that
				// same object with the field included. Only "Unavailable" (any case) stops the
				// download; any other reply, including "Unknown_Error_from_response", goes on.
				String availMsg = checkIfResourceAvailable( paramsJSON , "Certificate Download");
				if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
					String common_name = (String)map.get("common_name");
					String serial_number = (String)map.get("serial_number");
					String message = "Failed to fetch certificate "+common_name+"("+serial_number+") as the certificate does not exist";
					 return getReturnMap(false, message);
				}
				
				JSONObject jsonObject = KMPConnector.getInstance().downloadApiResponse( url , paramsJSON , "GET" , filePath , fileName , out);
				// If the connector's reply lacks isSuccess or message, these json-lib getters
				// throw and the catch returns kmpUnknownError.
				return getReturnMap(jsonObject.getBoolean("isSuccess"), jsonObject.getString("message"));
				
			} catch (Exception e) { 
				// The two blocks add up: with level 0 or 1 the map is printed twice and the trace
				// once; with level 2 it is printed once, with the trace.
				if( getKMPLogLevel() <= logLevel_DEBUG ) { 
					map.remove("PASSWORD");
					out.println("Exception in getting Certificate:" + map);
				}
				if( getKMPLogLevel() <= logLevel_SEVERE ){ 
					map.remove("PASSWORD");
					out.println("Exception in getting Certificate:" + map);
					e.printStackTrace();
				}
				return getReturnMap(false, KMPMessages.kmpUnknownError);				
			} 
		}
	}
	
	/**
	 * Works like createCertificate against createCSRByJenkins, but returns the first details
	 * entry's CSR_ID under the key CSR_ID.
	 */
	public HashMap createCSR( HashMap paramsMap , PrintStream out ){

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				JSONObject paramsJSON = getParamsJSONObj(  paramsMap );
				String url = getKMPRestApiUrl() + "createCSRByJenkins";				
				JSONObject jsonObject = KMPConnector.getInstance().postRestApiReponse( url , paramsJSON);
				if( jsonObject.has("result") ) { 
					JSONObject resultObj = jsonObject.getJSONObject("result");
					if( resultObj != null ){ 
						boolean isSuccess = "Success".equalsIgnoreCase ( resultObj.getString("status") );										
						HashMap map = getReturnMap(isSuccess, resultObj.getString("message"));
						if( jsonObject.has("details") ){ 
							JSONArray jarr = (JSONArray)jsonObject.get("details");
							if( jarr != null && jarr.size() > 0 ){ 
								JSONObject jobj = (JSONObject)jarr.get(0);
								map.put("CSR_ID" , jobj.get("CSR_ID"));
							}
						}
						return map;
					}
				}				
			}
			catch(Exception e ) {
				// As in the download methods, levels 0 and 1 print the map twice, and level 2
				// prints it once along with the stack trace.
				if( config.getKmpLogLevel() <= logLevel_DEBUG ){ 
					paramsMap.remove("PASSWORD");
					out.println("Exception in creating CSR:" + paramsMap);
				}
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){ 
					paramsMap.remove("PASSWORD");
					out.println("Exception in creating CSR:" + paramsMap);
					e.printStackTrace();
				}
			}
		}
		return getReturnMap(false, KMPMessages.kmpCreateCSR_Response_Error);
	}

	public HashMap downloadCSRFile( HashMap map , PrintStream out , String filePath , String fileName ){
		
		// Has no configuration check of its own: without a configuration, the lookup in
		// getKMPRestApiUrl throws, so this method returns kmpUnknownError rather than the
		// not-configured message.
		try {
			JSONObject paramsJSON = getParamsJSONObj( map );
			String url = getKMPRestApiUrl() + "getCSRFileFromJenkins"  ;		
			
			// Only an "Unavailable" reply stops the call, and the failure message names the
			// common_name alone.
			String availMsg = checkIfResourceAvailable( paramsJSON , "CSR Download");
			if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
				String common_name = (String)map.get("common_name");				
				String message = "Failed to fetch CSR "+common_name+" as the CSR  does not exist";
				return getReturnMap(false,  message );
			}
					
			JSONObject jsonObject = KMPConnector.getInstance().downloadApiResponse( url , paramsJSON , "GET" , filePath , fileName , out);
			return getReturnMap(jsonObject.getBoolean("isSuccess"), jsonObject.getString("message"));			 
			
		} catch (Exception e) { 
			// Same cumulative output as in downloadCertificate: the map prints twice at levels 0
			// and 1, and once plus the trace at level 2.
			if( getKMPLogLevel() <= logLevel_DEBUG ) {
				map.remove("PASSWORD");
				out.println("Exception in getting CSR:" + map);
			}
			if( getKMPLogLevel() <= logLevel_SEVERE ){ 
				map.remove("PASSWORD");
				out.println("Exception in getting CSR:" + map);
				e.printStackTrace();
			}
			return getReturnMap(false, KMPMessages.kmpUnknownError);				
		} 
	}
	
	public String checkIfResourceAvailable( JSONObject paramsJSON , String operationName ) throws Exception { 
		
		// Passes false for the keystore flag.
		return checkIfResourceAvailable( paramsJSON , operationName , false );
	}
	
	/**
	 * Queries isResourceAvailable and returns the server's message text for callers to match
	 * case-insensitively, such as "Unavailable". Any other string means go on.
	 */
	public String checkIfResourceAvailable( JSONObject paramsJSON , String operationName , boolean isKeystoreCheck ) throws Exception { 
		
		String url = getKMPRestApiUrl() + "isResourceAvailable";
					
		// Changes the caller's JSON object, so the action stays in Details for the later request
		// that reuses it. The operation/Details nesting must exist, or getJSONObject throws to the
		// caller.
		paramsJSON.getJSONObject("operation").getJSONObject("Details").put( "action" , operationName );
		JSONObject jsonObj = KMPConnector.getInstance().getRestApiResponse( url  , paramsJSON );
		if( jsonObj != null ){
			// A null reply skips to the final placeholder text.
			JSONObject resultObj = jsonObj.getJSONObject("result");
			boolean isSuccess = "Success".equalsIgnoreCase ( resultObj.getString("status") );
			
			if( isSuccess ) { 
				return resultObj.getString("message");
			}
			else if( resultObj.has("message") && resultObj.getString("message") != null ) { 
				return resultObj.getString("message");
			}
		}
		// Returned when there is no reply or no message. Callers do not match this text, so they
		// go on to the main request.
		return "Unknown_Error_from_response";
	}	
	
	
	/**
	 * Checks that the certificate and its keystore exist, then fetches the keystore password from
	 * getKeyStorePasswordForJenkins. A successful reply puts its "result" string under
	 * KEYSTORE_PASSWORD.
	 */
	public HashMap getKeyStorePassword( String jobName , String buildName , Long sslId  , String common_name , PrintStream out){

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				String url = getKMPRestApiUrl() + "getKeyStorePasswordForJenkins";
				HashMap paramsMap = new HashMap();
				paramsMap.put("SSL_ID", sslId);
				paramsMap.put("common_name", common_name);
				paramsMap.put("Jenkins_ProjectName", jobName);
				paramsMap.put("Jenkins_BuildDisplayName", buildName);
				
				JSONObject paramsJSON = getParamsJSONObj(   paramsMap   );

				// The action text sent here is passed to the server exactly as written.
				String availMsg = checkIfResourceAvailable( paramsJSON , "Keystore Passowrd");
				if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch certificate "+common_name+" as the certificate does not exist";
					return getReturnMap(false,  message );
				}
				
				// This method checks the spelling "KeystoreUnavailable"; getCertPassword matches
				// "KeyStore_Unavailable" instead.
				if(  availMsg != null && "KeystoreUnavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch certificate "+common_name+" as the certificate does not contain keystore";
					return getReturnMap(false,  message );
				}			
				
				// Reuses paramsJSON, which now also carries the action field from the check.
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , paramsJSON  );
				if( jsonObject != null && jsonObject.has("result") ){
					HashMap map =  getReturnMap( true , KMPMessages.kmpSetCertContent_setSucces );
					map.put("KEYSTORE_PASSWORD" ,jsonObject.getString("result")); 
					return map;
				}
			}
			catch(Exception e ){
				// The three blocks add up. With level 0 (or -1) all three lines print plus the
				// trace; with level 1 the last two print; with level 2 only the last one prints,
				// with the trace.
				if( config.getKmpLogLevel() <= logLevel_INFO ){ 
					out.println("Error in getting cetificate content");
				}
				if( config.getKmpLogLevel() <= logLevel_DEBUG ){ 
					out.println("Error in getting certificate content:" + sslId);
				}				
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){ 
					out.println("Error in getting certificate content:" + sslId +":"+e);
					e.printStackTrace();
				}
				// The exception message is appended to the failure text, so the caller sees the
				// cause without the console output.
				return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed +",Error:" + e.getMessage());
			}
		}
		// Reached when the reply is null or has no "result".
		return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed );
		
	}

	
	
	public HashMap getCertificateList(){ 
		
		// Defaults to listing every certificate, not only those with a keystore.
		return getCertificateList(false);
	}
	/**
	 * Returns a map from CertID to an inner map of CommonName, serial_number, expiry and
	 * isKeystore. When not configured, it returns the isSuccess/Message shape instead.
	 */
	public HashMap getCertificateList(boolean isOnlyKeyStore){ 
		
		HashMap returnMap = new HashMap();
		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) { 
			logger.log(Level.SEVERE , "KeyManager Plus Connection has not been configured."
					+ "Failed to get certificate list from KeyManager Plus");
			return getReturnMap( false , KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				String url = getKMPRestApiUrl() + "getCertificateIdAndNameListFromJenkins";				

				HashMap paramsMap = new HashMap();
				// Sent as withPrivateKey; true asks the server to list only certificates that have
				// a private key or keystore.
				paramsMap.put("withPrivateKey", isOnlyKeyStore);
				JSONObject paramsJSON = getParamsJSONObj( paramsMap );				
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , paramsJSON  );
				
				if( jsonObject != null && jsonObject.has("details") ){
					JSONArray arr = jsonObject.getJSONArray("details");
					if( arr != null && arr.size() > 0 ){
						
						// A repeated CertID replaces the earlier entry, so the map can hold fewer
						// entries than the array.
						for( int i = 0 ; i< arr.size() ;i++ ) { 
							JSONObject jobj = arr.getJSONObject(i);
							
							String certId =   jobj.getString ("CertID"); 
							HashMap innerMap = new HashMap();							
							String commonName = jobj.getString ("Common Name") ; 
							String serial = jobj.getString ("serialNumber") ;
							String expiry = jobj.getString ("ExpiryDate") ;
							// Stored as the server's string, not as a Boolean.
							String isKeyStoreAvailable = jobj.getString ("isKeyStoreAvailable") ;
							
							innerMap.put("CommonName", commonName);
							innerMap.put("serial_number", serial);
							innerMap.put("expiry", expiry);
							innerMap.put("isKeystore", isKeyStoreAvailable);
							returnMap.put(certId, innerMap);
						}
					}
				}
				
			}
			catch(Exception e ){
				// Entries added before the exception stay in the map, so a failure part-way
				// returns a partial list.
				logger.log(Level.SEVERE , "Exception in getting CertificatesList from KeyManager Plus");
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){
					e.printStackTrace();
				}
			}
			
			// An empty map is returned as is, not as a failure result, so callers see an empty
			// list.
			if( returnMap.isEmpty() ){					
				logger.log(Level.SEVERE , "KeyManager Plus:Certificates List cannot be retrieved");
			}				
			else{					
				logger.log(Level.INFO , "KeyManager Plus:Certificates List  retrieved size:" + returnMap.size());
			}
			return returnMap;
		}
	}

	
	public HashMap getCertificateWithKeystoreList(){ 
		
		// Same as getCertificateList(true): only certificates with a keystore.
		return getCertificateList(true);
	}
	
	
	/**
	 * Checks that the certificate exists, then fetches its content in the requested fileType. The
	 * reply's "result" string is stored under CERT_CONTENT.
	 */
	public HashMap getCertContent( String jobName , String buildName , Long sslId  , String common_name , String fileType , PrintStream out){

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				String url = getKMPRestApiUrl() + "getCertificateFromJenkins";
				HashMap paramsMap = new HashMap();
				paramsMap.put("SSL_ID", sslId);
				paramsMap.put("fileType", fileType);
				paramsMap.put("common_name", common_name);
				paramsMap.put("Jenkins_ProjectName", jobName);
				paramsMap.put("Jenkins_BuildDisplayName", buildName);
				
				JSONObject paramsJSON = getParamsJSONObj(   paramsMap   );

				// Uses the same action text as downloadCertificate, so both share one availability
				// rule on the server.
				String availMsg = checkIfResourceAvailable( paramsJSON , "Certificate Download");
				if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch certificate "+common_name+" as the certificate does not exist";
					return getReturnMap(false,  message );
				}
				
				
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , paramsJSON  );
				if( jsonObject != null && jsonObject.has("result") ){
					HashMap map =  getReturnMap( true , KMPMessages.kmpSetCertContent_setSucces );
					map.put("CERT_CONTENT" ,jsonObject.getString("result")); 
					return map;
				}
			}
			catch(Exception e ){
				// Output builds up by level: 0 or -1 prints all three lines and the trace, 1
				// prints the last two, and 2 prints only the last, with the trace.
				if( config.getKmpLogLevel() <= logLevel_INFO ){ 
					out.println("Error in getting cetificate content");
				}
				if( config.getKmpLogLevel() <= logLevel_DEBUG ){ 
					out.println("Error in getting certificate content:" + sslId + " fileType:" + fileType);
				}				
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){ 
					out.println("Error in getting certificate content:" + sslId +" fileType:" + fileType+","+e);
					e.printStackTrace();
				}
				return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed +",Error:" + e.getMessage());
			}
		}
		return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed );
		
	}

	/**
	 * Works like getKeyStorePassword against getCertificatePasswordFromJenkins, passing true for
	 * the keystore flag.
	 */
	public HashMap getCertPassword( String jobName , String buildName , Long sslId  , String common_name , PrintStream out){

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				String url = getKMPRestApiUrl() + "getCertificatePasswordFromJenkins";
				HashMap paramsMap = new HashMap();
				paramsMap.put("SSL_ID", sslId);
				paramsMap.put("common_name", common_name);
				paramsMap.put("Jenkins_ProjectName", jobName);
				paramsMap.put("Jenkins_BuildDisplayName", buildName);
				
				JSONObject paramsJSON = getParamsJSONObj(   paramsMap   );

				String availMsg = checkIfResourceAvailable( paramsJSON , "Certificate Password Retrieval", true);
				if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch certificate "+common_name+" as the certificate does not exist";
					return getReturnMap(false,  message );
				}

				
				// Matches "KeyStore_Unavailable" (any case) and reports a missing keystore.
				if(  availMsg != null && "KeyStore_Unavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch certificate "+common_name+" as the certificate does not have Keystore";
					return getReturnMap(false,  message );
				}
				
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , paramsJSON  );
				if( jsonObject != null && jsonObject.has("result") ){
					HashMap map =  getReturnMap( true , KMPMessages.kmpSetCertContent_setSucces );
					// Success depends on a "result" key, but the value stored under CERT_PASSWORD
					// is taken from "details".
					map.put("CERT_PASSWORD" ,jsonObject.get("details")); 
					return map;
				}
			}
			catch(Exception e ){
				if( config.getKmpLogLevel() <= logLevel_INFO ){ 
					out.println("Error in getting cetificate content");
				}
				if( config.getKmpLogLevel() <= logLevel_DEBUG ){ 
					out.println("Error in getting certificate content:" + sslId);
				}				
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){ 
					out.println("Error in getting certificate content:" + sslId +"," + e);
					e.printStackTrace();
				}
				return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed +",Error:" + e.getMessage());
			}
		}
		return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed );
		
	}

	/**
	 * Checks that the CSR exists, then reads the first GeneratedList entry of
	 * getCSRContentFromJenkins and returns its GEN_CERTIFICATE text under CSR_CONTENT.
	 */
	public HashMap getCSRContent( String jobName , String buildName , Long csrId  , String commonName , PrintStream out){

		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				HashMap paramsMap = new HashMap();
				paramsMap.put("CSR_ID", csrId);
				paramsMap.put("common_name", commonName);
				paramsMap.put("Jenkins_ProjectName", jobName);
				paramsMap.put("Jenkins_BuildDisplayName", buildName);
				
				JSONObject paramsJSON = getParamsJSONObj(   paramsMap   );

				String availMsg = checkIfResourceAvailable( paramsJSON , "CSR Download");
				if(  availMsg != null && "Unavailable".equalsIgnoreCase( availMsg ) ) {
					String message = "Failed to fetch CSR "+commonName+" as the CSR does not exist";
					return getReturnMap(false,  message );
				}
				
				
				// The URL is built only after the availability check, so a missing CSR never
				// reaches this endpoint.
				String url = getKMPRestApiUrl() + "getCSRContentFromJenkins";
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , paramsJSON );
				
				// A reply without GeneratedList becomes an empty array, which falls through to the
				// setFailed result at the end.
				JSONArray csrJSonArr = ( jsonObject.has("GeneratedList")  ?  jsonObject.getJSONArray("GeneratedList"): new JSONArray() );
				if( csrJSonArr != null && csrJSonArr.size() > 0 ){
					JSONObject csrJSon = csrJSonArr.getJSONObject(0);					
					String certContent = csrJSon.getString("GEN_CERTIFICATE");
					
					HashMap map =  getReturnMap( true , KMPMessages.kmpSetCertContent_setSucces );
					// The regex removes only line feeds: "AB\nCD\n" gives "ABCD", while "\r\n"
					// endings leave each "\r" in place.
					map.put("CSR_CONTENT" ,certContent.replaceAll("\n","")); 
					return map;
				}
			}
			catch(Exception e ){
				if( config.getKmpLogLevel() <= logLevel_INFO ){ 
					out.println("Error in getting cetificate content");
				}
				if( config.getKmpLogLevel() <= logLevel_DEBUG ){ 
					out.println("Error in getting certificate content:" + csrId);
				}				
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){ 
					out.println("Error in getting certificate content:" + csrId +"," + e);
					e.printStackTrace();
				}
				return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed +",Error:" + e.getMessage());
			}
		}
		return getReturnMap(false, KMPMessages.kmpSetCertContent_setFailed );
		
	}
	
	/**
	 * Lists CSRs from getCSRIdAndNameListFromJenkins, keyed by CSR_ID. The value is either the
	 * domain name or a map of csrName and KEYSTORE_TYPE.
	 */
	public HashMap getCSRList(boolean includeKeyType){ 
		
		HashMap returnMap = new HashMap();
		KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
		if( config == null  ) {
			return getReturnMap(false, KMPMessages.kmpConnectionConfig_notconfigured );
		}
		else {
			try {
				String url = getKMPRestApiUrl() + "getCSRIdAndNameListFromJenkins";				

				// Sends no parameters (null) for this endpoint.
				JSONObject jsonObject = KMPConnector.getInstance().getRestApiResponse( url , null  );
				if( jsonObject != null && jsonObject.has("details") ){
					JSONArray arr = jsonObject.getJSONArray("details");
					if( arr != null && arr.size() > 0 ){
						
						for( int i = 0 ; i< arr.size() ;i++ ){   
							JSONObject jobj = arr.getJSONObject(i);							
							String csrId = jobj.getString("CSR_ID");
							String csrName = jobj.getString("DOMAIN_NAME"); 
							String keyType = jobj.getString("KEYSTORE_TYPE");
							
							// With includeKeyType each value is a nested map; without it, the
							// value is the plain domain name. A repeated CSR_ID keeps the last
							// entry.
							if( includeKeyType ){ 
								HashMap detailsMap = new HashMap();
								detailsMap.put("csrName", csrName);
								detailsMap.put("KEYSTORE_TYPE", keyType);
								returnMap.put(csrId,detailsMap ) ; 
							}
							else { 
								returnMap.put(csrId,csrName ) ; 
							}
						}
					}
				}
				
			}
			catch(Exception e ){
				logger.log(Level.SEVERE , "KeyManager Plus: CSR List cannot be retrieved");
				if( config.getKmpLogLevel() <= logLevel_SEVERE ){
					e.printStackTrace();
				}
				// These size logs run only on an exception; a successful fetch, even an empty one,
				// logs nothing.
				if( returnMap.isEmpty() ){					
					logger.log(Level.INFO , "KeyManager Plus:Certificates List cannot be retrieved");
				}				
				else{					
					logger.log(Level.INFO , "KeyManager Plus:Certificates List  retrieved size:" + returnMap.size());
				}
			}
			
			// A failure part-way returns the entries collected so far.
			return returnMap;
		}
	}

}
