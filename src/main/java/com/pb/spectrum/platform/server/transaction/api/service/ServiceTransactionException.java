/*
 * Checked exception that carries no message, cause or state of its own.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

public class ServiceTransactionException extends Exception {
}
