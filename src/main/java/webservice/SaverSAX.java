/*
 * Saves a filled-in form from a fixed local folder to the web service. save reads the form file
 * and unwraps it when its first line mentions base64. It runs the form through SaxHandler to
 * collect metadata, gets a new document id when needed, and clears and re-uploads images and
 * enclosed documents from two temp folders in size-limited batches. Finally it submits the whole
 * document with its data section and signatures. Each service call runs only while the previous
 * answer was "ok". The xml field holds the decoded form text between parsing and submission.
 */
package webservice;

import etd.applet.ServiceProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.aisa.edt.ImageDocDocument;
import ru.aisa.edt.NextDocIdResponseDocument;
import ru.aisa.edt.SaveResponseDocument;

import sheff.rjd.utils.Base64;
import sheff.rjd.utils.Base64Codec;

public class SaverSAX {
	private static Log logger = LogFactory.getLog(SaverSAX.class);
	private SAXParserFactory factory;
	private String xml = "";
	private ServiceProvider serviceProvider;
	public SaverSAX() {
		factory = SAXParserFactory.newInstance();
	}
	 
	 
		/**
		 * Returns "ok," followed by the docid on success, or a message when a service step fails.
		 * Returns the exception text when enclosed documents throw, and "0" for any other
		 * exception. id is "-1" for a new document.
		 */
		public String save(mypack.SecurityManager secman,UserBean ub, String id, String name, String unlock){//подготовка данных для сохранения
			try {
				int ToWhere=-1;
				String cntPred="";
				String cntPers="";
				String opisanie="";
				ByteArrayInputStream xmls=new ByteArrayInputStream(xml.getBytes("UTF-8"));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// External entities and external DTDs are turned off for the form parse.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser saxParser = factory.newSAXParser();
				SaxHandler handler = new SaxHandler();		
				String PATH = "C:\\aisa\\form_temp.xfdl";
				FileInputStream fin = new FileInputStream (PATH);
				BufferedReader dr = new BufferedReader(new FileReader(PATH));
				ByteArrayOutputStream stream = null;
				boolean isBASE64 = false;
				// Only the first line is checked. An empty file makes firstLine null, the indexOf
				// call throws, and save returns "0".
				String firstLine = dr.readLine();
				dr.close();
				if (firstLine.indexOf("base64")>-1){
					stream = new ByteArrayOutputStream();
					int bt = 0;
					int counter = 0;
					// пропускаем 52-символьный заголовок перед данными base64
					while ((bt = fin.read()) >-1){
						if (counter > 51)
							stream.write(bt);
						counter++;
					}
					stream.flush();
					fin.close();
					byte[] bt64 = Base64GzipToBinary(stream.toByteArray());
			        saxParser.parse(new ByteArrayInputStream(bt64), handler);
			        // The decoded bytes are parsed and also kept as text. convertStreamToString
			        // turns every line ending into \n.
			        xml = convertStreamToString(new ByteArrayInputStream(bt64));
			        isBASE64 = true;
				}
				else{
		        	 saxParser.parse(fin, handler);
		        	 // The file is opened a second time because the parser has already consumed
		        	 // fin.
		        	 xml = convertStreamToString(new FileInputStream(PATH)); 
		         }
				String document = xml;
				int countfiles = 0;
				double iterations_progress = 0.5;
				double progress = 0;
				// iterations_progress starts at 0.5 and becomes 1/n for n files in temp_save; for
				// example, 4 files give 0.25. progress grows by that step for each file in the
				// enclosed-documents loop.
				File count = new File("C:\\aisa\\temp_save");
				if (count.exists())
					countfiles+=count.listFiles().length;
				if (countfiles>0)
					iterations_progress = 1/(double)countfiles;
				String formnumber="";
				if (handler.isISnumber()){  //еcли с номером
					if (handler.getNumber().length()>=1){
						formnumber=handler.getNumber();
					}
				}
				try{
					// If the handler's whereID is missing or not numeric, ToWhere stays -1.
					ToWhere=Integer.parseInt(handler.getWhereID());
				}
				catch(Exception e){
					System.out.println("NO_such_map_type");
				}
							
				// docdata runs from the first "<data" to the end of the first "</data>" (7
				// characters), so both tags are included. A form with no "<data" makes substring
				// throw, and save returns "0".
				String docdata =document.substring(document.indexOf("<data"),document.indexOf("</data>")+7);
				// The whole decoded form text is base64-encoded again for the final save, not the
				// original file bytes.
				String finalbytes = Base64.encodeBytes(document.getBytes("UTF-8"),2);
				System.out.println("saverdoc: "+id);
				String saveparam="Ошибка";
				// id must be numeric even when it is "-1". Otherwise valueOf throws and save
				// returns "0".
				int docid = Integer.valueOf(id);
				if (id.equals("-1")){	//новый документ: получаем id
					NextDocIdResponseDocument nextdocidresp = SpringMain.ws.getNextDocID(secman);
					// Any answer other than "ok" leaves docid at -1. Every later step checks for
					// "ok", so that answer is returned unchanged.
					saveparam=nextdocidresp.getNextDocIdResponse().getResponse();
					if (saveparam.equals("ok")){
						docid = nextdocidresp.getNextDocIdResponse().getId();
					}				
				}
				else
					saveparam = "ok";
				if (saveparam.equals("ok"))	
					saveparam=SpringMain.ws.WorkWithImage_save(docid, -1, null, null,"clear",handler.getIdtodel(), secman).getImageDoc().getResponse();
				if (saveparam.equals("ok")) //сохраняем изображения
				{  
					try {
						String imgids=handler.getIdtodel();
						File test = new File("C:\\aisa\\temp_save");
						if (test.exists()) {
							File[] files = test.listFiles();
							int i = 0;
							while (i<files.length){

								ImageDocDocument doc = ImageDocDocument.Factory.newInstance();
								ImageDocDocument.ImageDoc doccl = doc.addNewImageDoc();
								int size=0;	
								// Files go into one request until the running size reaches 1048576
								// bytes. The check runs before a file is added, so a batch can go
								// over the limit by one file; for example, 900000 and 300000 go
								// together as 1200000.
								while (i<files.length && size<1048576){
									String s = files[i].getAbsolutePath();
									FileInputStream fin1=new FileInputStream(s);
									FileChannel fc2=fin1.getChannel();
									int is=(int)fc2.size();
									size=is+size;
									byte[] oldBuffer=new byte[is];
									fin1.read(oldBuffer);
									fin1.close();
									fc2.close();
									// The image id is the file name after its first four
									// characters and must parse as an int. If it does not, the
									// catch returns "Изображения не сохранены.".
									s = new File(s).getName().substring(4);
									doc.getImageDoc().addImageBl(Base64.encodeBytes(oldBuffer, 2));
									doc.getImageDoc().addImageId(Integer.parseInt(s));
									// Each file is deleted once it has been read, before its batch
									// is sent.
									files[i].delete();
									i++;
								}
								String resp = SpringMain.ws.WorkWithImage_save(docid, -1, doc.getImageDoc().getImageIdArray(), doc.getImageDoc().getImageBlArray(),"save",imgids, secman).getImageDoc().getResponse();
								if (!resp.equals("ok")){
									imgids = null;
									return saveparam = "Документ не сохранен.";
								}
								else 
									saveparam = "ok";
								// The imgids list goes only with the first batch; later batches
								// send an empty string.
								imgids = "";
							}				
						}
					} catch (Exception e) {
						e.printStackTrace();
						return saveparam = "Изображения не сохранены.";
					}
				}
				if (saveparam.equals("ok"))
					saveparam=SpringMain.ws.WorkWithDocuments_save(docid, -1, null, null,"clear", secman, handler.getIdtodeldocs().replaceAll("null", ""), new String[0], new String[0]).getEnclosedDoc().getResponse();
				if (saveparam.equals("ok")) //сохраняем вложенные документы
				{
					try {
						String docids=handler.getIdtodeldocs();
						docids = docids.replaceAll("null", "");
						File test = new File("C:\\aisa\\temp_save_docs");
						if (test.exists()) {
							File[] files = test.listFiles();
							int i = 0;
							while (i<files.length){
								ArrayList<String> blobs = new ArrayList<String>();
								ArrayList<String> filename = new ArrayList<String>();
								List<String> datagroupref = new ArrayList<String>();
								ArrayList<String> names = new ArrayList<String>();
								int size=0;
								// The same batching rule applies here, with a limit of 262144
								// bytes per request.
								while (i<files.length && size<262144){
									progress+=iterations_progress;
									String s = files[i].getAbsolutePath();
									FileInputStream fin1=new FileInputStream(s);
									FileChannel fc2=fin1.getChannel();
									int is=(int)fc2.size();
									size=is+size;
									byte[] oldBuffer=new byte[is];
									fin1.read(oldBuffer);
									fin1.close();
									fc2.close();
									// A file named work_null_byte.workXFDL adds only an empty
									// entry to names, with no blob, filename or group entry. In
									// that case names ends up longer than the other three arrays.
									if (!files[i].getName().equals("work_null_byte.workXFDL")){
										blobs.add(Base64.encodeBytes(oldBuffer, 2));
										names.add(files[i].getName().replace("data", ""));
										// Every other file needs an entry keyed by its file name
										// in the handler's data map, holding the filename and the
										// datagroupref. A missing entry throws, and save returns
										// the exception text.
										filename.add(handler.getDataFnameMap().get(files[i].getName())[0]);
										datagroupref.add(handler.getDataFnameMap().get(files[i].getName())[1]);
									}
									else
										names.add(files[i].getName().replace("work_null_byte.workXFDL", ""));
									i++;
								}
								String resp = SpringMain.ws.WorkWithDocuments_save(docid, -1, names.toArray(new String[0]), blobs.toArray(new String[0]),"save", secman, docids, filename.toArray(new String[0]), datagroupref.toArray(new String[0])).getEnclosedDoc().getResponse();
								// The deletion ids go only with the first batch of enclosed
								// documents.
								docids = "";
								if (!resp.equals("ok")){
									return saveparam = "Документ не сохранен.";
								}
								else
									saveparam = "ok";
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return saveparam = e.toString();
					}
				}
			ArrayList<String> sigs = handler.getSigsarr();
			cntPred=handler.getCntPred();
			cntPers=handler.getCntPers();
			SaveResponseDocument saverespdoc = SaveResponseDocument.Factory.newInstance();
			SaveResponseDocument.SaveResponse saveresp = saverespdoc.getSaveResponse();  
			if (saveparam.equals("ok")){
				opisanie=handler.getTema();
				saveresp = SpringMain.ws.saveDoc(id, docid, handler.getFormname(), formnumber, ub.getId(), ub.getPredid(),ub.getWrkid(), finalbytes , docdata, secman,sigs,handler.getPare(),-1,handler.getDateDoc(),ToWhere,cntPred,cntPers,opisanie).getSaveResponse();
				// These checks run in order and a later match overrides an earlier one. For
				// example, a response containing both "success" and "sign" gives the signature
				// message. A response that matches none of them leaves saveparam as "ok".
				if (saveresp.getResponse().indexOf ("no num")>-1)
					saveparam="Повторяющийся номер документа.";
				if (saveresp.getResponse().indexOf ("success")>-1)
					saveparam="ok,"+docid;
				if (saveresp.getResponse().indexOf("error when")>-1)
					saveparam="Ошибка базы данных.";
				if (saveresp.getResponse().indexOf("sign")>-1)
					saveparam="Неверная подпись.";
				if (saveresp.getResponse().indexOf("morethan")>-1)
					saveparam="Не разрешается больше одной подписи за раз.";
				if (saveresp.getResponse().indexOf("doctypeflow")>-1)
					saveparam="Неверная последовательность подписей.";
				
			}
			return saveparam;
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}
		
		private String convertDD(String docdata, String tag, String formnumber){
			return docdata.substring(0,docdata.indexOf("<"+tag+">")+tag.length()+2) + formnumber + docdata.substring(docdata.indexOf("</"+tag+">"),docdata.length());
		}
		
		private static InputStream DecodeAndGetInstanceStream(InputStream s) throws Exception {	     
		     ByteArrayOutputStream bous = new ByteArrayOutputStream();
		     int counter=0;
		     int nextChar;
		       while((nextChar = s.read()) != -1) { 
		    	 if (counter>51)
		         bous.write(nextChar); 
		    	 counter++;
		       }
		       bous.flush();	       
		       byte[] in  = bous.toByteArray();		   
		       in = Base64.decode(in, 0, in.length, 0);		     
		       return new GZIPInputStream(new ByteArrayInputStream(in));
		}

		
		private static String readFileAsString(String filePath) throws Exception {
	        StringBuffer  fileData  =  new StringBuffer(1000);
	        BufferedReader  reader  =  new BufferedReader(new FileReader(filePath));
	        char[] buf = new char[1024];
	        int  numRead  =  0;  
	        while((numRead  =  reader.read(buf)) != -1){
	              fileData.append(buf, 0, numRead);
	        }
	        reader.close();
	        return  fileData.toString();
	}
		/**
		 * Same decoding as in TemplateHelper. If gunzip throws, the base64-decoded bytes are
		 * returned unchanged.
		 */
		private  byte[] Base64GzipToBinary(byte[] theData) throws Exception
    	{
    		byte[] theDecodedBytes = Base64Codec.base64Decode(theData);
    		try
    		{
    			ByteArrayInputStream theStream = new ByteArrayInputStream(theDecodedBytes);
    		    GZIPInputStream theGzipStream = new GZIPInputStream(theStream);
    		    ByteArrayOutputStream theOutput = new ByteArrayOutputStream(2048);
    		    byte[] theBytes = new byte[2048];
    		    while(theGzipStream.available() == 1)
    		    {
    		        int numBytes = theGzipStream.read(theBytes);
    		        if(numBytes < 1)
    		        {
    		        	break;
    		        }
    		        theOutput.write(theBytes, 0, numBytes);
    		    }
    		    theGzipStream.close();
    		    theDecodedBytes = theOutput.toByteArray();
    		}
    		catch(Exception e){e.printStackTrace();}
    		return theDecodedBytes;
    	}
		

/**
 * Reads the stream as UTF-8 and appends \n after every line, so CR LF line endings become \n and
 * non-empty output always ends with a newline. The stream is closed even when reading fails.
 */
public String convertStreamToString(InputStream is) throws UnsupportedEncodingException{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
		

}
