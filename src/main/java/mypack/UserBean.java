/*
 * Holds one user's identity and organisation attributes as a plain mutable bean. SaverSAX reads
 * its id, predid and wrkid when it submits a document. The constructor sets marker values, so
 * fields that were never set can be told apart from real ids. toString lists every declared field
 * through reflection.
 */
package mypack;

import java.lang.reflect.Field;

public class UserBean {
	private int id;
	private String name;
	private String depname;
	private int dorid;
	private String dorName;
	private int predid;
	private String predName;
	private String predRZD;
	private int wrkid;
	private String workName;
	private String certid;
	private int predKod;
	private int fr;
	private boolean systemWorker;
	
	public String getDepname() {
		return depname;
	}

	public void setDepname(String depname) {
		this.depname = depname;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFr() {
		return fr;
	}

	public void setFr(int fr) {
		this.fr = fr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getPredid() {
		return predid;
	}

	public void setPredid(int predid) {
		this.predid = predid;
	}

	public int getWrkid() {
		return wrkid;
	}

	public void setWrkid(int wrkid) {
		this.wrkid = wrkid;
	}

	public String getCertid() {
		return certid;
	}

	public void setCertid(String certid) {
		this.certid = certid;
	}

	/**
	 * The -1 values mark unset numeric ids. certid starts as "0" and predRZD starts as the string
	 * "-1". fr and workName are not set here, so they remain 0 and null.
	 */
	public UserBean() {
		wrkid = -1;
		predid = -1;
		id = -1;
		name = "";
		depname = "";
		certid = "0";
		predRZD = "-1";	
		predName = "";
		dorid = -1;
		dorName = "";
		predKod = -1;
		systemWorker = false;
	}
	
	public String getPredRZD() {
		return predRZD;
	}

	public void setPredRZD(String predRZD) {
		this.predRZD = predRZD;
	}

	public int getDorid() {
		return dorid;
	}

	public void setDorid(int dorid) {
		this.dorid = dorid;
	}

	public String getDorName() {
		return dorName;
	}

	public void setDorName(String dorName) {
		this.dorName = dorName;
	}

	public String getPredName() {
		return predName;
	}

	public void setPredName(String predName) {
		this.predName = predName;
	}

	public int getPredKod() {
		return predKod;
	}

	public void setPredKod(int predKod) {
		this.predKod = predKod;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public void setSystemWorker(boolean systemWorker) {
		this.systemWorker = systemWorker;
	}
	public boolean isSystemWorker() {
		return systemWorker;
	}

	@Override
	public String toString(){
		String NL = ", ";
        StringBuffer buff = new StringBuffer();
        try{
	        // getDeclaredFields returns fields in no guaranteed order. For a UserBean instance the
	        // private fields can be read without setAccessible, because the access check sees
	        // UserBean as the caller.
	        Field[] fields = this.getClass().getDeclaredFields();
	        for (Field f: fields){
	        	   // Appends "name = value, " for each field, so the output also ends with the
	        	   // separator. Any exception stops the loop and returns only the text built so
	        	   // far.
	        	   buff.append(f.getName() + " = " + f.get(this) + NL);
	        }
        }
        catch (Exception e){
        	
        }
        return buff.toString();

	}
}
