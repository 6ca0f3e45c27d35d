/*
 * Builds a text stack trace: the throwable's toString line, then one " at "-prefixed line per
 * frame, then the same for its direct cause only; deeper causes are not walked.
 */
package com.pelmelix.sdk.utility;

public class StackTraceFormatter {
	public static String toStackTraceString(Throwable ex){
		
		StackTraceElement[] stack = ex.getStackTrace();
		StringBuilder stackTrace = new StringBuilder();
		stackTrace.append(ex.toString() + "\n");
		
		for(int i = 0; i < stack.length; i++){
			StackTraceElement element = stack[i];
			stackTrace.append(new StringBuilder().append(" at ").append(element.toString()).append("\n").toString());
		}
		
		Throwable cause = ex.getCause();
		
		// Only the first cause is added; a cause's own cause is left out of the text.
		if(cause != null){
			stackTrace.append(cause.toString() + "\n");
			StackTraceElement[] causeStack = cause.getStackTrace();
			
			for(int i = 0; i < causeStack.length; i++){
				StackTraceElement element = causeStack[i];
				stackTrace.append(new StringBuilder().append(" at ").append(element.toString()).append("\n").toString());
			}
		}
		
		return stackTrace.toString();
	}
}
