/*
 * Tests ClientProfileOperations.callBackend against a local ClientProfileService HTTP server that
 * is started once for the class on a free port. Each test builds a JSON input whose endpoint
 * points at that server, then parses the nested "backendOutput" JSON string. The tests check the
 * client fields and the log contents, the status passed back for an unknown key, and retCode -1
 * when nothing answers on the port.
 */
package com.dalsatec.clientprofileoperations.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ClientProfileService;

public class ClientProfileOperationsTest
{
   private static HttpServer server;

   @BeforeClass
   public static void startService() throws Exception
   {
      // Port 0 lets the system choose a free port; the tests read the bound port from
      // server.getAddress().
      server = ClientProfileService.start(0);
   }

   @AfterClass
   public static void stopService()
   {
      server.stop(0);
   }

   /**
    * SSNTIN is put first with a fixed value, so when keyName is "SSNTIN" the later put replaces it
    * with key, as in addressChangeReturnsTheFlag.
    */
   private static JSONObject call(int port, String method, String keyName, String key)
   {
      JSONObject input = new JSONObject();
      input.put("SSNTIN", "455963562");
      input.put("method", method);
      input.put(keyName, key);
      input.put("channelID", "AR");
      input.put("userID", "CDEVVRU");
      input.put("logKey", "TEST");
      input.put("webServicesTimeout", "5000");
      // ClientProfileService serves context "/", so this path matches whatever it contains.
      input.put("webServicesEndpoint", "http://localhost:" + port + "/ClientProfile.serviceagent/ClientProfileOperationsEndpoint1");
      JSONObject output = new ClientProfileOperations().callBackend(input);
      // callBackend returns the service result as a JSON string under "backendOutput", which is
      // parsed a second time here.
      return new JSONObject(output.getString("backendOutput"));
   }

   @Test
   public void profileSummaryReturnsTheClient()
   {
      StringBuilder log = new StringBuilder();
      // Collects every formatted message logged to the "Backend" logger, so the test can check
      // which values reach the log.
      AbstractAppender appender = new AbstractAppender("log", null, null, true, null)
      {
         public void append(LogEvent event)
         {
            log.append(event.getMessage().getFormattedMessage());
         }
      };
      appender.start();
      Logger logger = (Logger) LogManager.getLogger("Backend");
      logger.addAppender(appender);
      // DEBUG lets messages at DEBUG and above reach the appender.
      logger.setLevel(Level.DEBUG);
      JSONObject out = call(server.getAddress().getPort(), "profile_summary", "CIFStaticKey", "007214672");
      assertEquals(0, out.getInt("retCode"));
      assertEquals("Maria Luisa Santos", out.getString("FirstName") + " " + out.getString("MiddleName") + " " + out.getString("LastName"));
      assertEquals("7875550102", out.getString("CellPhone"));
      assertEquals("12 Calle Sol|San Juan|PR|00901", out.getString("Address1") + "|" + out.getString("City") + "|" + out.getString("State") + "|" + out.getString("ZIPCode"));
      // The fixed SSNTIN 455963562 is sent but must not show up in any message, while the CIF key
      // must be logged as "CIFStaticKey:007214672".
      assertFalse(log.toString().contains("455963562"));
      assertTrue(log.toString().contains("CIFStaticKey:007214672"));
   }

   @Test
   public void addressChangeReturnsTheFlag()
   {
      JSONObject out = call(server.getAddress().getPort(), "addressChange", "SSNTIN", "582014477");
      assertEquals(0, out.getInt("retCode"));
      assertEquals("N", out.getString("AddressChangeFlag"));
   }

   @Test
   public void unknownKeyReturnsTheServiceStatus()
   {
      // ClientProfileService answers an unknown key with StatusCD 1 and a StatusDesc naming the
      // key, and the test expects both back as retCode and StatusDesc.
      JSONObject out = call(server.getAddress().getPort(), "profile_summary", "CIFStaticKey", "999999999");
      assertEquals(1, out.getInt("retCode"));
      assertEquals("No client with CIFStaticKey 999999999", out.getString("StatusDesc"));
      assertFalse(out.has("LastName"));
   }

   @Test
   public void unreachableServiceReturnsMinusOne() throws Exception
   {
      int port;
      // Binding to port 0 and closing the socket at once gives a port that is normally left
      // unbound, so the call fails to connect.
      try (ServerSocket socket = new ServerSocket(0))
      {
         port = socket.getLocalPort();
      }
      JSONObject out = call(port, "addressChange", "SSNTIN", "582014477");
      assertEquals(-1, out.getInt("retCode"));
      assertTrue(out.has("returnMessage"));
   }
}
