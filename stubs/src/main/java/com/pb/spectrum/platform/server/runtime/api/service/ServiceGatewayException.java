/* Stands in for the platform's service gateway exception, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceGatewayException extends Exception {

    /** True when the response is marked as an error. */
    public static boolean isErrorMessage(ServiceResponse response) {
        return response.isError();
    }
}
