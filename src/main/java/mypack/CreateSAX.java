/*
 * Fills a new form's XML string with values taken from the user before the form is created. handle
 * parses the XML once with a SAX parser and a CreateSaxHandler, which records which known tags
 * exist and what text they hold. Then, for each tag found, handle rewrites the string through
 * setdata, in most cases only where the tag is blank. When arr is given, it finally swaps the
 * first <el> element for a list built from arr. On any exception the trace is printed and the
 * string as edited so far is returned.
 */
package mypack;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class CreateSAX  {
	
	private static Log logger = LogFactory.getLog(CreateSAX.class);
	public String handle(final String xmlData,final UserBean ub,final String name,final String counterName,
							final String counterPersName,final Object arr)	throws ParserConfigurationException,SAXException, IOException, TransformerException{
	
		
		    logger.debug("Preparing form for creation... ");
		    logger.debug("Type :" + name);   
		    logger.debug("User :" + ub);  
		    	
    		String result=xmlData;
		  		
		   		// For the one form type named in this check the input comes back unchanged; every
		   		// other name goes through parsing and filling.
		   		if(!name.trim().equalsIgnoreCase("АГУ-11ВЦ"))		   			
		   		{		   			
			   		SAXParserFactory factory = SAXParserFactory.newInstance();
			   		// These three features stop the parser from loading external entities or an
			   		// external DTD, so parsing reads only the given string.
			   		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			   		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			   		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			   		SAXParser saxParser = factory.newSAXParser();
			   		CreateSaxHandler handler = new CreateSaxHandler();

			   		ByteArrayInputStream bs = new ByteArrayInputStream(result.getBytes("UTF-8"));
			   		
				   		try{
				   			saxParser.parse(bs,handler);
				   			logger.debug("Document parsed");
				    	    // globalid gets the user's predid only when the tag exists and its
				    	    // text is blank; a value already in the form is kept, and the tags
				    	    // below follow the same rule.
				    	    if(handler.isGlobalid())
				    	    	if(handler.getGlobalId().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getPredid());
				    	    		result = setdata(result,"globalid",Integer.toString(ub.getPredid())); 
				    	    	}
				    	    	
				    	    if(handler.isRzd())
				    	    	if(handler.getIsRzd().trim().length()<1)
				    	    	{
				    	    		String tmp="";
				    	    		// isRZD becomes 1 when getPredRZD equals Y in any case and 0
				    	    		// otherwise, so "y" gives 1 and "N" gives 0.
				    	    		if(ub.getPredRZD().equalsIgnoreCase("Y"))	tmp="1";
				    	    		else tmp="0";
				    	    		result = setdata(result,"isRZD",tmp);
				    	    	}	
				    	    if(handler.isRzdpred())
				    	    	if(handler.getRzd_pred_name().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getPredName());
				    	    		result = setdata(result,"rzd_pred_name",ub.getPredName()); 
				    	    	}
				    	    if(handler.isRzdpredid())
				    	    	if(handler.getRzd_pred_id().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getPredKod());
				    	    		result = setdata(result,"rzd_pred_id",Integer.toString(ub.getPredKod())); 
				    	    	}
				    	    if(handler.isRzdrealpredid())
				    	    	if(handler.getRzd_real_pred_id().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getPredid());
				    	    		result = setdata(result,"rzd_real_pred_id",Integer.toString(ub.getPredid())); 
				    	    	}
				    	    if(handler.isRzddor())
				    	    	if(handler.getRzd_dor_name().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getDorName());
				    	    		result = setdata(result,"rzd_dor_name",ub.getDorName()); 
				    	    	}
				    	    if(handler.isRzddorid())
				    	    	if(handler.getRzd_dor_id().trim().length()<1)
				    	    	{
				    	    		System.out.println(ub.getDorid());
				    	    		result = setdata(result,"rzd_dor_id",Integer.toString(ub.getDorid())); 
				    	    	}
				    	    // Unlike the tags above, predId and userId are overwritten whenever
				    	    // the tag exists, even if it already holds text.
				    	    if(handler.isPredId())
			    	    	{
			    	    		System.out.println(ub.getPredid());
			    	    		result = setdata(result,"predId",String.valueOf(ub.getPredid())); 
			    	    	}
				    	    if(handler.isUserId())
			    	    	{
			    	    		System.out.println(ub.getId());
			    	    		result = setdata(result,"userId",String.valueOf(ub.getId())); 
			    	    	}  
				    	    // cntPred changes only when counterName is non-null; pole gets
				    	    // counterPersName, or the text default when that is null.
				    	    if(counterName!=null && handler.isCounterpred())
				    	    	result = setdata(result,"cntPred",counterName);   
				    	    if(counterPersName!=null && handler.isPole())
				    	    	result = setdata(result,"pole",counterPersName);
				    	    else if(handler.isPole()) result = setdata(result,"pole","default");
				    	    
				    	    String ArrStr = "";
				    	    if(arr!=null)
				    	    {				    	    	 
				    	    	 // arr is a comma-separated list of id,name pairs
				    	    	 String[] tArr=arr.toString().split(",");	    	    	   
				    	    	 // Even positions open an element and odd positions close it, so
				    	    	 // "1,A,2,B" builds <el id="1" name="A">A</el><el id="2"
				    	    	 // name="B">B</el>.
				    	    	 for(int ii=0;ii<tArr.length;ii++)
				    	    	 {				    	    		 
				    	    		 if(ii%2==0) ArrStr = ArrStr +"<el id=\"" + tArr[ii] +"\"";
				    	    		 else	ArrStr = ArrStr +" name=\"" + tArr[ii] +"\">"+
			    	    			 			tArr[ii] +"</el>";
				    	    	 }				    	    	 
				    	    	 // Runs after the pole text was set above, so the list goes in
				    	    	 // after that edit.
				    	    	 result = setCombo(result,"pole",ArrStr);
				    	    } 		    	    
				    		return result;				   		
				    		
								} catch (Exception e) {
									
									e.printStackTrace(System.out);
									System.out.println("Error was )");					
				   		}				
		   		}		   		
    	// Reached for the skipped form type or after an exception; in the second case, setdata
    	// edits made before the failure stay in result.
    	return result;    	
	}

	// Replaces the first empty <el> element with the given elements
	private String setCombo(String document, String tag, String data)
	{	tag = tag.trim();
		// The first "<el id=" in the document is taken as the placeholder; if there is none,
		// indexOf gives -1, substring throws, and handle catches it.
		int ind = document.indexOf("<el id=");
		return document.substring(0,ind) +data
				+document.substring(ind+"<el id=\"\" name=\"\"></el>".length()+1,document.length()); 		
	}
	
	// Replaces the text between <tag> and </tag> with data
	private String setdata(String document, String tag, String data)
	{
		tag = tag.trim();
		// Only the first occurrence is changed, and the opening tag must be written exactly as
		// <tag> with no attributes. Example: for "<predId>7</predId>", tag predId and data 12, the
		// prefix ends after ind1 plus 8 characters and the tail starts at "</predId>", giving
		// "<predId>12</predId>". Without a closing tag the second indexOf gives -1 and substring
		// throws.
		int ind1 = document.indexOf("<"+tag+">");		
		return document.substring(0,ind1+tag.length()+2) + data
				+document.substring(document.indexOf("</" + tag + ">"),document.length());		
	}
	
	
}
