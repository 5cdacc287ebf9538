/*
 * Unpacks a stored form template, changes a few of its XML fields and returns it as plain XML
 * text. changeTemplateCreated drops the header from the template string, base64-decodes and
 * gunzips the rest with Base64GzipToBinary, and parses it into a DOM. It then writes the request
 * values into known elements, passes the DOM to a handler chosen by the form name, and serializes
 * the DOM back to a string. Each element update is guarded on its own, so a missing element only
 * prints a message and the remaining updates still run.
 */
package mypack;

import etd.handler.SFHandler;
import etd.handler.VUHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import sheff.rjd.utils.Base64Codec;

public class TemplateHelper {
	
	/**
	 * Returns the changed template as serialized XML, without the header and without base64 or
	 * gzip encoding. Returns null when decoding, parsing, a handler or serialization throws.
	 * locksign is used only in the "Счет-фактура" branch.
	 */
	public static String changeTemplateCreated(String tmp,String docid, String uri, int isSend,String name,boolean locksign,String wrkname){
		try {
			System.out.println("ChangeTemplateCreated");
			// первые 52 символа - заголовок перед данными base64
			byte[] bt64 = Base64GzipToBinary(tmp.substring(52).getBytes("UTF-8"));
			InputStream ins = new ByteArrayInputStream(bt64); 
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setNamespaceAware(true);
			documentFactory.setValidating(false);
			// These features turn off external general entities, external parameter entities and
			// external DTD loading, so the parse reads only the decoded bytes.
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = documentFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(ins); 
			try{
				// Only the first docid element is changed. If there is none, item(0) returns null
				// and the exception is caught here.
				doc.getElementsByTagName("docid").item(0).setTextContent(docid);	
			}
			catch(Exception ewd){
				System.out.println("No docid");
			}
			try{
				System.out.println(uri);
				doc.getElementsByTagName("uri").item(0).setTextContent(uri);
			}
			catch(Exception ewd){
				System.out.println("No uri");
			}
			try{			
				// todel is emptied, not given a new value.
				doc.getElementsByTagName("todel").item(0).setTextContent("");
			}
			catch(Exception ewd){
				System.out.println("No todel");
			}
			try{
				doc.getElementsByTagName("isSend").item(0).setTextContent(String.valueOf(isSend));		
			}
			catch(Exception ewd){
				System.out.println("no isSend");
			}
			// name and wrkname must not be null. A null value throws here, and the outer catch
			// then makes the method return null. user_role is written only when both strings
			// match.
			if (name.equals("ТОРГ-12") && wrkname.equals("Кладовщик")){
				try{
					doc.getElementsByTagName("user_role").item(0).setTextContent(wrkname);		
				}
				catch(Exception ewd){
					System.out.println("No wrkname");
				}	
			}
			
			// Five form names go to VUHandler.open and the invoice name goes to SFHandler.opensf.
			// Any other name skips both handlers.
			if (name.equals("ВУ-36М_О") || name.equals("ВУ-23_О") || name.equals("Акт ЗУД") || name.equals("Акт браковки") || name.equals("Карточка документ")){
				VUHandler vuhandler = new VUHandler();
				vuhandler.open(doc);
			}
			
			if (name.equals("Счет-фактура")){
				SFHandler sfhandler = new SFHandler();
				sfhandler.opensf(doc,locksign);
			}
			
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			// A Transformer built without a stylesheet copies the DOM unchanged into the writer.
			Transformer transformer = factory.newTransformer();
			transformer.transform(new DOMSource(doc), result);
			tmp= stringWriter.getBuffer().toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return tmp;
	}
	private static ArrayList<String> ReadDataFile(String fin){
		ArrayList<String> list = new ArrayList<String>();
		try {
			FileReader in1 = new FileReader(fin);
			BufferedReader in = new BufferedReader(in1);
			String line;
			while ((line = in.readLine()) != null) {
				list.add(line);
			}
			in.close();
			in1.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
	/**
	 * Base64-decodes the data and then gunzips it. If decompression throws, the exception is
	 * printed and the base64-decoded bytes are returned as they are.
	 */
	private static byte[] Base64GzipToBinary(byte[] theData) throws Exception {
		byte[] theDecodedBytes = Base64Codec.base64Decode(theData);
		try {
			ByteArrayInputStream theStream = new ByteArrayInputStream(theDecodedBytes);
			GZIPInputStream theGzipStream = new GZIPInputStream(theStream);
			ByteArrayOutputStream theOutput = new ByteArrayOutputStream(2048);
			byte[] theBytes = new byte[2048];
			// For a GZIPInputStream, available() stays 1 until the end of the compressed data is
			// reached. The loop therefore copies 2048-byte chunks until the stream is exhausted.
			while (theGzipStream.available() == 1) {
				int numBytes = theGzipStream.read(theBytes);
				if(numBytes < 1) {	
					break;
				}
				theOutput.write(theBytes, 0, numBytes);
			}
			theGzipStream.close();
			theDecodedBytes = theOutput.toByteArray();
		} catch(Exception e) {e.printStackTrace();}
		return theDecodedBytes;
	}
	
	
}
