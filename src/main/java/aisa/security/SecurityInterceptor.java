/*
 * Leaves requests and normal responses untouched and turns a SOAP fault reply into a thrown
 * FaultException, so callers of the template catch an exception instead of reading the fault.
 */
package aisa.security;

import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapMessage;

/**
 * Turns a SOAP fault of the service into a FaultException for the caller.
 */
public class SecurityInterceptor implements ClientInterceptor {

	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
		SoapFault fault = ((SoapMessage) messageContext.getResponse()).getSoapBody().getFault();
		// The fault code is cut to its local part, so a qualified code reaches the caller as a
		// bare name such as Client.
		throw new FaultException(fault.getFaultCode().getLocalPart(), fault.getFaultStringOrReason());
	}

	public void afterCompletion(MessageContext messageContext, Exception ex) throws WebServiceClientException {
	}
}
