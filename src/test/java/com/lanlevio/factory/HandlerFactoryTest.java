/*
 * Checks that HandlerFactory returns the very beans of the running context for service types "2"
 * and "5", and null for type "3".
 */
package com.lanlevio.factory;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanlevio.Fixture;
import com.lanlevio.handler.impl.CallbackHandler;
import com.lanlevio.handler.impl.SafetyCallHandler;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class HandlerFactoryTest {

	@Test
	void givesTheHandlerBeanOfAServiceType() {
		// The context is started anew first, so sameness is checked against this context's beans.
		ApplicationContext context = Fixture.start();

		assertSame(context.getBean(CallbackHandler.class), HandlerFactory.getHandler("2"));
		assertSame(context.getBean(SafetyCallHandler.class), HandlerFactory.getHandler("5"));
		assertNull(HandlerFactory.getHandler("3"));
	}

}
