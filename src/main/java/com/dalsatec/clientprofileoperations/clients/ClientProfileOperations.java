/*
 * Bridges a JSON request to one of two SOAP calls on a client-profile web service and returns the
 * result as JSON. callBackend reads the method name, log key, endpoint and timeout from the input
 * and configures one stub for that call. It then fills the matching request object and flattens
 * the reply's status and selected fields into an output object. A JSON snapshot of that object is
 * stored under "backendOutput" and a status summary under "log_str". Any failure becomes a
 * backendOutput whose retCode is "-1", so callers always get an object back.
 */
package com.dalsatec.clientprofileoperations.clients;

import com.dalsatec.backend.DalsatecBackendProxy;
import com.dalsatec.clientprofileoperations.ClientProfileOperationsEndpoint1BindingStub;
import com.dalsatec.clientprofileoperations.ams.ClientProfileSummaryReply;
import com.dalsatec.clientprofileoperations.ams.ClientProfileSummaryRequest;
import com.dalsatec.clientprofileoperations.ams.GetAddressChangeDetailsRequest;
import com.dalsatec.clientprofileoperations.ams.GetAddressChangeDetailsResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientProfileOperations implements DalsatecBackendProxy
{   
   /**
    * Shared by all instances and assigned once in the static block below, so every message goes to
    * the logger named "Backend".
    */
   private static Logger logger;
   static{
        logger = LogManager.getLogger("Backend");
    }
   /**
    * Method main for testing.
    */
   public static void main(String[] args) 
   {
      try 
      {
        	System.out.println("Running proxy..");
        	
        	// Carries every key callBackend reads for the chosen method, plus keys it ignores for
        	// that method, such as SSNTIN here.
        	JSONObject input = new JSONObject();
         	
        	input.put("SSNTIN", "455963562");
        	input.put("channelID", "AR");
        	input.put("userID", "CDEVVRU");
        	input.put("logKey", "SESSIONID:XXXX-XXXX");
        	input.put("webServicesTimeout", "5000");
			input.put("webServicesEndpoint", "http://webservicetest.example:81/TIBCO_CIF_TESTE/Processes/ProcessStarters/SOAPStarters/ClientProfile.serviceagent/ClientProfileOperationsEndpoint1");
			input.put("method", "profile_summary");
			input.put("CIFStaticKey", "007214672");
        
			ClientProfileOperations mainObj = new ClientProfileOperations();
			JSONObject output = mainObj.callBackend(input);
			// backendOutput is stored as a JSON string rather than a nested object, so it has to
			// be parsed again before it can be used as JSON.
			JSONObject backendOutputJsonObj = new JSONObject(output.getString("backendOutput"));
			System.out.println("backendOutputJsonObj "+backendOutputJsonObj.toString());
			System.out.println("Log String is  "+output.getString("log_str"));
			
      } 
      catch (Exception ie) 
      {
    	  System.out.println("main Got exception - " + ie.getMessage());
    	  ie.printStackTrace();
      }
   }
   
   /**
    * Never throws. Every exception in the main block is caught, and the finally step still adds
    * log_str before return. A method name other than the two handled ones leaves output without
    * backendOutput or retCode.
    */
   public JSONObject callBackend(JSONObject input) {
	   String method;
	   String logKey="";
	   String webServicesEndpoint = null;
	   // Stays null unless a reply status is read, for example on failure before the call or on an
	   // unknown method.
	   String log_str = null;
	   JSONObject output = new JSONObject();
	   try 
	   {
		   
			int retCode;     
	         GetAddressChangeDetailsResponse resp;
	         
	         method = input.getString("method");
	         int timeout;
	         logKey = input.getString("logKey");
	         webServicesEndpoint = input.getString("webServicesEndpoint");

	         // Set up and invoke web service
	         ClientProfileOperationsEndpoint1BindingStub proxy = new ClientProfileOperationsEndpoint1BindingStub();
	         // The timeout arrives as a string, so "5000" becomes 5000. A non-numeric value throws
	         // NumberFormatException and takes the failure path before any call is made.
	         timeout = Integer.parseInt(input.getString("webServicesTimeout"));
	         proxy.setTimeout(timeout);
	         proxy._setProperty("javax.xml.rpc.service.endpoint.address", webServicesEndpoint);
	         
	         // Both method names are matched ignoring case, so "ADDRESSCHANGE" and
	         // "Profile_Summary" are accepted too.
	         if(method.equalsIgnoreCase("addressChange")) {
	        	 GetAddressChangeDetailsRequest aRequest = new GetAddressChangeDetailsRequest();
	        	 aRequest.setSSNTIN( input.getString("SSNTIN") );
	        	 aRequest.setChannelID( input.getString("channelID"));
	    		 aRequest.setUserID(input.getString("userID"));    		 	         
	    		 logWebServiceInput(aRequest, logKey);
	    		 resp = proxy.getAddressChangeDetails(aRequest);
	    		 logWebServiceOutput(resp,logKey);
	    		 // The status code arrives as text. A non-numeric code throws here and takes the
	    		 // failure path, but the call has already been made and logged.
	    		 retCode = Integer.parseInt(resp.getStatus() .getStatusCD());
	             output.put("retCode", retCode);
	             output.put("StatusDesc", resp.getStatus().getStatusDesc());
	             log_str = "retCode = "+retCode+" Status Desc = "+resp.getStatus().getStatusDesc();
	             // Detail fields are read only on status 0. On any other status the output holds
	             // just retCode and StatusDesc.
	             if (retCode == 0) {               	 
	   	          output.put("AddressChangeFlag", resp.getAddressChangeDetails().getAddressChangeFlag());           
	   	         }
	   	         else 
	   	         {
	   	        	logger.error("WebService retCode is non-zero " + log_str);		        	 
	   	         }
	             // Snapshots output as it stands now, so backendOutput holds retCode, StatusDesc
	             // and any detail fields, but not itself or log_str, which is added later in
	             // finally.
	             output.put("backendOutput", output.toString());
	         } else if(method.equalsIgnoreCase("profile_summary")){
	        	 
	        	 ClientProfileSummaryRequest summaryRequest = new ClientProfileSummaryRequest();
	        	 summaryRequest.setCIFStaticKey(input.getString("CIFStaticKey"));
	        	 summaryRequest.setChannelInd(input.getString("channelID"));
	        	 summaryRequest.setUserID(input.getString("userID"));
	        	 // The summary request carries no SSN, so all of its fields are logged in full.
	        	 logger.debug(logKey + " ClientProfileSummary Input: CIFStaticKey:"+summaryRequest.getCIFStaticKey()+" ChannelInd:"+summaryRequest.getChannelInd()+" UserID:"+summaryRequest.getUserID()); 
	        	 ClientProfileSummaryReply reply = proxy.getClientProfileSummary(summaryRequest);
	        	 
	        	 retCode =  Integer.parseInt(reply.getStatus() .getStatusCD());
	             output.put("retCode", retCode);
	             output.put("StatusDesc", reply.getStatus().getStatusDesc());
	             log_str = "retCode = "+retCode+" Status Desc = "+reply.getStatus().getStatusDesc();
	             // StatusCD repeats retCode, which is always 0 inside this branch.
	             if (retCode == 0) {               	                          
	                  output.put("StatusCD", retCode);       
		              output.put("HomePhone", reply.getClientDemographicInfo().getHomePhone());       
	                  output.put("CellPhone", reply.getClientDemographicInfo().getCellPhone());                   
	                  output.put("WorkPhone", reply.getClientDemographicInfo().getWorkPhone());          
	                  output.put("SSNTIN", reply.getClientDemographicInfo().getSSNTINInd());        
	                  output.put("FirstName", reply.getClientDemographicInfo().getFirstName());         
	                  output.put("MiddleName", reply.getClientDemographicInfo().getMiddleName());     
	                  output.put("LastName", reply.getClientDemographicInfo().getLastName());    
	                  
	        	      // Only the first address entry is copied, each part trimmed of surrounding
	        	      // whitespace. A missing entry or null part throws and turns the result into
	        	      // the failure response.
	        	      output.put("Address1", reply.getClientDemographicInfo().getAddressInfo(0).getAddress1().trim());
	        	      output.put("City", reply.getClientDemographicInfo().getAddressInfo(0).getCity().trim());
	        	      output.put("State", reply.getClientDemographicInfo().getAddressInfo(0).getState().trim());
	        	      output.put("ZIPCode", reply.getClientDemographicInfo().getAddressInfo(0).getZIPCode().trim());
	        	      output.put("CountryCode", reply.getClientDemographicInfo().getAddressInfo(0).getCountryCode().trim());
	        	
	   	         }
	   	         else 
	   	         {
	   	        	logger.error("WebService retCode is non-zero " + log_str);		             
	   	         }
	             
	             logger.debug(logKey + " ClientProfileSummary Output: "+output.toString());
	             // Keys already put stay at the top level of output even if a later step fails.
	             // The catch then overwrites only backendOutput.
	             output.put("backendOutput", output.toString());
	        	 
	         }
         
	     } 
		 catch (Exception e) 
		 {
			 logger.error("Failed to access :" + webServicesEndpoint+ "\n " + e.getMessage());
			
			 try
	         {
	            // retCode is the string "-1" here, while the success paths store an int.
	            // JSONObject.quote escapes e.toString() so the hand-built string stays valid JSON.
	            output.put("backendOutput", "{\"retCode\":\"-1\",\"returnMessage\":"+JSONObject.quote(e.toString()) +"}");
	         }
	         catch (Exception je)
	         {	        	
	        	logger.info("Unable to update Failure response: " + je.getMessage());
	         }
			logger.info("callBackend Got exception - " + e.getMessage());
		 } 
		 finally
		 {
			try
	         {
	            // Runs on success, failure and unknown method alike, so callers can always look
	            // for the log_str key.
	            output.put("log_str", log_str);
	         }
	         catch (JSONException e)
	         {
	            // ignore
	         }
		 }

	   return output;
   }
   
 /**
  *Helper methods for debug logging support. 
  * 
  */   
   
// Log the input to the web service - make sure to not log sensitive SSN//TIN
  private void logWebServiceInput(GetAddressChangeDetailsRequest request, String logKey)
  {
	  
      try
      {
          // Stays null when SSNTIN is null, and the message then prints "null". A value shorter
          // than five characters makes substring throw, which is caught below.
          String last4SSN = null;
          if(request.getSSNTIN() != null)
          {
              last4SSN = request.getSSNTIN().substring(5); // for a 9 digit SSNTIN this leaves the last 4 digits
          }
          logger.debug(logKey + " GetAddressChangeDetailsRequest Webservice Inputs --> " +
                  " ChannelID:"+request.getChannelID() +
                  " UserID:"+ request.getUserID() +
                  " SSN:***** " +last4SSN);
      }
      catch (Exception e)
      {
         logger.error("Error logging webservice inputs" + e.toString());
      }
  }
  
//Log the output of the web service
  private void logWebServiceOutput(GetAddressChangeDetailsResponse response, String logKey)
  {
      // Runs even when the status is non-zero, when details may be absent. Any exception from
      // reading them is caught here, so logging never aborts callBackend.
      try
      {
          logger.debug(logKey + " GetAddressChangeDetails Webservice Output --> " +
                  " StatusCode:"+ response.getStatus().getStatusCD() +
                  " StatusDesc:"+ response.getStatus().getStatusDesc() +
                  " AddressChangeFlag:"+ response.getAddressChangeDetails().getAddressChangeFlag());
      }
      catch (Exception e)
      {
         logger.error("Error logging webservice output" + e.toString());
      }
  }

	}
