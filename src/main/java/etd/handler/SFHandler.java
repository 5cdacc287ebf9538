/*
 * Only opensf does work here: it writes the flag as true or false into the first locksign element
 * and returns the same document.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

public class SFHandler extends AbstractOpenHandler {

	@Override
	public String create(String form, UserBean user) {
		return null;
	}

	@Override
	public Document open(Document doc) {
		return null;
	}

	@Override
	public Document opensf(Document doc, boolean locksign) {
		// Признак блокировки подписи счета-фактуры
		try {
			doc.getElementsByTagName("locksign").item(0).setTextContent(String.valueOf(locksign));
		} catch (Exception e) {
			// A form with no locksign element comes back unchanged.
			System.out.println("No locksign");
		}
		return doc;
	}

}
