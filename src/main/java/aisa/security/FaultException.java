package aisa.security;

/**
 * Unchecked, so methods that throw it need no throws clause. The constructor is package-private,
 * so only classes in aisa.security can create one.
 */
public class FaultException extends RuntimeException {
    
    private String fuultCode;
    private String faultString;
    
    FaultException(String faultCode, String faultString) {
        this.fuultCode=faultCode;
        this.faultString=faultString;
    }

    /**
     * @return the fuultCode
     */
    public String getFuultCode() {
        return fuultCode;
    }

    /**
     * @param fuultCode the fuultCode to set
     */
    public void setFuultCode(String fuultCode) {
        this.fuultCode = fuultCode;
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
        return new StringBuilder("FAULTcode=").append(fuultCode).append("  FAULTstring=").append(faultString).toString();
    }
}
