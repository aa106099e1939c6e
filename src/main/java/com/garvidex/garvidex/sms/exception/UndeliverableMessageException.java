/*
 * A checked exception type that adds nothing beyond its name.
 */
package com.garvidex.garvidex.sms.exception;

public class UndeliverableMessageException extends Exception
{

}
