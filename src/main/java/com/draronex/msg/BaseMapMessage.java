/*
 * Concrete handler whose Init and execute do nothing, so it never sends a reply.
 */
package com.draronex.msg;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class BaseMapMessage extends BaseMessage {

	@Override
	public void Init(CallbackContext callbackContext) {

	}

	@Override
	public void execute(CordovaArgs args) {

	}
}
