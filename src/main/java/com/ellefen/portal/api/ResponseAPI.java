package com.ellefen.portal.api;

/**
 * Response of a request a driver sends for a user interface.
 */
public interface ResponseAPI {
}
