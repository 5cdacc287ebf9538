package aisa.security;

/**
 * Unchecked, so methods that throw it need no throws clause. The constructor is package-private,
 * so only classes in aisa.security can create one.
 */
public class FaultException extends RuntimeException {
    
    private String faultCode;
    private String faultString;
    
    FaultException(String faultCode, String faultString) {
        this.faultCode=faultCode;
        this.faultString=faultString;
    }

    /**
     * @return the faultCode
     */
    public String getFaultCode() {
        return faultCode;
    }

    /**
     * @param faultCode the faultCode to set
     */
    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * @return the faultString
     */
    public String getFaultString() {
        return faultString;
    }

    /**
     * @param faultString the faultString to set
     */
    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Fields that are null print as "null".
        return new StringBuilder("FAULTcode=").append(faultCode).append("  FAULTstring=").append(faultString).toString();
    }
}
