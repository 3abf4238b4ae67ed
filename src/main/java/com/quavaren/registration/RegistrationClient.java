package com.quavaren.registration;

/**
 * The app's registration with a configured account service.
 */
public class RegistrationClient {
}
