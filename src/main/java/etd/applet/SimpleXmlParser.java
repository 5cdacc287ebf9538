/*
 * Reads and writes the text of a single XML element by plain string search rather than parsing.
 * getValue returns the text between the first opening tag and the first closing tag of a name.
 * setValue replaces that text or expands an empty self-closing tag. Tags carrying attributes are
 * not matched.
 */
package etd.applet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleXmlParser {
   
    private static Log logger = LogFactory.getLog(SimpleXmlParser.class);
    
    /**
     * Получение значения по тегу
     * @return
     */
    public static String getValue(String xml, String tagName){
        try{
            // The offset skips '<', the name and '>'. For xml "<a>5</a>" and tag a, x = 0 + 1 + 2
            // = 3 and the closing tag starts at 4, giving "5". A missing closing tag makes
            // substring throw, and the catch returns an empty string.
            int x = xml.indexOf("<"+tagName+">")+tagName.length()+2;
            String value = xml.substring(x, xml.indexOf("</"+tagName+">"));
            logger.debug("Value :"+value);
            return value;
        }catch(Exception e){
            return "";
        }
    }
    
    public static String setValue(String document, String tag, String data){
     String result = "";
     tag = tag.trim();
     if(document.indexOf("<"+tag+">")>(-1)){
          logger.error("Put value <"+data+"> in tag <"+tag+">");
          // Keeps everything up to and including the first opening tag, inserts data raw, then
          // resumes at the first closing tag, so the old content is dropped.
          result = document.substring(0, document.indexOf("<"+tag+">")+
                          tag.length()+2)+data+document.substring(document.indexOf("</"+tag+">"), 
                          document.length());
     }else if(document.indexOf("<"+tag+"/>")>(-1)){
        // Pattern.quote and quoteReplacement keep characters such as $ or \ in the tag or data
        // literal. Only the first self-closing tag is expanded.
        result = document.replaceFirst(Pattern.quote("<"+tag+"/>"),
                        Matcher.quoteReplacement("<"+tag+">"+data+"</"+tag+">"));
     }else{
           logger.error("Tag <"+tag+"> dosn't exist in form");
           return document;
           
     }
     return result;
    }

}
