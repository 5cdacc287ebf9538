/*
 * Only open returns a document, the one it was given, left as it is; create and opensf return
 * null.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

public class VUHandler extends AbstractOpenHandler {

	@Override
	public String create(String form, UserBean user) {
		return null;
	}

	@Override
	public Document open(Document doc) {
		// The VU forms open as TemplateHelper made them.
		return doc;
	}

	@Override
	public Document opensf(Document doc, boolean locksign) {
		return null;
	}

}
