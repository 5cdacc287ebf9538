package mypack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Records, per known tag, whether it counted as present and its trimmed text. A tag counts once
 * any characters() call follows its start tag. Because endElement clears nothing, that call may
 * deliver the text after the element, so <globalid/> followed by a newline yields an empty value.
 */
public class CreateSaxHandler extends DefaultHandler{

	private boolean globalid = false;
	private  boolean globalidTemp	=false;
	private String globalId;
	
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
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {		
		// globalid and isRZD match ignoring case; the other names must match exactly.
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
		// Each flag is cleared after one call, so only the first chunk is kept; text the parser
		// splits, for example around an entity, keeps just its first part.
		if(globalidTemp){globalid=true;globalId =  new String(ch, start, length).trim();globalidTemp = false;}
		if(isRzdTemp){rzd=true;isRzd = new String(ch, start, length).trim();isRzdTemp=false;}
		
		if(rzdpredTemp) {rzdpred=true;rzd_pred_name = new String(ch, start, length).trim(); rzdpredTemp=false;}
		if(counterPredTemp) {iscounterPred=true;counterPred = new String(ch,start,length).trim();counterPredTemp=false;}
		if(poleTemp) {isPole=true;pole = new String(ch,start,length).trim();poleTemp=false;}
		if(predIdTemp) {isPredID=true;predId = new String(ch,start,length).trim();predIdTemp=false;}
		if(userIdTemp) {isUserID=true;userId = new String(ch,start,length).trim();userIdTemp=false;}
		if(rzdpredidTemp){rzdpredid=true;rzd_pred_id = new String(ch, start, length).trim();rzdpredidTemp=false;}
		if(rzddorTemp) {rzddor=true;rzd_dor_name = new String(ch, start, length).trim();rzddorTemp=false;}
		if(rzddoridTemp) {rzddorid=true;rzd_dor_id = new String(ch,start,length).trim();rzddoridTemp=false;}
		if(rzdrealpredidTemp){rzdrealpredid=true;rzd_real_pred_id = new String(ch, start, length).trim();rzdrealpredidTemp=false;}
		}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {		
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
	/**
	 * The FIELD3 accessors report the pole tag.
	 */
	public String getFIELD3() {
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
	public boolean isFIELD3() {
		return isPole;
	}	
	public boolean isRzdpredid() {
		return rzdpredid;
	}
	public boolean isRzdrealpredid() {
		return rzdrealpredid;
	}	


}
