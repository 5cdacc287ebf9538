/*
 * Fills a new form's user_role value with the user's work name when the form is created, while
 * open and opensf return null instead of a document.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;
import etd.applet.SimpleXmlParser;

import mypack.UserBean;

import org.w3c.dom.Document;

public class TU160Handler extends AbstractOpenHandler{

	@Override
	public String create(String form, UserBean user) {
		System.out.println("create");
		return SimpleXmlParser.setValue(form, "user_role", user.getWorkName());
	}

	@Override
	public Document open(Document doc) {
		return null;
	}

	@Override
	public Document opensf(Document doc, boolean locksign) {
		return null;
	}

}
