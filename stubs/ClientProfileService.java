// Stand-in for the ClientProfile SOAP service (the TIBCO service agent ClientProfile.serviceagent), which
// cannot be had here. It answers GetAddressChangeDetailsRequest and ClientProfileSummaryRequest from the
// clients in stubs/clients.csv, in the document/literal form of src/main/wsdl/ClientProfile.wsdl.
// Run: java stubs/ClientProfileService.java [port]   (port 8181 when none is given)
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class ClientProfileService
{
   public static void main(String[] args) throws Exception
   {
      HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
      System.out.println("ClientProfile stand-in listening on port " + server.getAddress().getPort());
   }

   public static HttpServer start(int port) throws Exception
   {
      List<String> lines = Files.readAllLines(Paths.get("stubs/clients.csv"));
      String[] header = lines.get(0).split(",");
      HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/", exchange -> {
         String reply;
         try
         {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                  .getElementsByTagNameNS("*", "Body").item(0);
            Element request = (Element) body.getElementsByTagNameNS("*", "*").item(0);
            boolean summary = request.getLocalName().equals("ClientProfileSummaryRequest");
            String keyName = summary ? "CIFStaticKey" : "SSNTIN";
            String key = request.getElementsByTagNameNS("*", keyName).item(0).getTextContent();
            String[] client = null;
            for (String line : lines.subList(1, lines.size()))
            {
               String[] values = line.split(",", -1);
               if (values[summary ? 0 : 1].equals(key))
               {
                  client = values;
               }
            }
            StringBuilder xml = new StringBuilder("<Status>").append(element("StatusCD", client != null ? "0" : "1"))
                  .append(element("StatusDesc", client != null ? "Success" : "No client with " + keyName + " " + key))
                  .append("</Status>");
            if (client != null && summary)
            {
               xml.append("<ClientDemographicInfo>");
               for (int i = 2; i < 9; i++)
               {
                  xml.append(element(header[i], client[i]));
               }
               xml.append("<AddressInfo>");
               for (int i = 9; i < 14; i++)
               {
                  xml.append(element(header[i], client[i]));
               }
               xml.append("</AddressInfo></ClientDemographicInfo>");
            }
            else if (client != null)
            {
               xml.append("<AddressChangeDetails>").append(element("AddressChangeFlag", client[14]))
                  .append("</AddressChangeDetails>");
            }
            String name = summary ? "ClientProfileSummaryReply" : "GetAddressChangeDetailsResponse";
            reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
                  + name + " xmlns=\"urn:ClientProfile:ams\">" + xml + "</" + name + "></soapenv:Body></soapenv:Envelope>";
         }
         catch (Exception e)
         {
            throw new IOException(e);
         }
         byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
         exchange.sendResponseHeaders(200, bytes.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(bytes);
         }
      });
      server.start();
      return server;
   }

   private static String element(String name, String value)
   {
      return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
   }
}
