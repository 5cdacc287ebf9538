/*
 * Collects, in one SAX pass, which of eleven known form tags occur and the trimmed text of each,
 * so that CreateSAX can decide which values to fill. startElement clears the shared text buffer
 * and raises the pending flag of a matching tag, and characters appends text. endElement copies
 * the buffer into the value of every pending tag, marks those tags as seen and clears all pending
 * flags. Callers read the results through the is-methods and getters after parse returns.
 */
package mypack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Records, per known tag, whether it counted as present and its trimmed text. A tag counts at its
 * end tag, so <globalid/> yields an empty value.
 */
public class CreateSaxHandler extends DefaultHandler{

	/**
	 * Each tag has three fields: a seen flag, a pending flag that is true from its start tag to
	 * the next end tag, and its text. Every group below follows this pattern.
	 */
	private boolean globalid = false;
	private  boolean globalidTemp	=false;
	private String globalId;
	
	/**
	 * In this group the text is held in isRzd and the seen flag in rzd.
	 */
	private String isRzd;
	private boolean rzd=false;
	private boolean isRzdTemp=false;
	
	private String rzd_pred_name;
	private boolean rzdpred=false;
	private boolean rzdpredTemp=false;
	
	private String counterPred;
	private boolean iscounterPred=false;
	private boolean counterPredTemp=false;
	
	private String pole;
	private boolean isPole=false;
	private boolean poleTemp=false;
	
	private String predId;
	private boolean isPredID=false;
	private boolean predIdTemp=false;
	
	private String userId;
	private boolean isUserID=false;
	private boolean userIdTemp=false;
	
	private String rzd_pred_id;
	private boolean rzdpredid=false;
	private boolean rzdpredidTemp=false;

	private String rzd_dor_name;
	private boolean rzddor=false;
	private boolean rzddorTemp=false;

	private String rzd_dor_id;
	private boolean rzddorid=false;
	private boolean rzddoridTemp=false;
	
	private String rzd_real_pred_id;
	private boolean rzdrealpredid=false;
	private boolean rzdrealpredidTemp=false;
	
	/**
	 * Shared by all tags and cleared at every start tag, so it holds only the text since the most
	 * recently opened element. For <pole>a<x>b</x></pole> the value recorded for pole is "b".
	 */
	private StringBuilder text = new StringBuilder();
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {		
		text.setLength(0);
		// globalid and isRZD match in any letter case; all other tag names must match exactly.
		if(qName.equalsIgnoreCase("globalid")) globalidTemp=true;
		if(qName.equalsIgnoreCase("isRZD")) isRzdTemp=true;
		if(qName.equals("rzd_pred_name")) rzdpredTemp=true;
		if(qName.equals("cntPred")) counterPredTemp=true;
		if(qName.equals("pole")) poleTemp=true;
		if(qName.equals("predId")) predIdTemp=true;
		if(qName.equals("userId")) userIdTemp=true;
		if(qName.equals("rzd_pred_id")) rzdpredidTemp=true;
		if(qName.equals("rzd_dor_name")) rzddorTemp=true;
		if(qName.equals("rzd_dor_id")) rzddoridTemp=true;
		if(qName.equals("rzd_real_pred_id")) rzdrealpredidTemp=true;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text the parser splits, for example around an entity, is joined until the end tag.
		text.append(ch, start, length);
		}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {		
		// an empty tag counts with an empty value
		String value = text.toString().trim();
		// A tag that appears twice keeps the text of its later occurrence.
		if(globalidTemp){globalid=true;globalId =  value;}
		if(isRzdTemp){rzd=true;isRzd = value;}
		if(rzdpredTemp) {rzdpred=true;rzd_pred_name = value;}
		if(counterPredTemp) {iscounterPred=true;counterPred = value;}
		if(poleTemp) {isPole=true;pole = value;}
		if(predIdTemp) {isPredID=true;predId = value;}
		if(userIdTemp) {isUserID=true;userId = value;}
		if(rzdpredidTemp){rzdpredid=true;rzd_pred_id = value;}
		if(rzddorTemp) {rzddor=true;rzd_dor_name = value;}
		if(rzddoridTemp) {rzddorid=true;rzd_dor_id = value;}
		if(rzdrealpredidTemp){rzdrealpredid=true;rzd_real_pred_id = value;}
		// Clearing every pending flag means only the first end tag after a known start tag records
		// its value; the tag's own end tag then changes nothing if a child ended first.
		globalidTemp=isRzdTemp=rzdpredTemp=counterPredTemp=poleTemp=predIdTemp=userIdTemp=false;
		rzdpredidTemp=rzddorTemp=rzddoridTemp=rzdrealpredidTemp=false;
	}
	
	public boolean isGlobalid() {
		return globalid;
	}
	public boolean isPredId()
	{
		return isPredID;
	}
	public boolean isUserId()
	{	
		return isUserID;
	}
	/**
	 * Null until a globalid element has ended, so callers check isGlobalid first, as CreateSAX
	 * does before trimming.
	 */
	public String getGlobalId() {
		return globalId;
	}
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}
	public String getIsRzd() {
		return isRzd;
	}
	public void setIsRzd(String isRzd) {
		this.isRzd = isRzd;
	}
	public boolean isRzd() {
		return rzd;
	}
	/**
	 * Sets the seen flag directly; the next isRZD end tag during parsing sets it to true again.
	 */
	public void setRzd(boolean rzd) {
		this.rzd = rzd;
	}
	public String getRzd_dor_id() {
		return rzd_dor_id;
	}
	public String getRzd_dor_name() {
		return rzd_dor_name;
	}
	public String getRzd_pred_id() {
		return rzd_pred_id;
	}
	public String getRzd_pred_name() {
		return rzd_pred_name;
	}
	public String getCounterPred() {
		return counterPred;
	}
	public String getPole() {
		return pole;
	}
	public String getPredId() {
		return predId;
	}
	public String getUserId() {
		return userId;
	}
	
	public String getRzd_real_pred_id() {
		return rzd_real_pred_id;
	}
	/**
	 * Each is-method is true once its tag has ended, even with empty text, and the matching getter
	 * returns null while it is false.
	 */
	public boolean isRzddor() {
		return rzddor;
	}
	public boolean isRzddorid() {
		return rzddorid;
	}
	public boolean isRzdpred() {
		return rzdpred;
	}
	public boolean isCounterpred() {
		return iscounterPred;
	}
	public boolean isPole() {
		return isPole;
	}	
	public boolean isRzdpredid() {
		return rzdpredid;
	}
	public boolean isRzdrealpredid() {
		return rzdrealpredid;
	}	


}
