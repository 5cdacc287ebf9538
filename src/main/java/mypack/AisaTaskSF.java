/*
 * Fetches, signs and returns notices for a list of document ids on a background thread. run only
 * starts a new thread and returns at once. That thread sends one request per id with the stored
 * predId and persId, signs the returned notice bytes as CMS through the shared SecurityManager,
 * and sends the notice, its type and the signature back in a second request. The list, ids,
 * template and SecurityManager passed to the constructor are read only by that thread.
 */
package mypack;

import java.util.List;

import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.iit.portal8888.portal.NoticeRequestDocument;
import ru.iit.portal8888.portal.NoticeResponseDocument;
import ru.iit.portal8888.portal.SetNoticeRequestDocument;
import ru.iit.portal8888.portal.SetNoticeResponseDocument;

public class AisaTaskSF implements Runnable{

	/**
	 * Read by index from the worker thread while it runs, so the list is shared with whoever built
	 * it.
	 */
	List<Long> SF;
	int predId;
	int persId;
	WebServiceTemplate ws;
	SecurityManager secman;

	public AisaTaskSF(List<Long> SF, int predId, int persId, WebServiceTemplate ws, SecurityManager secman) {
		super();
		this.SF = SF;
		this.predId = predId;
		this.persId = persId;
		this.ws = ws;
		this.secman = secman;
	}

	@Override
	public void run() {
		Thread t = new Thread(){

			@Override
			public void run() {
				
				// For each id in SF: fetch its notice, sign it, then send the notice and signature
				// back. An exception is printed and the loop goes on with the next id.
				for ( int i =0; i < SF.size(); i++) {
					try {
					NoticeRequestDocument req = NoticeRequestDocument.Factory.newInstance();    
					NoticeRequestDocument.NoticeRequest r =req.addNewNoticeRequest();

					r.setPredId(predId);
					r.setPersonId(persId);
					r.setDocId(SF.get(i));
					SoapActionCallback sa = new SoapActionCallback("http://ws.example/edt/getnotice");

					Object wsObjNotice = ws.marshalSendAndReceive(req,sa);				
					// If the service returns another type, the cast throws ClassCastException, and
					// the catch below skips to the next id.
					NoticeResponseDocument resp = (NoticeResponseDocument)wsObjNotice;	
					NoticeResponseDocument.NoticeResponse res =resp.getNoticeResponse();
					// When the SecurityManager is not ready it initialises first; if signing fails
					// it returns a one-byte array, and that array is what gets sent as the
					// signature.
					byte[] signXml = secman.getNewSignatureCMS(res.getNotice());

					SetNoticeRequestDocument s_req = SetNoticeRequestDocument.Factory.newInstance(); 		
					SetNoticeRequestDocument.SetNoticeRequest s_r = s_req.addNewSetNoticeRequest();    			

					s_r.setDocId(SF.get(i));
					s_r.setPredId(predId);
					s_r.setPersonId(persId);
					s_r.setNotice(res.getNotice());
					s_r.setNoticeType(res.getNoticeType());
					s_r.setSignature(signXml);			

					sa = new SoapActionCallback("http://ws.example/edt/setnotice");

					Object wsObjSetNotice = ws.marshalSendAndReceive(s_req, sa);
					SetNoticeResponseDocument s_resp = (SetNoticeResponseDocument) wsObjSetNotice;	    	    
					@SuppressWarnings("unused")						
					SetNoticeResponseDocument.SetNoticeResponse set_res = s_resp.getSetNoticeResponse();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}			
		};
		// start rather than run, so the loop runs on the new thread and this method does not wait
		// for the service calls.
		t.start();		
	}
}
