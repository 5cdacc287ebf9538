/*
 * Wraps the static methods of the sign class to read a key, sign data, and encrypt or decrypt,
 * keeping the outcome of the last call in fields. getInit loads the reader name, certificate
 * serial, public key and key type and sets the ready flag. The public signing and message methods
 * call getInit first whenever the instance is not ready. Each sign call returns strings: the first
 * is parsed into code and the second is hex-decoded. On any exception a method sets error and
 * returns a one-byte array instead of throwing, and every call overwrites the shared fields.
 */
package mypack;

import aisa.crypto.sign;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;

public class SecurityManager {
	private String CertUser = "";
	private static byte[] hexNumberTable;
	static{
	hexNumberTable = new byte[255];
	for(int i=0; i<255; i++)
		hexNumberTable[i] = -1;
	for(int i='9'; i>='0'; i--)
		hexNumberTable[i] = (byte)(i - '0');
	for(int i='F'; i>='A'; i--)
		hexNumberTable[i] = (byte)(i - 'A' + 10);
	for(int i = 'f'; i>='a'; i--)
		hexNumberTable[i] = (byte)(i - 'a' + 10);
	};
	
	private static  byte[] lookUpHexAlphabet;
	 static{
	 // Maps the values 0 to 15 to the character codes of '0' to '9' and uppercase 'A' to 'F', and
	 // encode uses it for each half-byte.
	 lookUpHexAlphabet = new byte[16];
	 for(int i=0; i<10; i++)
	 lookUpHexAlphabet[i] = (byte)('0' + i);
	 for(int i=10; i<=15; i++)
	 lookUpHexAlphabet[i] = (byte)('A' + i - 10);
	 }
 

	/**
	 * Set by any failing call and cleared only by a successful getInit or by setError.
	 */
	private boolean error = false;	
	private boolean readyFlag = false;	
	private boolean read = false;
	private String CertSerial;
	
	private byte[] signature;
	private String password;
	private byte[] publickey;
	private int code;	
	private String hash;
	private sign signatureObj;
	private String reader;
	private int key;
	
	
	
	public String getCertSerial() {
		return CertSerial;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public void setKey(int key) {
		this.key = key;
	}
	
	public Integer getKey() {
		return key;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getHash() {
		return hash;
	}
	
	public void setCertSerial(String certSerial) {
		CertSerial = certSerial;
	}	
	public void setPublickey(byte[] publickey) {
		this.publickey = publickey;
	}
	public byte[] getPublickey() {
		return publickey;
	}	
	/**
	 * Only stores the password; unlike the no-argument constructor it does not call getInit, so
	 * the wrapper methods initialise on first use.
	 */
	public SecurityManager(String password) {
		this.password = password;		
	}	
	public String getCertUser() {
		return CertUser;
	}
	public void setCertUser(String certUser) {
		CertUser = certUser;
	}	
	public String getReader() {
		return reader;
	}
	public void setReader(String reader) {
		this.reader = reader;
	}	
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public boolean isReady(){
		return readyFlag;
	}
	
	public void setReady(boolean readyFlag){
		this.readyFlag = readyFlag;
	}	
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isRead() {
		return read;
	}	
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}	
	public SecurityManager() {
		getInit();		
	}
	/**
	 * When not ready, getInit runs once and signing goes ahead whether or not it succeeded, using
	 * whatever reader and key are stored.
	 */
	public byte[] getNewSignature(byte[] datain){
		if(isReady()){
			return  getNewSignature(getReader(),getKey(), datain);
		}
		else{
			getInit();
			return getNewSignature(getReader(),getKey(), datain );
		}
	}
	public byte[] EncryptMessage(byte[] in){
		if(isReady()){
			return encrypt(in);
		}
		else{
			getInit();
			return encrypt(in);
		}
	}
	public byte[] DecryptMessage(byte[] in){
		if(isReady()){
			return decrypt(in);
		}
		else{
			getInit();
			return decrypt(in);
		}
	}
	public byte[] getNewSignatureCMS(byte[] datain){
		if(isReady()){
			return getNewSignatureCMS(getReader(),getKey(), datain);
		}
		else{
			getInit();
			return getNewSignatureCMS(getReader(),getKey(), datain );
		}
	}
		public byte[] decrypt(byte[] datain){
			try {
				// decrypt passes 1 and encrypt passes 0; apart from that the two methods are the
				// same.
				String[] data = sign.CryptDecrypt(datain, 1) ;
				code = Integer.parseInt(data[0]);				
				// Hex.decodeHex throws on an odd length or a non-hex character, which ends up in
				// the catch below.
				return Hex.decodeHex(data[1].toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				return  new byte[1];
			}	
		}
		public byte[] encrypt(byte[] datain){
			try {
				String[] data = sign.CryptDecrypt(datain, 0) ;
				code = Integer.parseInt(data[0]);				
				return Hex.decodeHex(data[1].toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				return  new byte[1];
			}		
			
		}
		
		public byte[] getNewSignatureCMS(String readername,int keytype,byte[] datain){
			try {
				String[] data = sign.SignCMS(readername, keytype, datain) ;
				code = Integer.parseInt(data[0]);				
				signature =  Hex.decodeHex(data[1].toCharArray());
				return signature;
			} catch (Exception ex) {
				ex.printStackTrace();
				error = true;
				// On failure the stored signature is replaced too, so getSignature never returns
				// the result of an earlier call.
				setSignature(new byte[1]);
				return  new byte[1];
			}		
		}

		public byte[] getNewSignature(String readername,int keytype,byte[] datain){
			try {
				String[] data = sign.Sign(readername, keytype, datain) ;
				code = Integer.parseInt(data[0]);				
				signature =  Hex.decodeHex(data[1].toCharArray());
				// Unlike the CMS variant, this one also keeps the third returned string as hash;
				// the two setter calls store again what was just assigned.
				hash = data[2];
				setSignature(signature);
				setHash(hash);
				return signature;
			} catch (Exception ex) {
				ex.printStackTrace();
				error = true;
				setSignature(new byte[1]);
				return  new byte[1];
			}		
		}
		
		
		public byte[] getInit(){
			try {
				signatureObj = sign.Instance();  
				String[] data = sign.Init() ;
				code = Integer.parseInt(data[0]);
				reader = data[1];
				CertSerial = data[2];							    	    
				publickey = Hex.decodeHex(data[3].toCharArray());
				key =  Integer.parseInt(data[4]);			
				error = false;
				setKey(key);
				setCertSerial(CertSerial);
				setRead(true);			
				setPublickey(publickey);			
				// Set last, so ready is true only after every value above was parsed; any
				// exception sets it to false instead.
				setReady(true);			
				return publickey;
			} catch (Exception ex) {			
				ex.printStackTrace();
				error = true;
				setReady(false);			
				setSignature(new byte[1]);
				return  new byte[1];
			}		
		}

		/**
		 * Returns uppercase hex with two characters per byte, so {0x3C, 0x05} gives "3C05".
		 * Negative bytes work because of the & 0xF mask, so (byte)0xFF gives "FF".
		 */
		public String bytesToString(byte[] binaryData) {
	        if (binaryData == null)
	            return null;
	        return new String(encode(binaryData));
	    }	 
	    private static String encode(String binaryData) {
	        if (binaryData == null)
	            return null;
	        byte[] encoded = null;
	        try {
	            encoded = encode(binaryData.getBytes("utf-8"));
	        } catch (UnsupportedEncodingException e) {}
	        return encoded != null ? new String(encoded) : null;
	    }	 
	    private static byte[] encode(byte[] binaryData) {
	        if (binaryData == null)
	            return null;
	        int lengthData = binaryData.length;
	        // Each input byte becomes exactly two output bytes, high half-byte first.
	        int lengthEncode = lengthData*2 ;
	        byte[] encodedData = new byte[lengthEncode];
	        for (int i = 0; i < lengthData; i++) {
	            encodedData[i*2] = lookUpHexAlphabet[(binaryData[i] >> 4) & 0xF];
	            encodedData[(i*2) + 1] = lookUpHexAlphabet[(binaryData[i])& 0xF];
	        }
	        return encodedData;
	    }
}
