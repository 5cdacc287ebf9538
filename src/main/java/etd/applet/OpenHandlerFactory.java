/*
 * Picks a form handler by form-type name and runs it on a form string. A static table, built once
 * when the class loads, maps trimmed type names to handler classes. getHandler creates a new
 * handler on each call, and handleForm passes the form and user to that handler's create method.
 * When no type matches, creating the handler fails or create throws, handleForm returns the input
 * form unchanged. handlerExist lets callers test a type name with the same trimming beforehand.
 */
package etd.applet;

import etd.handler.TU133Handler;
import etd.handler.TU160Handler;

import java.util.HashMap;
import java.util.Map;

import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenHandlerFactory {
    
    private static Log logger = LogFactory.getLog(OpenHandlerFactory.class);
     
    /**
     * Keys are form type names compared after trimming, and values are classes rather than
     * instances. Twenty-three keys share TU160Handler and one uses TU133Handler. The map is filled
     * only in the static block below.
     */
    private static final Map<String, Class<? extends OpenHandler>>  handlerMap = new HashMap<String, 
                                                            Class<? extends OpenHandler> >();
    static{
        handlerMap.put("ТУ-160", TU160Handler.class);
        handlerMap.put("ЭУ-44", TU160Handler.class);
        handlerMap.put("ЭУ-115", TU160Handler.class);
        handlerMap.put("ШУ-6", TU160Handler.class); 
        handlerMap.put("ВУ-41М", TU160Handler.class); 
        handlerMap.put("РБУ-10", TU160Handler.class); 
        handlerMap.put("РБУ-8у", TU160Handler.class); 
        handlerMap.put("ТУ-5", TU160Handler.class); 
        handlerMap.put("ТУ-164", TU160Handler.class); 
        handlerMap.put("ТУ-161", TU160Handler.class); 
        handlerMap.put("ТЭУ-38", TU160Handler.class);
        handlerMap.put("РБУ-8 отчет", TU160Handler.class);
        handlerMap.put("ТУ-163", TU160Handler.class);
        handlerMap.put("ТУ-166", TU160Handler.class);
        handlerMap.put("ТУТ-23", TU160Handler.class);
        handlerMap.put("ТЭУ-13", TU160Handler.class);
        handlerMap.put("ВУ-25", TU160Handler.class);
        handlerMap.put("ФПУ-26ЛПа", TU160Handler.class);
        handlerMap.put("ВУ-76", TU160Handler.class);
        handlerMap.put("ВУ-77", TU160Handler.class);
        handlerMap.put("ТУ-133_1", TU133Handler.class);
        handlerMap.put("ВУ-36п", TU160Handler.class);
        handlerMap.put("РБУ-1Ксх", TU160Handler.class);
        handlerMap.put("РБУ-3Ксх", TU160Handler.class);
    }
    
    
    /**
     * Возвращает обработчик формы
     * @param type тип формы
     * @return
     */
    private static OpenHandler getHandler(String type) {
        // A null type becomes the empty string, which has no entry, so it takes the not-found
        // branch and null is returned. Surrounding spaces are removed before the lookup.
        type = (type!=null)?type.trim():"";
        OpenHandler handlerObject =null;
        logger.debug("Get handler for type: <"+type+">");
        if(handlerMap.containsKey(type)) {
            try {
                // newInstance runs the no-argument constructor, so each call gets its own handler
                // object. If the class cannot be instantiated, the exception is logged and null
                // falls through to the final return.
                handlerObject = handlerMap.get(type).newInstance();
                logger.debug("Resived handler: <"+handlerMap.get(type).getName()+">");
                return handlerObject;
            } catch (InstantiationException e) {
                logger.error(AppletHelper.exceptionToString(e));
            } catch (IllegalAccessException e) {
                logger.error(AppletHelper.exceptionToString(e));
            }
        }else{
            logger.debug("Handler didn't set");
        }
        return handlerObject;
    }
    
    public static boolean handlerExist(String name){
        // Trims the same way getHandler does, so a true result means getHandler finds a table
        // entry for that name.
        return handlerMap.containsKey((name!=null)?name.trim():"");
    }
    
    /**
     * 
     * @param type - тип
     * @param form - форма
     * @return
     */
    public static String handleForm(String type, String form, UserBean user){
    
        OpenHandler handler = getHandler(type);
        if(handler != null){
            logger.debug("Processing form");
            try{
                String result = handler.create(form, user);
                logger.debug(result);
                return result;
            } catch (Exception e) {
                // Any exception from create is logged with its stack trace and the untouched input
                // form is returned, so to the caller a failed conversion looks the same as a form
                // with no handler.
                logger.error(AppletHelper.exceptionToString(e));
                return form;
            } 
            
        }else{
            return form;
        }
       
    }

}
