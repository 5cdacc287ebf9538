/*
 * Form-handler contract: create turns incoming XML and a user into a string; opensf transforms a
 * DOM Document.
 */
package etd.applet;

import mypack.UserBean;

import org.w3c.dom.Document;

public interface OpenHandler {
   
    public String create(String incomeXML, UserBean user);
    public Document opensf(Document doc, boolean paged);

}
