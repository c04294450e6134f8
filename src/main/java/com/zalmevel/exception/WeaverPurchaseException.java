/*
 * Unchecked exception that can carry an error code and message arguments besides the usual message
 * and cause; the consumer filter routes it to its purchase fallback.
 */
package com.zalmevel.exception;

public class WeaverPurchaseException extends RuntimeException{

    protected String errCode;
    private Object[] arguments;


    public WeaverPurchaseException() {
    }

    public WeaverPurchaseException(String msg) {
        super(msg);
    }

    public WeaverPurchaseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public WeaverPurchaseException(String code, String msg, Throwable cause)
    {
        super(msg, cause);
        this.errCode = code;
    }

    public WeaverPurchaseException(String code, String msg)
    {
        super(msg);
        this.errCode = code;
    }

    /**
     * Leaves the message null. A call with exactly two Strings, such as ("A", "B"), picks the
     * (code, msg) constructor instead, giving code A and message B.
     */
    public WeaverPurchaseException(String code, Object... args)
    {
        this.errCode = code;
        this.arguments = args;
    }

    public WeaverPurchaseException(String code, String msg, Object... args)
    {
        super(msg);
        this.errCode = code;
        this.arguments = args;
    }

    public WeaverPurchaseException(Throwable throwable){
        super(throwable);
    }

    public void setErrorArguments(Object... arguments)
    {
        this.arguments = arguments;
    }

    /**
     * Returns null unless a varargs constructor or setErrorArguments set the array.
     */
    public Object[] getErrorArguments(){
        return arguments;
    }

    public String getErrCode() {
        return errCode;
    }

}
