/*
 * Declares an abstract OpenHandler base that restates create and opensf and adds an abstract
 * open(Document) step.
 */
package etd.applet;

import mypack.UserBean;

import org.w3c.dom.Document;

public abstract class AbstractOpenHandler implements OpenHandler {
   
    public abstract String create(String incomeXML, UserBean user);
    public abstract Document opensf(Document doc, boolean paged);

    public abstract Document open(Document doc);

}
