package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IFailureEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Event sent to every of the stream listeners when failures or exceptions occur
 * in the process of continuous evaluation. Failure event termination marks
 * either a stream or listener error. Listener errors are dependent on application triggered 
 * custom listener behavior and do not prevent from pulling stream events back to clients.
 *
 */
public class FailureEvent extends StreamEvent implements IFailureEvent {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4742831284937809670L;

	/**
	 * Recursive class, null if no cause
	 */
	protected IFailureEvent cause;

	/**
	 * String trace of the exception or error that occurred
	 */
	protected String stackTrace;

	/**
	 * Error message associated with the exception
	 */
	protected String message;

	/**
	 * Class of the exception or error
	 */
	protected String errorClass;

	/**
	 * Mandatory no arg constructor
	 */
	public FailureEvent() { super(); }
	
	public FailureEvent(String streamId, long id) {
		super(streamId, id);
	}

	/**
	 * Convenient static method to create cause tree from a {@link Throwable} ex. 
	 * 
	 * @param ex The exception
	 * @return The streaming failure event
	 */
	public static FailureEvent createFromThrowable(String streamId, long stamp, Throwable ex){
		// Only the top event carries a stack trace, since printStackTrace already prints the whole
		// cause chain.
		FailureEvent highestLevel = unitaryCreateFromThrowable(streamId, stamp, ex);
		highestLevel.setStackTrace(toStackTraceString(ex));
		FailureEvent previous = highestLevel;
		Throwable cause = ex;
		// The walk stops at a throwable that is its own cause. Every event in the chain gets the
		// same stream id and stamp.
		while(cause.getCause() != null && cause.getCause() != cause){
			cause = cause.getCause();
			final FailureEvent current = unitaryCreateFromThrowable(streamId, stamp, cause);
			previous.setCause(current);
			previous = current;
		}
		return highestLevel;
	}

	protected static FailureEvent unitaryCreateFromThrowable(String streamId, long stamp, Throwable ex){
		final FailureEvent result = new FailureEvent(streamId, stamp);
		result.setMessage(ex.getMessage());
		// The simple name has no package, so two exception classes with the same name look alike
		// here.
		result.setErrorClass(ex.getClass().getSimpleName());
		return result;
	}

	/**
	 * Convenient method to create a string from a stack trace.
	 * @param t the throwable
	 * @return the stack trace string
	 */
	protected static String toStackTraceString(Throwable t) {
		final StringWriter sw = new StringWriter();
		// printStackTrace writes into the StringWriter, and the buffer is read only after that
		// call returns.
		final PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	public IFailureEvent getCause() {
		return cause;
	}

	public void setCause(final IFailureEvent cause) {
		this.cause = cause;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorClass() {
		return errorClass;
	}

	public void setErrorClass(String errorClass) {
		this.errorClass = errorClass;
	}

	@Override
	protected void appendToString(StringBuilder b) {
		super.appendToString(b);
		b.append(", message=").append(message);
		// String.valueOf prints the cause through its own toString, so the whole chain appears, or
		// "null" at its end.
		b.append(", cause=").append(String.valueOf(cause));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);

		// Written as objects since message and stack trace may be null
		out.writeObject(errorClass);
		out.writeObject(message);
		out.writeObject(stackTrace);
		out.writeObject(cause);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		super.readExternal(in);

		errorClass = (String) in.readObject();
		message = (String) in.readObject();
		stackTrace = (String) in.readObject();
		cause = (IFailureEvent)in.readObject();
	}
}
