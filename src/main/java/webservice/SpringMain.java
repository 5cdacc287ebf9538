/*
 * init creates the SecurityManager and, when it reports no error, has it sign the UTF-8 bytes of
 * the certificate serial; then it builds the single instance with two XMLBeans SOAP templates that
 * share the fault interceptor. Each request builder fills a Security block from the given manager,
 * sets its own fields and sends through the second template with a SOAP action naming the
 * operation. init has to run before ws or securityManager is read, since both stay null until
 * then.
 */
package webservice;

import aisa.security.SecurityInterceptor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import mypack.SecurityManager;

import org.apache.xmlbeans.XmlObject;
import org.springframework.oxm.xmlbeans.XmlBeansMarshaller;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.EnclosedDocDocument;
import ru.aisa.edt.ImageDocDocument;
import ru.aisa.edt.NextDocIdRequestDocument;
import ru.aisa.edt.NextDocIdResponseDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;
import ru.aisa.edt.Signature;

/**
 * Start of the web service side of the applet: opens the token, signs its certificate serial so
 * that login has a signature, and builds the SOAP templates. getWst() serves ServiceProvider and
 * AisaTaskSF; the saving calls here go to the second address.
 */
public class SpringMain {
	public static SpringMain ws;
	public static SecurityManager securityManager;

	private final WebServiceTemplate wst;
	private final WebServiceTemplate wsss;
	/**
	 * Loaded once at construction from maptypes.properties on the classpath; read through a UTF-8
	 * reader so non-ASCII form names keep their letters, and a read failure stops construction
	 * with UncheckedIOException.
	 */
	private final Properties maptypes = new Properties();

	private SpringMain(String wsUri, String wsssUri) {
		wst = template(wsUri);
		wsss = template(wsssUri);
		try (InputStreamReader in = new InputStreamReader(
				SpringMain.class.getResourceAsStream("/maptypes.properties"), StandardCharsets.UTF_8)) {
			maptypes.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void init(String wsUri, String wsssUri) {
		securityManager = new SecurityManager();
		// The signing step is skipped when the token gives an error, but the templates are built
		// either way.
		if (!securityManager.isError()) {
			// sign() later copies secman.getSignature() into every request, so the manager must
			// hold a signature before the first call.
			securityManager.getNewSignature(securityManager.getCertSerial().getBytes(StandardCharsets.UTF_8));
		}
		ws = new SpringMain(wsUri, wsssUri);
	}

	private static WebServiceTemplate template(String uri) {
		// XMLBeans marshalling lets the generated ru.aisa.edt document types be sent and received
		// as they are.
		WebServiceTemplate template = new WebServiceTemplate(new XmlBeansMarshaller());
		template.setDefaultUri(uri);
		// Every call through either template passes this interceptor, so a SOAP fault reaches the
		// caller as FaultException.
		template.setInterceptors(new ClientInterceptor[] { new SecurityInterceptor() });
		return template;
	}

	public WebServiceTemplate getWst() {
		return wst;
	}

	/** Form name to form type id. */
	public Properties getMaptypes() {
		return maptypes;
	}

	private static void sign(Signature sign, SecurityManager secman) {
		sign.setCertid(secman.getCertSerial());
		// Logon status goes out empty, and the timestamp is the current time in epoch
		// milliseconds, taken anew for each request.
		sign.setLogonstatus("");
		sign.setSign(secman.getSignature());
		sign.setUsername(secman.getCertUser());
		sign.setTimestamp(new Date().getTime());
	}

	private Object send(XmlObject request, String name) {
		// The SOAP action is the fixed namespace prefix followed by the operation name, so saveDoc
		// and dropDoc differ only in that suffix; each caller casts the reply to the document type
		// it expects.
		return wsss.marshalSendAndReceive(request, new SoapActionCallback("http://www.aisa.ru/edt/" + name));
	}

	public DropDocDocument dropDoc(long id, String text, SecurityManager secman, int wrkId) {
		DropDocDocument request = DropDocDocument.Factory.newInstance();
		DropDocDocument.DropDoc drop = request.addNewDropDoc();
		sign(drop.addNewSecurity(), secman);
		drop.setId(id);
		drop.setText(text);
		drop.setWrkId(wrkId);
		return (DropDocDocument) send(request, "dropDoc");
	}

	public NextDocIdResponseDocument getNextDocID(SecurityManager secman) {
		NextDocIdRequestDocument request = NextDocIdRequestDocument.Factory.newInstance();
		sign(request.addNewNextDocIdRequest().addNewSecurity(), secman);
		return (NextDocIdResponseDocument) send(request, "getNextDocID");
	}

	public ImageDocDocument WorkWithImage_save(int docid, int idpak, int[] imageIds, String[] images,
			String action, String idtodel, SecurityManager secman) {
		ImageDocDocument request = ImageDocDocument.Factory.newInstance();
		ImageDocDocument.ImageDoc doc = request.addNewImageDoc();
		sign(doc.addNewSecurity(), secman);
		doc.setDocid(docid);
		doc.setIdpak(idpak);
		doc.setAction(action);
		// With a null idtodel the element is left out of the request rather than set.
		if (idtodel != null)
			doc.setIdtodel(idtodel);
		// The ids and the image strings are set together and pair by index; without ids neither
		// array is sent.
		if (imageIds != null) {
			doc.setImageIdArray(imageIds);
			doc.setImageBlArray(images);
		}
		return (ImageDocDocument) send(request, "WorkWithImage_save");
	}

	public EnclosedDocDocument WorkWithDocuments_save(int docid, int idpak, String[] names, String[] blobs,
			String action, SecurityManager secman, String docids, String[] filenames, String[] datagrouprefs) {
		EnclosedDocDocument request = EnclosedDocDocument.Factory.newInstance();
		EnclosedDocDocument.EnclosedDoc doc = request.addNewEnclosedDoc();
		sign(doc.addNewSecurity(), secman);
		doc.setDocid(docid);
		doc.setIdpak(idpak);
		doc.setAction(action);
		doc.setDocids(docids);
		if (names != null) {
			doc.setNameArray(names);
			doc.setBlobArray(blobs);
		}
		// Unlike names and blobs, filenames and datagrouprefs are set whether or not names were
		// given.
		doc.setFilenameArray(filenames);
		doc.setDatagrouprefArray(datagrouprefs);
		return (EnclosedDocDocument) send(request, "WorkWithDocuments_save");
	}

	public SaveResponseDocument saveDoc(String id, int docid, String formname, String number, int persId,
			int predId, int wrkId, String data, String docdata, SecurityManager secman, List<String> signs,
			String pare, int idpak, String dateDoc, int toWhere, String cntPred, String cntPers, String opisanie) {
		SaveRequestDocument request = SaveRequestDocument.Factory.newInstance();
		SaveRequestDocument.SaveRequest save = request.addNewSaveRequest();
		sign(save.addNewSecurity(), secman);
		save.setId(id);
		save.setDocid(docid);
		save.setIdpak(idpak);
		save.setFormname(formname);
		save.setNumber(number);
		save.setPersId(persId);
		save.setPredId(predId);
		save.setWrkId(wrkId);
		save.setData(data);
		save.setDocdata(docdata);
		// signs must not be null, as toArray is called on it; an empty list sends no sign
		// elements.
		save.setSignArray(signs.toArray(new String[0]));
		save.setPare(pare);
		save.setDateDoc(dateDoc);
		save.setToWhere(toWhere);
		save.setCntPred(cntPred);
		save.setCntPers(cntPers);
		save.setOpisanie(opisanie);
		return (SaveResponseDocument) send(request, "saveDoc");
	}
}
